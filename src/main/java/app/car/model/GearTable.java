package app.car.model;

/**
 * Mutable holder. Setters store the given arrays by reference, the tables default to 15 zeros, and
 * comparisonId starts at 1.
 */
public class GearTable
{
  private int comparisonId = 1;

  private int[] ratioTable = new int[15];
  private int[] rpmTable = new int[15];

  public int getComparisonId()
  {
    return comparisonId;
  }

  public int[] getRatioTable()
  {
    return ratioTable;
  }

  public int[] getRpmTable()
  {
    return rpmTable;
  }

  public void setComparisonId(int comparisonId)
  {
    this.comparisonId = comparisonId;
  }

  public void setRatioTable(int[] ratioTable)
  {
    this.ratioTable = ratioTable;
  }

  public void setRpmTable(int[] rpmCacheTable)
  {
    this.rpmTable = rpmCacheTable;
  }

}
