/*
 * FuelDriveDisplay builds running trip totals of seconds, metres and litres by averaging
 * consecutive samples with the trapezoid rule in integrateSample. After each integration it copies
 * the litres-per-hour and per-100 km averages into Config. refreshViews renders the totals: fuel
 * amount and cost in normal mode, CO2 kilograms and distance in alternate mode. The main figure is
 * formatted by the dial's current data type. FuelDrive owns the call order: it calls loadState at
 * startup, integrateSample per packet, updateScaleFactor when car data arrives, and saveState and
 * unregister when finishing.
 */
package com.valdatia.zeiger.fueldrive;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdatia.drivedeck.home.R;
import obd.connection.Config;
import app.lifecycle.AppBase;
import app.prefs.PrefEntry;
import app.prefs.Prefs;
import app.ui2.ViewUtils;

/**
 * Shows the accumulated trip totals next to the dial, and loads and
 * persists the accumulated trip state between sessions.
 */
public class FuelDriveDisplay implements PrefEntry.PrefListener {

    String statusText = "";
    boolean alternateMode = false;
    long lastUpdateTime = 0;
    double lastSpeed = 0;
    double lastFuelRate = 0;
    /**
     * Replaced by the fuelCost preference in the constructor and again in onChanged whenever that
     * preference changes.
     */
    float fuelPrice = 1.5F;
    /**
     * -1 means no scale has been seen yet, so the first updateScaleFactor call only stores it.
     */
    double lastScale = -1;
    /**
     * Trip totals in seconds, metres and litres; they are persisted by saveState and restored by
     * loadState.
     */
    double timeSeconds = 0;
    double distanceMeters = 0;
    double litersUsed = 0;
    long lastRedraw = 0;
    FDZifferblatt dial;
    TextView modeLabel;
    TextView mainValueView;
    TextView midValueView;
    TextView rightValueView;
    TextView unitLabel;
    TextView secondaryLabel;
    TextView statusView;

    public FuelDriveDisplay(FDZifferblatt dial) {
        this.dial = dial;

        ViewGroup parent = (ViewGroup) dial.getParent();

        modeLabel = (TextView) parent.findViewById(R.id.fd_left_title);
        ViewUtils.setTextSizeRatio(modeLabel, .055f);
        mainValueView = (TextView) parent.findViewById(R.id.fd_left_value);
        midValueView = (TextView) parent.findViewById(R.id.fd_mid_value);
        rightValueView = (TextView) parent.findViewById(R.id.fd_right_value);
        ViewUtils.setTextSizeRatio(mainValueView, .12f);
        ViewUtils.setTextSizeRatio(midValueView, .12f);
        ViewUtils.setTextSizeRatio(rightValueView, .12f);
        mainValueView.setTypeface(ViewUtils.getTypeface());
        midValueView.setTypeface(ViewUtils.getTypeface());
        rightValueView.setTypeface(ViewUtils.getTypeface());

        unitLabel = (TextView) parent.findViewById(R.id.fd_left_unit);
        secondaryLabel = (TextView) parent.findViewById(R.id.fd_mid_title);
        statusView = (TextView) parent.findViewById(R.id.fd_right_title);

        ViewUtils.setSmallTextSizeRatio(unitLabel, .05f);
        ViewUtils.setSmallTextSizeRatio(secondaryLabel, .05f);
        ViewUtils.setSmallTextSizeRatio(statusView, .05f);

        // The listener added here is removed only by unregister, which FuelDrive calls while
        // finishing.
        PrefEntry.FloatPref pref = Prefs.general.fuelCost;
        fuelPrice = pref.getValue();
        pref.addListener(this);

        updateUnitLabels();
        refreshViews();
    }

    public void resetLastTime() {
        // A zero timestamp makes the next integrateSample only record its sample, without adding
        // anything to the totals.
        lastUpdateTime = 0;
    }

    public double getLitersPer100km() {
        final double range = AppBase.getPrefs().consumption.calcConsumptionPer100km(
                distanceMeters,
                litersUsed
        );
        if (range == Double.POSITIVE_INFINITY)
            return 0d;
        // Caps the average for display: 55 becomes 40, or 29.5 when reduced is set. An infinite
        // value, such as one with no distance, returns 0.
        return Math.min(FuelDataType.reduced ? 29.5 : 40, range);
    }

    public double getLitersPerHour() {
        final double range = AppBase.getPrefs().consumption.calcLitresPerHour(
                litersUsed,
                timeSeconds
        );
        if (range == Double.POSITIVE_INFINITY)
            return 0d;
        // The cap here is always 40; the reduced flag does not apply to litres per hour.
        return Math.min(40, range);
    }

    @Override
    public void onChanged(PrefEntry entry) {
        fuelPrice = Prefs.general.fuelCost.getValue();
        refreshViews();
    }

