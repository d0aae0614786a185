package com.valdatia.zeiger.powerdrive;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import app.command.BusyDialog;
import app.car.BtPacket;
import app.car.model.CarObject;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;
import app.lifecycle.AppBase;
import com.valdatia.drivedeck.home.R;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.zeiger.zifferblatt.ZifferblattRechts;
import com.valdatia.zeiger.zifferblatt.sampling.NeedleSmoother;

/**
 * Power screen with two dials. Raw packets go through a NeedleSmoother, and its smoothed output
 * drives both scales.
 */
public class PowerDrive extends BaseActivity implements DeviceListener, ObdCallback, NeedleSmoother.Listener {
    // interface to the views
    PDZifferblattLinks linksDial;
    ZifferblattRechts rightDial;
    NeedleSmoother gauge;
    KwScale kwScale;
    PsScale psScale;
    BusyDialog progressDialog;


    /* Managing connection state */

    @Override
    public void onDisconnected() {
        if (progressDialog != null) progressDialog.dismiss();
        // In the background the activity finishes. The scales and the smoother are still reset
        // after finish is requested.
        if (AppBase.getCallbacks().isBackground()) finish();
        kwScale.reset();
        psScale.reset();
        gauge.reset();
    }

    @Override
    public void onConnecting() {
        progressDialog = new BusyDialog(this, .05f, 0.05f);

        kwScale.reset();
        psScale.reset();
        gauge.reset();
    }

    @Override
    public void onReady() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onStatusChanged(ConnectionStatus status) {
    }


    /* Managing data selection */
    @Override
    public void onProtocolSelected(CarObject car) {
        if (kwScale.applyData(car)) linksDial.setDatenTyp(kwScale);
        if (psScale.applyData(car)) rightDial.setDatenTyp(psScale);
        int msec;
        if (car.isCanBus()) {
            msec = 100;
        } else {
            msec = 200;
        }
        // The sample interval is 100 msec when the car uses a CAN bus and 200 otherwise.
        // onCreate uses the same rule.
        gauge.configure(1, msec);
    }

    void requestPurchaseCheck() {
        // Purchase data is only requested for editions other than LOCKED.
        if (AppBase.getEdition() != AppBase.Edition.LOCKED) AppBase.getCallbacks().onPermissionResult(this, new int[]{12}, null);
    }


    /* Managing the min/max gauge data */
    void resetKwMax() {
        AppBase.getUnitPrefs().kwStore.toggleUnit();
    }

    void resetPsMax() {
        AppBase.getUnitPrefs().psStore.toggleUnit();
    }

    void resetMax() {
        // Resets the live extremes on both scales. resetKwMax and resetPsMax instead switch the
        // unit of their dial in the unit preferences.
        psScale.resetNow();
        kwScale.resetNow();
    }


    /* Managing sampling */
    @Override
    public void onSnapshot(BtPacket packet) {
        // get instant gauge values
        double kw = packet.getPowerKw();
        double ps = packet.getTorque();
        // feed the sampler with corresponding values
        gauge.addSample(kw, ps, packet.getTimestamp());
    }

    @Override
    public void onUpdate(BtPacket packet) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.power_drive);

        if (ScreenMetrics.isTablet()) {
            View root = findViewById(R.id.tablet_header);
            root.setVisibility(View.VISIBLE);
            TextView tv = root.findViewById(R.id.tablet_header_title);
            tv.setText(R.string.power_drive_title);
            ViewUtils.styleCaption(tv);
        }

        // find the dial views
        linksDial = findViewById(R.id.dial_left);

        rightDial = findViewById(R.id.dial_right);


        CarObject car = AppBase.getCallbacks().getCar();
        // instantiate the caption suppliers (one per dial)
        psScale = new PsScale(car);
        // Both scales must exist before the click listeners and the setDatenTyp calls below use
        // them.
        kwScale = new KwScale(car);

        // click handlers for the dials
        linksDial.setOnZifferblattClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resetKwMax();
                // Tapping the dial switches its unit first, then rebinds the scale to the dial.
                linksDial.setDatenTyp(kwScale);
            }
        });
        linksDial.setOnMaxResetListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resetMax();
            }
        });

        rightDial.setOnZifferblattClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                resetPsMax();
                rightDial.setDatenTyp(psScale);

            }
        });

        rightDial.setOnSettingsListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // onPrepareOptionsMenu never reads its argument, so passing null only opens the
                // custom menu.
                onPrepareOptionsMenu(null);
            }
        });

        AppBase.getCallbacks().addListener(this);
        // The screen stays open when unsupported. Only a message is shown.
        if (!AppBase.getCallbacks().getCar().getAdapter().isValid() || AppBase.getEdition() == AppBase.Edition.LOCKED
                || AppBase.getCallbacks().getCar().getConnectionMode() != CarObject.AdapterType.PRO) {
            DialogUtils.showMessage(AppBase.getAppContext(), getString(R.string.power_drive_unsupported));
        }
        // start dials in default mode
        linksDial.setDatenTyp(kwScale);
        rightDial.setDatenTyp(psScale);
        // Starts at 100 msec. This is reconfigured below if a connection is already ready.
        gauge = new NeedleSmoother(1, 100, this);
        if (AppBase.getCallbacks().isInitialized()) {
            if (car.isCanBus()) {
                gauge.configure(1, 100);
            } else {
                gauge.configure(1, 200);
            }
        }
        requestPurchaseCheck();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown only runs when finishing, so an ordinary pause keeps the connection and the
        // listeners.
        if (isFinishing()) {
            if (progressDialog != null) progressDialog.dismiss();
            // The order is dropped too, so no packet reaches this closed screen.
            AppBase.getCallbacks().connectDevice();
            AppBase.getCallbacks().disconnect();
            gauge.reset();
            // The listener is removed before the scales are nulled, because connection callbacks
            // such as onDisconnected still call kwScale and psScale.
            AppBase.getCallbacks().removeListener(this);
            kwScale.stopListening();
            psScale.stopListening();
            // release references to the views and scales
            linksDial = null;
            rightDial = null;
            kwScale = null;
            psScale = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Analytics.trackClick();
        CustomMenuActivity.start(this, R.menu.power_drive);
        // Always suppress the system menu.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on every resume. The scales read the unit preferences whenever they are queried.
        linksDial.setDatenTyp(kwScale);
        rightDial.setDatenTyp(psScale);
    }

    @Override
    public void onPosition(double kw, double ps) {

        // feed the gauges with the smoothed values
        kwScale.setValue(kw);
        psScale.setValue(ps);
    }
}
