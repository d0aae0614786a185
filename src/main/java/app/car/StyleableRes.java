/*
 * Holds a fixed array of attribute ids, plus four index constants from 0 to 3 that point into it.
 */
package app.car;

public final class StyleableRes
{
  /**
   * The ATTR_ constants are positions in this array, so reordering it changes what they refer to.
   */
  public static final int[] attrIds =
      { 2130903129, 2130903130, 2130903131, 2130903132, 2130903136, 2130903190, 2130903191, 2130903221, 2130903264,
          2130903267, 2130903276, 2130903277, 2130903278, 2130903385, 2130903391, 2130903455, 2130903463, 2130903481,
          2130903578 };

  public static final int ATTR_0 = 0;
  public static final int ATTR_1 = 1;
  public static final int ATTR_2 = 2;
  public static final int ATTR_3 = 3;
}