    public boolean loadState(SharedPreferences prefs) {
        distanceMeters = prefs.getFloat("FD_STRECKE", 0);
        // Time is stored in hours, so a saved 0.5 is restored as 1800 seconds; saveState divides
        // by 3600 to match.
        timeSeconds = prefs.getFloat("FD_TIME", 0) * 3600;
        litersUsed = prefs.getFloat("FD_LITER", 0);

        Config.litersPerHour = getLitersPerHour();
        Config.litersPer100km = getLitersPer100km();
        refreshViews();

        // Returns true when any restored total is non-zero, meaning a previous trip was found.
        return distanceMeters != 0 || timeSeconds != 0 || litersUsed != 0;
    }

    /**
     * Also zeroes the Config values that mirror the two averages.
     */
    public void reset() {
        // Also clears the last sample, so the next integrateSample starts a new interval instead
        // of integrating from before the reset.
        lastUpdateTime = 0;
        lastSpeed = 0;
        lastFuelRate = 0;
        timeSeconds = 0;
        distanceMeters = 0;
        litersUsed = 0;

        Config.litersPerHour = 0;
        Config.litersPer100km = 0;

        refreshViews();
    }

    public void saveState(SharedPreferences prefs) {
        // Totals are stored as floats, so long trips lose some precision between sessions.
        prefs.edit()
                .putFloat("FD_STRECKE", (float) distanceMeters)
                .putFloat("FD_TIME", (float) (timeSeconds / 3600))
                .putFloat("FD_LITER", (float) litersUsed)
                .commit();
    }

    public void setAlternateMode(boolean enabled) {
        this.alternateMode = enabled;
        refreshViews();
    }

    public void updateScaleFactor(double scaleFactor) {
        // The first call, while lastScale is still -1, only records the factor; later calls
        // rescale the litres already counted.
        if (scaleFactor == lastScale)
            return;
        if (lastScale > 0)
            litersUsed = scaleFactor * (litersUsed / lastScale);
        lastScale = scaleFactor;
        refreshViews();
    }

    public void updateUnitLabels() {
        // This text is shown only in alternate mode, beside the distance value.
        statusText = AppBase.getPrefs().units.getDefaultName()
                + " "
                + AppBase.getPrefs().units.getDistanceName(999999f);
    }

    void refreshViews() {
        // main reading
        if (timeSeconds < 30 && distanceMeters < 50)
            mainValueView.setText("-");
        else
            mainValueView.setText(dial.formatValue(timeSeconds, distanceMeters, litersUsed));
        unitLabel.setText("Ø " + dial.getDisplayedEinheit());

        // Alternate mode shows CO2 in kg (grams / 1000, two decimals) and the distance. Normal
        // mode shows fuel used, and its cost as litres times fuelPrice: for example, 10 L at 1.5
        // gives "15.00".
        if (alternateMode) {
            modeLabel.setText(R.string.fd_alt_co2);
            final double grams = AppBase.getPrefs().co2.gramsFromFuel(
                    litersUsed,
                    FuelDataType.petrol
            );
            midValueView.setText(ViewUtils.twoDecimalFormat.format(grams / 1000).replace(",", "."));
            secondaryLabel.setText(R.string.kg);
            rightValueView.setText(AppBase.getPrefs().units.format((float) distanceMeters).replace(",", "."));
            statusView.setText(statusText);
        } else {
            modeLabel.setText(R.string.fd_alt_consumption);
            midValueView.setText(AppBase.getPrefs().consumption.formatFuel((float) litersUsed).replace(",", "."));
            secondaryLabel.setText(AppBase.getPrefs().consumption.getShortUnitName());
            rightValueView.setText(ViewUtils.twoDecimalFormat.format(litersUsed * fuelPrice).replace(",", "."));
            // The currency label is picked from a string array by the stored currencyId, so that
            // id must be a valid index into the array.
            statusView.setText(statusView.getResources().getStringArray(R.array.currencyUnits)[Prefs.general.currencyId.getValue()]);
        }
    }

    public void integrateSample(long time, double speed, double fuelRate) {
        // Integrates time, distance and fuel consumption as area under speed and consumption curve over time
        if (lastUpdateTime > 0) {
            // Example: samples 2000 ms apart at 36 and 72 km/h give a 54 km/h mean, which adds 54
            // / 3.6 × 2 = 30 m. Rates of 6 and 12 L/h give a 9 L/h mean, which adds 9 / 3600 × 2 =
            // 0.005 L.
            double timedelta = (double) (time - lastUpdateTime) / 1000d;

            timeSeconds += timedelta;
            double value = (lastSpeed + speed) / 2;
            double value_lh = (lastFuelRate + fuelRate) / 2;
            distanceMeters += value / 3.6 * timedelta;
            litersUsed += value_lh / 3600 * timedelta; // liters

            Config.litersPerHour = getLitersPerHour();
            Config.litersPer100km = getLitersPer100km();
        }

        lastUpdateTime = time;
        lastSpeed = speed;
        lastFuelRate = fuelRate;

        // update every .5s
        if (System.currentTimeMillis() - lastRedraw > 500) {
            lastRedraw = System.currentTimeMillis();
            refreshViews();
        }
    }

    public void unregister() {
        Prefs.general.fuelCost.removeListener(this);
    }
}
