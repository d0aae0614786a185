/*
 * Holds the gear bounds for a gearbox and estimates the current gear from speed and rpm. The array
 * constructor counts gears up to the first negative value and turns the per-gear values into
 * bounds: ratio1 is half the first value, and each later bound is the midpoint of two neighbouring
 * values. getGearIndex picks a lookup by gear count, computes speedKmh * 1000 / rpm, and returns
 * how many bounds that value reaches. The no-argument form has zero gears, so every lookup on it
 * returns 0.
 */
package app.car.model;

public class GearRatios
{
  final float ratio1;
  final float ratio2;
  final float ratio3;
  final float ratio4;
  final float ratio5;
  final float ratio6;
  final float ratio7;
  final float ratio8;
  final float ratio9;

  /**
   * Only a count from 5 to 9 makes getGearIndex search. Any other count gives gear 0.
   */
  final int gearCount;
  final boolean automatic;
  final boolean estimated;

  public GearRatios()
  {
    this.automatic = true;
    this.estimated = false;

    gearCount = 0;
    ratio1 = -1;
    ratio2 = -1;
    ratio3 = -1;
    ratio4 = -1;
    ratio5 = -1;
    ratio6 = -1;
    ratio7 = -1;
    ratio8 = -1;
    ratio9 = -1;
  }

  public GearRatios(float[] data, boolean automatic, boolean wasCalculated)
  {
    this.automatic = automatic;
    this.estimated = wasCalculated;

    // Automatic data needs at least 8 entries and manual data at least 9, because every entry is
    // read even after counting stops. An automatic gearbox counts at most 8 gears and leaves
    // ratio9 at -1.
    if (automatic)
    {
      int gc;
      // Example: {10, 15, 20, 25, 30, -1, ...} stops at index 5, so gearCount is 5.
      for (gc = 0; gc < 8; ++gc)
      {
        if (data[gc] < 0)
          break;
      }
      this.gearCount = gc;

      this.ratio1 = 0.5f * data[0];
      // Example: with values 10 and 15, ratio1 is 5 and ratio2 is 12.5.
      this.ratio2 = (data[0] + data[1]) / 2f;
      this.ratio3 = (data[1] + data[2]) / 2f;
      this.ratio4 = (data[2] + data[3]) / 2f;
      this.ratio5 = (data[3] + data[4]) / 2f;
      this.ratio6 = (data[4] + data[5]) / 2f;
      this.ratio7 = (data[5] + data[6]) / 2f;
      this.ratio8 = (data[6] + data[7]) / 2f;
      this.ratio9 = -1;
    }
    else
    {
      int gc;
      for (gc = 0; gc < 9; ++gc)
      {
        if (data[gc] < 0)
          break;
      }
      this.gearCount = gc;

      this.ratio1 = 0.5f * data[0];
      this.ratio2 = (data[0] + data[1]) / 2f;
      this.ratio3 = (data[1] + data[2]) / 2f;
      this.ratio4 = (data[2] + data[3]) / 2f;
      this.ratio5 = (data[3] + data[4]) / 2f;
      this.ratio6 = (data[4] + data[5]) / 2f;
      this.ratio7 = (data[5] + data[6]) / 2f;
      this.ratio8 = (data[6] + data[7]) / 2f;
      this.ratio9 = (data[7] + data[8]) / 2f;
    }
  }

  public int getGearCount()
  {
    return gearCount;
  }

  public int getCount()
  {
    return getGearCount();
  }

  public boolean isEstimated()
  {
    return estimated;
  }

  public boolean isAutomatic()
  {
    return automatic;
  }

  /**
   * Neither the engine database nor the measured gear times know a semi-automatic gearbox; a
   * gearbox here is automatic or manual.
   */
  public boolean isSemiAutomatic()
  {
    return false;
  }

  /**
   * A value below ratio1 gives 0, and each bound reached adds one. Example: 50 km/h at 2000 rpm
   * gives 25. With bounds 5, 12.5, 17.5, 22.5 and 27.5, that is gear 4.
   */
  private int gearIndex5(float speedKmh, float rpm)
  {
    final float rpmMalKm = speedKmh * 1000 / rpm;

    final int gear;
    if (rpmMalKm < ratio1)
    {
      gear = 0;
    }
    else if (rpmMalKm < ratio2)
    {
      gear = 1;
    }
    else if (rpmMalKm < ratio3)
    {
      gear = 2;
    }
    else if (rpmMalKm < ratio4)
    {
      gear = 3;
    }
    else if (rpmMalKm < ratio5)
    {
      gear = 4;
    }
    else
    {
      // Only ratio1 to ratio5 are compared, so any value from ratio5 upward is gear 5.
      gear = 5;
    }
    return gear;
  }

