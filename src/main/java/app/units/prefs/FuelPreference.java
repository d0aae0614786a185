/*
 * Keeps the fuel display mode (12 to 15) and the gallon type, and turns distance, fuel and time
 * totals into consumption figures, gauge fractions and display strings. loadFromPreferences reads
 * both settings or writes defaults for them. After that, handleChange watches the mode key and
 * pref_gallone, where 40 means US gallons and any other value the imperial gallon. The setMode
 * methods and cycleUnit only write the preference, so fuelUnitMode changes once UnitSettings
 * relays the change to handleChange. The calc methods take totals in metres, litres and seconds.
 * The format and fraction methods expect litres per 100 km or litres per hour.
 */
package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;

/**
 * Centralised treatment of all fuel consumption unit conversions.
 * 
 */
public class FuelPreference extends UnitPreference {


  private final String defaultFuelName;
  private final String kmPerLitreName;
  private final String mpgName;
  private final String litresPerHourName;
  private final String litresPer100kmName;
  private final String litresPer100kmShortName;
  private final String mpgShortName;

  /**
   * 12 is l/100 km, 13 l/h, 14 mpg and 15 km/l, as the arithmetic below and FuelDrive use them.
   */
  private int fuelUnitMode = 12;
  // Datenwerttabelle (Consumption)
  public final String[] scaleMpgA = {"24", "12", "0"};
  /**
   * scaleMpgA (mode 15, top 24) and scaleMpg (mode 14, top 40) run downward because their gauge
   * fractions are 1 minus value over that ceiling. The litre scales below run upward from 0 to 40.
   */
  public final String[] scaleMpg = {"40", "20", "0"};
  public final String[] scaleL100 = {"0", "20", "40"};
  public final String[] scaleDefault = {"0", "20", "40"};
  /**
   * True for US gallons, false for imperial gallons; set from pref_gallone, where 40 means US.
   */
  boolean useUsGallons;
  /**
   * Only affects how formatEfficiency shows mode 12. True caps the value at 29.5; false shows 80+
   * from 80 upward.
   */
  final boolean allowFuelUnits;

  public FuelPreference(Context context, boolean allowFuelUnits) {
    super("pref_Verbrauch_Benzin");

    defaultFuelName = context.getString(R.string.txt_fuel_consumption);
    kmPerLitreName = context.getString(R.string.u_kmpl);
    mpgName = context.getString(R.string.u_l100km);
    litresPerHourName = context.getString(R.string.u_mpg_uk);
    litresPer100kmName = context.getString(R.string.u_mpg_us);
    litresPer100kmShortName = context.getString(R.string.u_l100km_short);
    mpgShortName = context.getString(R.string.u_mpg_short);

    this.allowFuelUnits = allowFuelUnits;
  }

  /**
   * Returns -1 for any input, because mode changes are handled in the overridden handleChange.
   */
  @Override
  int applyValue(int intVal) {
    return -1;
  }

  @Override
  void loadFromPreferences(SharedPreferences sPrefs) {
    // A missing mode key gets 12 written. A missing gallon key is written as 40 and the field is
    // set at once, so it is ready without waiting for the change callback.
    if (!sPrefs.contains(key)) {
      setModeB();
    } else {
      fuelUnitMode = sPrefs.getInt(key, 12);
    }

    if (!sPrefs.contains("pref_gallone")) {
      sPrefs.edit().putInt("pref_gallone", 40).apply();
      useUsGallons = true;
    } else {
      useUsGallons = sPrefs.getInt("pref_gallone", 40) == 40;
    }
  }

  /**
   * Handles two keys instead of one. The mode key stores the new mode, and pref_gallone turns US
   * gallons on only for 40. Each returns 0 when nothing changed and 1 otherwise; any other key
   * gives -1.
   */
  @Override
  int handleChange(SharedPreferences sPrefs, String newKey) {
    if (newKey.equals(key)) {
      int val = sPrefs.getInt(key, -1);
      if (fuelUnitMode == val) {
        return 0;
      }
      fuelUnitMode = val;
      return 1;
    } else if (newKey.equals("pref_gallone")) {
      int val = sPrefs.getInt("pref_gallone", -1);
      if (val == 40) {
        if (useUsGallons) {
          return 0;
        }
        useUsGallons = true;
        return 1;
      } else {
        if (!useUsGallons) {
          return 0;
        }
        useUsGallons = false;
        return 1;
      }
    }
    return -1;
  }

  public String getDefaultFuelName() {
    return defaultFuelName;
  }

  /**
   * Falls back to the text error for a mode outside 12 to 15. An example is the -1 that
   * handleChange stores when the key has been removed.
   */
  public String getFuelUnitName() {
    switch (fuelUnitMode) {
      case 15:
        return kmPerLitreName;
      case 14:
        return mpgName;
      case 13:
        return litresPerHourName;
      case 12:
        return litresPer100kmName;
      default:
        return "error";
    }
  }

  public String[] getScaleValues() {
    switch (fuelUnitMode) {
      case 15:
        return scaleMpgA;

      case 13:
        return scaleL100;

      case 14:
        return scaleMpg;

      default:
        return scaleDefault;
    }
  }

  public int getFuelUnitMode() {
    return fuelUnitMode;
  }

  public int getPrimaryType() {
    return getFuelUnitMode();
  }

  public String getTitle() {
    return getFuelUnitName();
  }

  public String getSymbol() {
    return getFuelUnitName();
  }

  /**
   * Mode 14 gets the mpg abbreviation; every other mode shares the litre abbreviation.
   */
  public String getShortUnitName() {
    return (fuelUnitMode == 14) ? mpgShortName : litresPer100kmShortName;
  }

