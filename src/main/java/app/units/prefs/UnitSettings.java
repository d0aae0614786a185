package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import com.valdatia.drivedeck.home.R;

public final class UnitSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

  public final AccelerationUnits accelerationUnits;
  public final AltitudeUnits altitudeUnits;
  public final DistancePreference distanceUnits;
  public final CadenceUnits cadenceUnits;
  public final ElevationUnits elevationUnits;
  public final FuelPreference fuelUnits;
  public final GradeUnits gradeUnits;
  public final HeartRateUnits heartRateUnits;
  public final PressureUnits pressureUnits;
  public final SlopeUnits slopeUnits;
  public final SpeedPreference speedUnits;
  public final TemperaturePreference temperatureUnits;
  public final TimeFormatter timeFormat;
  public final ScaleLabels scaleLabels;
  public final ValueLabels valueLabels;
  public final VolumeUnits volumeUnits;

  /*
   * The screens read the same unit objects under these names as well.
   */
  public final SpeedPreference speedUnit, speed, speedPref, timer, headingUnit, temperature;
  public final DistancePreference distanceUnit, distance, units, switches, callbacks;
  public final FuelPreference fuelUnit, consumption, range, text;
  public final TemperaturePreference tempUnits, temperatureUnit;
  public final PressureUnits pressureUnit;
  /** lateral acceleration */
  public final HeartRateUnits gForceUnit, pressurePref, accelXUnit;
  /** longitudinal acceleration */
  public final ElevationUnits accelerationUnit, delta, elevationPref, accelYUnit;
  /** engine power */
  public final AccelerationUnits fuel, accelerationPref, gearUnit, auxUnits, powerUnit, kwStore, power, pressure;
  /** engine torque */
  public final CadenceUnits throttleUnit, countUnits, torqueUnit, psStore;
  /** CO2 */
  public final GradeUnits co2;
  public final AltitudeUnits shortDistanceUnit, altitudeUnit;
  /** engine speed */
  public final ScaleLabels rpmUnit, rpmUnits, averages, fixQualityUnit;
  public final TimeFormatter durationUnit;
  /** gear */
  public final ValueLabels dataFlagUnit;


  /**
   * onSharedPreferenceChanged asks the preferences in this order.
   */
  private ArrayList<UnitPreference> preferenceList = new ArrayList<UnitPreference>(20);

  /**
   * Weak references keep registration from holding listeners alive. Cleared entries are pruned in
   * notifyListeners and removeListener.
   */
  ArrayList<WeakReference<ChangeListener>> listeners = new ArrayList<WeakReference<ChangeListener>>();


  /**
   * Creates a new UnitSettings object that retrieves the current unit settings from shared preferences
   * @param context context used for the preferences and unit labels
   * @param allowFuelUnits passed on to the fuel unit preference
   */
  public UnitSettings(Context context, boolean allowFuelUnits) {
    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Only de_DE and the plain "de" language match; other German-speaking regions compare unequal.
    // The flag is never reset to false here.
    if (Locale.getDefault().equals(Locale.GERMANY) || Locale.getDefault().equals(Locale.GERMAN)) {
      UnitPreference.germanLocale = true;
    }

    timeFormat = new TimeFormatter();
    scaleLabels = new ScaleLabels(context);
    altitudeUnits = new AltitudeUnits(context);
    valueLabels = new ValueLabels(context);
    slopeUnits = new SlopeUnits(context);

    speedUnits = new SpeedPreference(context);
    preferenceList.add(speedUnits);

    accelerationUnits = new AccelerationUnits(context);
    preferenceList.add(accelerationUnits);

    distanceUnits = new DistancePreference(context);
    preferenceList.add(distanceUnits);

    gradeUnits = new GradeUnits(context);
    preferenceList.add(gradeUnits);

    elevationUnits = new ElevationUnits(context);
    preferenceList.add(elevationUnits);

    pressureUnits = new PressureUnits(context);
    preferenceList.add(pressureUnits);

    fuelUnits = new FuelPreference(context, allowFuelUnits);
    preferenceList.add(fuelUnits);

    volumeUnits = new VolumeUnits(context);
    preferenceList.add(volumeUnits);

    temperatureUnits = new TemperaturePreference(context);
    preferenceList.add(temperatureUnits);

    cadenceUnits = new CadenceUnits(context);
    preferenceList.add(cadenceUnits);

    heartRateUnits = new HeartRateUnits(context);
    preferenceList.add(heartRateUnits);

    speedUnit = speed = speedPref = timer = headingUnit = temperature = speedUnits;
    distanceUnit = distance = units = switches = callbacks = distanceUnits;
    fuelUnit = consumption = range = text = fuelUnits;
    tempUnits = temperatureUnit = temperatureUnits;
    pressureUnit = pressureUnits;
    gForceUnit = pressurePref = accelXUnit = heartRateUnits;
    accelerationUnit = delta = elevationPref = accelYUnit = elevationUnits;
    fuel = accelerationPref = gearUnit = auxUnits = powerUnit = kwStore = power = pressure = accelerationUnits;
    throttleUnit = countUnits = torqueUnit = psStore = cadenceUnits;
    co2 = gradeUnits;
    shortDistanceUnit = altitudeUnit = altitudeUnits;
    rpmUnit = rpmUnits = averages = fixQualityUnit = scaleLabels;
    durationUnit = timeFormat;
    dataFlagUnit = valueLabels;

    // SharedPreferences holds registered listeners weakly, so this object must stay referenced to
    // receive events. Registering before loading lets the defaults saved for missing keys come
    // back as change events and set the mode fields.
    sPrefs.registerOnSharedPreferenceChangeListener(this);

    for (UnitPreference pref : preferenceList) {
      pref.loadFromPreferences(sPrefs);
    }
  }

  /**
   * Rounds a float value up to the given step size
   * 
   * @param value - number to round up
   * @param step - step size
   * @return value rounded up to a multiple of step, as int
   */
  public static int roundUpToStepInt(float value, int step) {
    // The cast drops the fraction; results of whole-number input are exact. Example: 1234 with
    // step 1000 gives 2000.
    return (int) roundUpToStep(value, step);
  }

  public static float roundUpToStep(float value, float step) {
    // Example: 12 with step 5 has remainder 2, giving 15; exact multiples are returned unchanged.
    float remainder = value % step;
    if (remainder != 0) {
      return value + (step - remainder);
    } else {
      return value;
    }
  }

  public static float roundToNearestStep(float value, float step) {
    float remainder = value % step;
    // Ties round up. Example: 7.5 with step 5 has remainder 2.5, giving 10.
    if (remainder < 0.5f * step) {
      return value - remainder;
    }
    return value + (step - remainder);
  }

  /**
   * Rounds a float value up to the given step size
   * 
   * @param value - value to round up
   * @param step - step size
   * @return value rounded up to a multiple of step
   */
  public static float roundUpToStepFloat(float value, int step) {
    // The result always passes through an int, so it is a whole number.
    return roundUpToStepInt(value, step);
  }

  /**
   * Rounds a value to a multiple of 50: remainders below 30 round down to the hundred,
   * remainders above 70 round up to the next hundred, all others to the fifty in between.
   * 
   * @param value
   * @return the rounded value
   */
  public static float roundToHundreds(float value) {
    // Examples: 1229 gives 1200, 1250 gives 1250 and 1271 gives 1300.
    float remainder = value % 100;
    if (remainder < 30) {
      return (int) (value / 100) * 100;
    } else if (remainder > 70) {
      return ((int) ((value) / 100) + 1) * 100;
    } else {
      return (int) ((value) / 100) * 100 + 50;
    }
  }


  /**
   * Returns the display label of a unit code, or an empty string for unknown codes.
   */
  public static String getUnitLabel(int unit, Context context) {
    // These codes are the stored preference values: 1/2 speed, 8/9 distance, 12 to 15 fuel, 40/41
    // gallons and 42 temperature.
    switch (unit) {
      case 1:
        return context.getString(R.string.u_kilometers_per_hour);
      case 2:
        return context.getString(R.string.u_miles_per_hour);
      case 3:
        return context.getString(R.string.u_mps);
      case 4:
        return context.getString(R.string.u_mm_per_ms);
      case 5:
        return context.getString(R.string.u_kilometers_corrected);
      case 6:
        return context.getString(R.string.u_miles_corrected);
      case 7:
        return context.getString(R.string.u_distance_km);
      case 8:
        return context.getString(R.string.u_meters);
      case 9:
        return context.getString(R.string.u_feet);
      case 10:
        return context.getString(R.string.u_nautics);
      case 11:
        return context.getString(R.string.u_ascent_meters);
      case 12:
        return context.getString(R.string.u_mpg_us);
      case 13:
        return context.getString(R.string.u_mpg_uk);
      case 14:
        return context.getString(R.string.u_l100km);
      case 15:
        return context.getString(R.string.u_kmpl);
      case 16:
        return context.getString(R.string.u_grade_liter);
      case 17:
        return context.getString(R.string.u_speed_per_grade);
      case 18:
        return "5s";
      case 19:
        return "10s";
      case 20:
        return context.getString(R.string.u_bar);
      case 21:
        return "1s";
      case 40:
        return context.getString(R.string.u_gallon_us);
      case 41:
        return context.getString(R.string.u_gallon_uk);
      case 42:
        return "°C";
      case 43:
        return "°F";
      case 44:
        return "bar";
      case 45:
        return "psi";
      default:
        return "";
    }
  }

  /**
   * Notify all listeners that a unit has changed.
   * @param key - preference key of the changed unit.
   */
  void notifyListeners(String key) {
    // Callbacks run during iteration, so a listener must not add or remove listeners from inside
    // onUnitChanged.
    Iterator<WeakReference<ChangeListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      ChangeListener listener = iterator.next().get();
      if (listener == null) {
        iterator.remove();
      } else {
        listener.onUnitChanged(key);
      }
    }
  }

  /**
   * Adds a listener, triggered when a unit setting is changed.
   * @param listener object with onUnitChanged callback
   */
  public void addListener(ChangeListener listener) {
    if (listener == null) {
      return;
    }
    // There is no duplicate check; adding a listener twice gives two callbacks per change.
    listeners.add(new WeakReference<ChangeListener>(listener));
  }

  /**
   * Removes a registered listener.
   * @param listener listener that was previously added
   */
  public void removeListener(ChangeListener listener) {
    Iterator<WeakReference<ChangeListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      ChangeListener temp = iterator.next().get();
      // This removes every entry for the listener and also prunes cleared references.
      if (temp == null || temp == listener) {
        iterator.remove();
      }
    }

  }

  /**
   * Interface with callback method to use with addListener
   */
  public static interface ChangeListener {
    /**
     * Called, if a unit has changed.
     * @param key - preference key of the changed unit.
     */
    public void onUnitChanged(String key);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sPrefs, String newKey) {
    for (UnitPreference pref : preferenceList) {
      // Keys are distinct, so at most one preference claims a key; unrelated keys get -1 from all
      // of them and notify nobody.
      int result = pref.handleChange(sPrefs, newKey);
      if (result < 0) {
        continue;
      } else if (result == 0) {
        return;
      } else {
        notifyListeners(pref.key);
      }
    }
  }
}
