/*
 * FuelDrive is the fuel-consumption screen: it puts one of six FuelDataType readings on an
 * FDZifferblatt dial and shows trip totals through FuelDriveDisplay. Each OBD snapshot in
 * onSnapshot goes two ways. display.integrateSample adds it to the trip totals, and NeedleSmoother
 * takes the raw sample. The smoother reports to onPosition, which pushes derived values into every
 * data type, so the type not currently on the dial is kept current too. Preferences, the alternate
 * button and dial taps choose which type the dial shows. Connection callbacks reset the smoother
 * and the types, and onPause saves the totals and removes all listeners when the activity is
 * finishing.
 */
package com.valdatia.zeiger.fueldrive;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.drivedeck.home.R;
import app.command.BusyDialog;
import app.car.BtPacket;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.units.prefs.UnitSettings;
import app.car.model.CarObject;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.zeiger.zifferblatt.sampling.NeedleSmoother;

public class FuelDrive extends BaseActivity
        implements DeviceListener, ObdCallback, NeedleSmoother.Listener, UnitSettings.ChangeListener {

    /**
     * Passed as the feature list to onPermissionResult in requestUnlock.
     */
    private static final int[] featureIds = new int[]{11};

    /**
     * Dialog displayed while connecting.
     */
    BusyDialog dialog;

    /**
     * The dial widget.
     */
    FDZifferblatt dial;

    /**
     * Overlay view showing trip totals.
     */
    FuelDriveDisplay display;

    /**
     * Smoothed needle value applied to the dial.
     */
    NeedleSmoother gauge;

    /**
     * Whether the alternate (secondary) data type is currently shown.
     */
    boolean showingAlternate = false;

    /**
     * Data types selectable as the main gauge reading.
     */
    final FuelDataType[] primaryDataTypes = new FuelDataType[4];

    /**
     * Data types selectable as the alternate gauge reading.
     */
    final FuelDataType[] secondaryDataTypes = new FuelDataType[2];

    /**
     * Created in onCreate only when the elm preference is enabled and the intent lacks the "prem"
     * extra; otherwise it stays null, which onPause checks before removing messages.
     */
    Handler premiumTimeoutHandler;

    /**
     * Requests the licensed features unless the edition is locked.
     */
    void requestUnlock() {
        if (AppBase.getEdition() == AppBase.Edition.LOCKED) return;
        AppBase.getCallbacks().onPermissionResult(this, featureIds, null);
    }

    /**
     * Called when a unit preference changes.
     */
    @Override
    public void onUnitChanged(String prefsKey) {
        // Only the reading that is visible is switched. The other mode gets the new preference
        // later, because the alternate button re-reads it each time it toggles.
        if (prefsKey.equals("pref_Verbrauch_Benzin")) {
            if (!showingAlternate) setPrimaryDataType(AppBase.getPrefs().consumption.getPrimaryType());
        } else if (prefsKey.equals("pref_Verbrauch_Co2")) {
            if (showingAlternate) setSecondaryDataType(AppBase.getPrefs().co2.getSecondaryType());
        } else if (prefsKey.equals("pref_Strecke"))
            display.updateUnitLabels();
        // Runs for every key, including keys not matched above, so the totals view is redrawn on
        // any unit change.
        display.refreshViews();
    }

    @Override
    public void onStatusChanged(DeviceListener.ConnectionStatus st) {
    }

    @Override
    public void onProtocolSelected(CarObject car) {
        applyVehicleData(car);
    }

    /**
     * Activity initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.fd_activity);


        // show title on compact screens
        if (ScreenMetrics.isSmallScreen()) {
            View titleBar = findViewById(R.id.fd_title);
            titleBar.setVisibility(View.VISIBLE);
            TextView title = (TextView) titleBar.findViewById(R.id.fd_title_text);
            title.setText(R.string.fueldrive);

            ViewUtils.styleCaption(title);
        }


        findViewById(R.id.fd_menu_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button reuses onPrepareOptionsMenu with a null menu; that method
                // ignores its argument and opens the custom menu activity.
                onPrepareOptionsMenu(null);
            }
        });

        dial = (FDZifferblatt) findViewById(R.id.fd_dial);
        // Must come after the dial lookup: the display finds its text views through the dial's
        // parent.
        display = new FuelDriveDisplay(dial);

        dial.setOnZifferblattClickedListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap changes only a preference; the dial keeps its current type until a change
                // for that key reaches onUnitChanged.
                if (showingAlternate)
                    AppBase.getPrefs().co2.toggle();
                else
                    AppBase.getPrefs().consumption.cycleUnit();
            }
        });
        dial.setOnMaxResetListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets all six types, not just the one on the dial, so switching types after a
                // reset does not show an old extreme.
                primaryDataTypes[0].resetNow();
                primaryDataTypes[1].resetNow();
                primaryDataTypes[2].resetNow();
                primaryDataTypes[3].resetNow();
                secondaryDataTypes[0].resetNow();
                secondaryDataTypes[1].resetNow();
            }
        });

        final Button alternateButton = (Button) findViewById(R.id.fd_alt_button);
        alternateButton.setText(R.string.fd_alt_co2);
        ViewUtils.setTextSizeRatio(alternateButton, .064f);
        alternateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.trackEvent();
                // Toggles between the primary and secondary sets. Each switch reads the current
                // preference, so a type chosen while the other mode was visible takes effect here.
                if (showingAlternate) {
                    showingAlternate = false;
                    alternateButton.setText(R.string.fd_alt_co2);
                    setPrimaryDataType(AppBase.getPrefs().consumption.getPrimaryType());
                } else {
                    showingAlternate = true;
                    alternateButton.setText(R.string.fd_alt_consumption);
                    setSecondaryDataType(AppBase.getPrefs().co2.getSecondaryType());
                }
                display.setAlternateMode(showingAlternate);
            }
        });

        // Both this listener and the callbacks listener below are removed in onPause only when the
        // activity is finishing.
        AppBase.getPrefs().addListener(this);

        AppBase.getCallbacks().addListener(this);

        AppBase.setDebugMode(true);

        // Sets the static reduced flag that all data types and FuelDriveDisplay read. This class
        // never sets it back to false, so it stays true for the process once set.
        if (Prefs.general.bmw.isEnabled())
            FuelDataType.reduced = true;
        // Must be created before applyVehicleData runs, because that method reconfigures the
        // smoother.
        gauge = new NeedleSmoother(19, 100, this);

        // The index order is fixed: setPrimaryDataType, setSecondaryDataType, onPosition and the
        // reset and stop loops all use these exact positions.
        primaryDataTypes[0] = new FuelConsumptionType();
        primaryDataTypes[1] = new FuelEconomyType();
        primaryDataTypes[2] = new FuelDriveGauge();
        primaryDataTypes[3] = new NegativeRangeType();
        secondaryDataTypes[0] = new Co2GramsType();
        secondaryDataTypes[1] = new Co2LitersType();

        // Needs the filled arrays, so it must stay after the six constructors.
        setPrimaryDataType(AppBase.getPrefs().consumption.getPrimaryType());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        display.loadState(prefs);

        // When a test protocol is active, the car's scale factor and petrol flag are not applied
        // here; onProtocolSelected can still apply them later.
        if (!AppBase.getCallbacks().getActiveProtocol().isTest())
            applyVehicleData(AppBase.getCallbacks().getCurrentCar());

        requestUnlock();

        boolean premiumIntent = getIntent().getBooleanExtra("prem", false);

        // With the elm flag on and no "prem" extra, the screen closes itself after 60 seconds and
        // sets elmPopup to true.
        if (Prefs.general.elm.isEnabled() && !premiumIntent) {
            premiumTimeoutHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    finish();
                    Prefs.general.elmPopup.setValue(true);
                }
            };
            premiumTimeoutHandler.sendEmptyMessageDelayed(0, 60 * 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleanup runs only when the activity is really finishing; an ordinary pause keeps
        // listeners and data sources active.
        if (isFinishing()) {
            // dismiss any open dialogs
            if (dialog != null) dialog.dismiss();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Totals are saved before the display is unregistered and before the callbacks are
            // detached.
            display.saveState(prefs);

            // unregister change listener
            display.unregister();
            AppBase.getPrefs().removeListener(this);

            // unregister data sources
            primaryDataTypes[0].stopListening();
            primaryDataTypes[1].stopListening();
            primaryDataTypes[2].stopListening();
            primaryDataTypes[3].stopListening();
            secondaryDataTypes[0].stopListening();
            secondaryDataTypes[1].stopListening();

            // The order is dropped too, so no packet reaches this closed screen.
            AppBase.getCallbacks().connectDevice();
            AppBase.getCallbacks().disconnect();

            gauge.reset();

            AppBase.getCallbacks().removeListener(this);

            AppBase.setDebugMode(false);

            if (premiumTimeoutHandler != null)
                premiumTimeoutHandler.removeMessages(0);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Analytics.trackEvent();
        CustomMenuActivity.start(this, R.menu.fuel_drive);
        // Returning false keeps the system options menu from showing, so only the custom menu
        // activity appears.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // updateScaleFactor does nothing when the scale factor is unchanged.
        display.updateScaleFactor(AppBase.getCallbacks().getCurrentCar().getScaleFactor());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key works as a one-shot flag: it is removed first and then the totals are cleared,
        // so the reset happens once each time the key is set.
        if (prefs.contains("pref_fd_ges_reset")) {
            prefs.edit().remove("pref_fd_ges_reset").commit();
            display.reset();
        }
    }

    /**
     * Passes the car's scale factor to the display and sets the static petrol flag from
     * isPetrol. The smoother parameters depend on whether the car uses a CAN bus.
     */
    void applyVehicleData(CarObject cd) {
        // Runs both at startup and when a protocol is selected. The display rescales stored litres
        // only when the factor differs from the last one it saw.
        display.updateScaleFactor(cd.getScaleFactor());
        FuelDataType.petrol = cd.isPetrol();

        // Smoother settings depend on the bus type: CAN bus cars use (19, 100), the values used in
        // onCreate, and other cars use (7, 200).
        if (cd.isCanBus())
            gauge.configure(19, 100);
        else
            gauge.configure(7, 200);
    }

    void setSecondaryDataType(final int type) {
        // Type 16 selects the grams type; any other value, unknown ones included, falls back to
        // the litres type.
        if (type == 16)
            dial.setDatenTyp(secondaryDataTypes[0]);
        else
            dial.setDatenTyp(secondaryDataTypes[1]);
    }

    void setPrimaryDataType(final int type) {
        // 13 maps to FuelEconomyType, 14 to FuelDriveGauge and 15 to NegativeRangeType; any other
        // code, unknown ones included, shows FuelConsumptionType.
        switch (type) {
            case 13:
                dial.setDatenTyp(primaryDataTypes[1]);
                break;
            case 14:
                dial.setDatenTyp(primaryDataTypes[2]);
                break;
            case 15:
                dial.setDatenTyp(primaryDataTypes[3]);
                break;
            default:
                dial.setDatenTyp(primaryDataTypes[0]);
        }
    }

    @Override
    public void onUpdate(BtPacket pkt) {
    }

    @Override
    public void onSnapshot(BtPacket pkt) {
        double verbrauch = pkt.getConsumptionL100km();
        double verbrauch_lh = pkt.getConsumptionLph();

        // Only samples taken while moving or burning fuel are integrated. A standstill with zero
        // fuel rate clears the last timestamp, so the gap is not integrated when driving resumes.
        if (pkt.getSpeedKmh() > 0 || verbrauch_lh > 0)
            display.integrateSample(pkt.getTimestamp(), pkt.getSpeedKmh(), verbrauch_lh);
        else
            display.resetLastTime();
        // Every snapshot reaches the smoother, including standstill samples that the totals skip.
        gauge.addSample(verbrauch, verbrauch_lh, pkt.getTimestamp());
    }

    @Override
    public void onPosition(double verbrauch, double verbrauch_lh) {
        // For 5 L/100km, NegativeRangeType receives 100/5 = 20 and shows "20". For 0 L/100km, it
        // receives 100/0 = Infinity and is clamped to its -24 minimum, showing "24+".
        if (!Double.isNaN(verbrauch) && !Double.isInfinite(verbrauch)) {
            primaryDataTypes[0].setValue2(verbrauch);
            primaryDataTypes[2].setValue2(AppBase.getPrefs().consumption.mpgFromLitresPer100km(verbrauch));
            primaryDataTypes[3].setValue2(100 / verbrauch);
            secondaryDataTypes[0].setValue2(
                    AppBase.getPrefs().co2.gramsPerKm(verbrauch, FuelDataType.petrol));
        } else {
            // -1 puts the consumption and CO2-grams types into their "-" state; the gauge and
            // range types get 0.
            primaryDataTypes[0].setValue2(-1d);
            primaryDataTypes[2].setValue2(0d);
            primaryDataTypes[3].setValue2(0d);
            secondaryDataTypes[0].setValue2(-1d);
        }
        // The litres-per-hour based types are updated whether or not the per-100 km value was
        // usable.
        secondaryDataTypes[1].setValue2(AppBase.getPrefs().co2.kgPerHour(verbrauch_lh, FuelDataType.petrol));
        primaryDataTypes[1].setValue2(verbrauch_lh);
    }

    @Override
    public void onDisconnected() {
        if (dialog != null) dialog.dismiss();
        // Finishes the screen only when the app is in the background; in the foreground the screen
        // stays open with cleared readings.
        if (AppBase.getCallbacks().isBackground())
            finish();
        gauge.reset();
        // reset all data
        primaryDataTypes[0].syncValue();
        primaryDataTypes[1].syncValue();
        primaryDataTypes[2].syncValue();
        primaryDataTypes[3].syncValue();
        secondaryDataTypes[0].syncValue();
        secondaryDataTypes[1].syncValue();
        // Clearing the last timestamp stops the first sample after reconnecting from being
        // integrated across the disconnected interval.
        display.resetLastTime();
    }

    @Override
    public void onConnecting() {
        gauge.reset();
        // reset all data
        primaryDataTypes[0].syncValue();
        primaryDataTypes[1].syncValue();
        primaryDataTypes[2].syncValue();
        primaryDataTypes[3].syncValue();
        secondaryDataTypes[0].syncValue();
        secondaryDataTypes[1].syncValue();
        display.resetLastTime();
        // The dialog is dismissed in onReady, onDisconnected or onPause when the activity is
        // finishing.
        dialog = new BusyDialog(this, 0.05f, .05f);
    }

    @Override
    public void onReady() {
        if (dialog != null) dialog.dismiss();
    }
}
