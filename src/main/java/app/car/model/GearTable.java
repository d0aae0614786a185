package app.car.model;

/**
 * Mutable holder. Setters store the given arrays by reference, the tables default to 15 zeros, and
 * gear starts at 1.
 */
public class GearTable
{
  private int gear = 1;

  private int[] ratioTable = new int[15];
  private int[] rpmTable = new int[15];

  public int getGear()
  {
    return gear;
  }

  public int[] getRatioTable()
  {
    return ratioTable;
  }

  public int[] getRpmTable()
  {
    return rpmTable;
  }

  public void setGear(int gear)
  {
    this.gear = gear;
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