  /**
   * In mode 14 the value is divided by the litres in a US gallon (3.785411784) or an imperial
   * gallon (4.54609). Every other mode formats it unchanged.
   */
  public String formatFuel(float litresPerKm) {
    return (fuelUnitMode == 14)
        ? ViewUtils.decimalFormat.format(useUsGallons ? litresPerKm / 3.785411784 : litresPerKm / 4.54609)
        : ViewUtils.decimalFormat.format(litresPerKm);
  }

  /**
   * Divides the metres by the litres times 1000.
   * Returns 0 if no distance was covered and infinity if no fuel was burnt.
   */
  public double calcKmPerLitre(double metres, double litres) {
    return metres == 0 ? 0 : litres == 0 ? Double.POSITIVE_INFINITY : metres / (litres * 1000);
  }

  /**
   * Multiplies the litres by 100000 and divides them by the metres.
   * Returns 0 if no fuel was burnt and infinity if no distance was covered.
   */
  public double calcConsumptionPer100km(double metres, double litres) {
    return litres == 0 ? 0 : metres == 0 ? Double.POSITIVE_INFINITY : litres * 100000 / metres;
  }

  /**
   * Multiplies the litres by 3600 and divides them by the seconds.
   * Returns 0 if no fuel was burnt and infinity if no time passed.
   */
  public double calcLitresPerHour(double litres, double seconds) {
    return litres == 0 ? 0 : seconds == 0 ? Double.POSITIVE_INFINITY : litres * 3600 / seconds;
  }

  /**
   * Scales the metres by the selected gallon factor and divides them by the litres times 100000.
   * Returns 0 if no distance was covered and infinity if no fuel was burnt.
   */
  public double calcMpg(double metres, double litres) {
    // Example: 100000 m on 10 litres with US gallons gives 100000 * 235.214 / 1000000 = 23.52 mpg,
    // the same as 10 l/100 km.
    return metres == 0 ? 0 : litres == 0 ? Double.POSITIVE_INFINITY : metres *
        (useUsGallons ? 235.21413202240797 : 282.48039433) / (litres * 100000);
  }

  /**
   * Maps the reading onto 0..1 for a gauge. Litre modes divide by a ceiling of 40, so 8 l/100 km
   * gives 0.2. Mode 15 uses 1 - km/l / 24 (8 l/100 km is 12.5 km/l, about 0.48) and mode 14 uses 1
   * - mpg / 40, so better economy gives a smaller fraction. Unknown modes give 0.
   */
  public float fuelEfficiencyFraction(float litersPerHundredKilometer, float litersPerHour) {
    float fraction;
    switch (fuelUnitMode) {
      case 15:
        if (litersPerHundredKilometer == 0) {
          return 0;
        } else if (litersPerHundredKilometer == Float.POSITIVE_INFINITY) {
          return 1;
        } else {
          fraction = 1 - 100 / litersPerHundredKilometer / 24.0f;
        }
        break;
      case 12:
        fraction = litersPerHundredKilometer / 40.0f;
        break;
      case 13:
        fraction = litersPerHour / 40.0f;
        break;
      case 14:
        if (litersPerHundredKilometer == 0) {
          return 0;
        } else if (litersPerHundredKilometer == Float.POSITIVE_INFINITY) {
          return 1;
        } else {

          fraction = (float) (1.0 - (useUsGallons ? 235.21413202240797 : 282.48039433) / (double) litersPerHundredKilometer / 40.0);
        }
        break;
      default:
        return 0;
    }

    // Clamps readings past the ceiling: 50 l/100 km in mode 12 gives 1.25, which becomes 1.
    return Math.max(0, Math.min(1, fraction));
  }

  /**
   * Modes 12 and 13 show litres directly, while modes 14 and 15 first convert from litres per 100
   * km. Values at or above each ceiling show as 80+, 40+ or 24+. A consumption of 0 reaches 40+ or
   * 24+ too, because dividing by a float 0 gives infinity.
   */
  public String formatEfficiency(float litersPer100km, float litersPerHour) {
    switch (fuelUnitMode) {
      case 12:
        if (allowFuelUnits) {
          return ViewUtils.valueFormat.format(Math.min(29.5, litersPer100km));
        } else {
          return litersPer100km >= 80 ? "80+" : ViewUtils.valueFormat.format(litersPer100km);
        }

      case 13:
        return litersPerHour >= 80 ? "80+" : ViewUtils.valueFormat.format(litersPerHour);

      case 14:
        float converted = (float) ((useUsGallons ? 235.21413202240797 : 282.48039433) / litersPer100km);
        return (converted >= 40) ? "40+" : ViewUtils.valueFormat.format(converted);

      case 15:
        converted = 100 / litersPer100km;
        return (converted >= 24) ? "24+" : ViewUtils.valueFormat.format(converted);

      default:
        return "error";
    }
  }

  public boolean isLitreMode() {
    return fuelUnitMode != 14;
  }

  public boolean isGallonMode() {
    return useUsGallons;
  }

  /**
   * Cycles 12 → 15 → 14 → 13 → 12 by writing the next mode. A mode outside that range writes
   * nothing.
   */
  public void cycleUnit() {
    switch (fuelUnitMode) {
      case 12:
        setModeA();
        break;
      case 13:
        setModeB();
        break;
      case 14:
        setModeC();
        break;

      case 15:
        setModeD();
        break;
      default:
        break;
    }
  }

  public double mpgFromLitresPer100km(double litresPer100km) {
    // A consumption of 0 returns infinity.
    return (useUsGallons ? 235.21413202240797 : 282.48039433) / litresPer100km;
  }

  public void setModeA() {
    saveValue(15);
  }

  public void setModeB() {
    saveValue(12);
  }

  public void setModeC() {
    saveValue(13);
  }

  public void setModeD() {
    saveValue(14);
  }

}