  /**
   * Uses the same scheme with one more bound, ratio6, and a top result of 6.
   */
  private int gearIndex6(float speedKmh, float rpm)
  {
    final float rpmMalKm = speedKmh * 1000 / rpm;

    final int gear;
    if (rpmMalKm < ratio1)
    {
      gear = 0;
    }
    else if (rpmMalKm < ratio2)
    {
      gear = 1;
    }
    else if (rpmMalKm < ratio3)
    {
      gear = 2;
    }
    else if (rpmMalKm < ratio4)
    {
      gear = 3;
    }
    else if (rpmMalKm < ratio5)
    {
      gear = 4;
    }
    else if (rpmMalKm < ratio6)
    {
      gear = 5;
    }
    else
    {
      gear = 6;
    }
    return gear;
  }

  /**
   * Uses the same scheme up to ratio7, with a top result of 7.
   */
  private int gearIndex7(float speedKmh, float rpm)
  {
    final float rpmMalKm = speedKmh * 1000 / rpm;

    final int gear;
    if (rpmMalKm < ratio1)
    {
      gear = 0;
    }
    else if (rpmMalKm < ratio2)
    {
      gear = 1;
    }
    else if (rpmMalKm < ratio3)
    {
      gear = 2;
    }
    else if (rpmMalKm < ratio4)
    {
      gear = 3;
    }
    else if (rpmMalKm < ratio5)
    {
      gear = 4;
    }
    else if (rpmMalKm < ratio6)
    {
      gear = 5;
    }
    else if (rpmMalKm < ratio7)
    {
      gear = 6;
    }
    else
    {
      gear = 7;
    }
    return gear;
  }

  /**
   * Uses the same scheme up to ratio8, with a top result of 8.
   */
  private int gearIndex8(float speedKmh, float rpm)
  {
    final float rpmMalKm = speedKmh * 1000 / rpm;

    final int gear;
    if (rpmMalKm < ratio1)
    {
      gear = 0;
    }
    else if (rpmMalKm < ratio2)
    {
      gear = 1;
    }
    else if (rpmMalKm < ratio3)
    {
      gear = 2;
    }
    else if (rpmMalKm < ratio4)
    {
      gear = 3;
    }
    else if (rpmMalKm < ratio5)
    {
      gear = 4;
    }
    else if (rpmMalKm < ratio6)
    {
      gear = 5;
    }
    else if (rpmMalKm < ratio7)
    {
      gear = 6;
    }
    else if (rpmMalKm < ratio8)
    {
      gear = 7;
    }
    else
    {
      gear = 8;
    }
    return gear;
  }

  /**
   * Uses all nine bounds, with a top result of 9.
   */
  private int gearIndex9(float speedKmh, float rpm)
  {
    final float rpmMalKm = speedKmh * 1000 / rpm;

    final int gear;
    if (rpmMalKm < ratio1)
    {
      gear = 0;
    }
    else if (rpmMalKm < ratio2)
    {
      gear = 1;
    }
    else if (rpmMalKm < ratio3)
    {
      gear = 2;
    }
    else if (rpmMalKm < ratio4)
    {
      gear = 3;
    }
    else if (rpmMalKm < ratio5)
    {
      gear = 4;
    }
    else if (rpmMalKm < ratio6)
    {
      gear = 5;
    }
    else if (rpmMalKm < ratio7)
    {
      gear = 6;
    }
    else if (rpmMalKm < ratio8)
    {
      gear = 7;
    }
    else if (rpmMalKm < ratio9)
    {
      gear = 8;
    }
    else
    {
      gear = 9;
    }
    return gear;
  }

  /**
   * BtPacket calls this only with positive speed and rpm. A count outside 5 to 9, including the 0
   * from the no-argument constructor, returns 0.
   */
  public int getGearIndex(float speedKmh, float rpm)
  {
    final int gear;
    switch (this.gearCount)
    {
      case 5:
        gear = gearIndex5(speedKmh, rpm);
        break;
      case 6:
        gear = gearIndex6(speedKmh, rpm);
        break;
      case 7:
        gear = gearIndex7(speedKmh, rpm);
        break;
      case 8:
        gear = gearIndex8(speedKmh, rpm);
        break;
      case 9:
        gear = gearIndex9(speedKmh, rpm);
        break;
      default:
        gear = 0;
    }
    return gear;
  }
}
