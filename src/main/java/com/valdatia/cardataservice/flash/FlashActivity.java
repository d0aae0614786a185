/*
 * Screen that flashes firmware onto the stored dongle and shows progress in a modal dialog. A
 * button click reads the firmware file chosen by the dongle address, starts a BootloaderFlasher
 * and arms a timeout. The flasher then calls onFlashStarted, onFlashProgress and onFlashFinished,
 * which update the dialog on the UI thread. A single timeoutHandler message covers both the
 * connect phase (30 s) and the flash phase (120 s); on expiry it aborts the flasher or reports
 * failure. Every reported result closes the screen 5 s later, and the back key is ignored while
 * flashing is true.
 */
package com.valdatia.cardataservice.flash;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.commons.database.FirmwareUpdater;
import serial.MacAddress;
import obd.connection.ObdActivity;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.ThemedProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlashActivity extends ObdActivity implements BootloaderFlasher.FlashCallback {
    BootloaderFlasher flasher;
    ProgressDialog progressDialog;
    /**
     * True from onFlashStarted until finishHandler runs. While it is set, back presses are
     * ignored.
     */
    boolean flashing = false;
    /**
     * Expiry means no start within 30 s of the click, or no finish within 120 s of the start. With
     * no flasher, for example when the firmware file gave nothing, it reports failure directly.
     */
    final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (FlashActivity.this.flasher != null) {
                FlashActivity.this.flasher.abort();
            } else {
                FlashActivity.this.onFlashFinished(Boolean.TRUE);
            }
        }
    };

    View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Analytics.trackClick();
            // While the app reports itself locked, only a message is shown and nothing starts.
            if (AppBase.getCallbacks().isLocked()) {
                DialogUtils.showMessage(FlashActivity.this, ResStrings.flash_not_possible);
            } else {
                view.setEnabled(false);
                ((Button) view).setText("");
                FlashActivity activity = FlashActivity.this;
                // Armed before anything else, so a missing file or a connection that never becomes
                // ready still ends in a failure report after 30 s.
                activity.timeoutHandler.sendEmptyMessageDelayed(0, 30000L);
                activity.progressDialog = new ThemedProgressDialog(FlashActivity.this);
                activity.progressDialog.setMessage(activity.getString(ResStrings.flash_connecting));
                activity.progressDialog.setProgressStyle(0);
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.setTitle(activity.getString(ResStrings.flash_title));
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
                ViewUtils.scaleViewText(activity.progressDialog.findViewById(android.R.id.message), 0.05F);
                // The dialog's title view is looked up by its name in the android package at run
                // time.
                ViewUtils.scaleViewText(activity.progressDialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android")), 0.05F);
                // Cleared before flashing and set again only on success in onFlashFinished, so an
                // interrupted flash leaves it false.
                Prefs.GeneralPrefs.dongleFlash.set(false);
                byte[] firmware = activity.readFlashFile();
                if (firmware != null) {
                    // The activity serves as both the Context and the FlashCallback. fileSelector
                    // supplies the dongle address whose prefix picks the connection type.
                    activity.flasher = new BootloaderFlasher(firmware, activity, activity, activity.fileSelector);
                } else {
                    // No flasher is created here. Unless readFlashFile already called finish, the
                    // pending timeout later reports failure and closes the screen.
                    Log.e("test", "FlashFile Array ist NULL");
                    DialogUtils.showMessage(activity, ResStrings.flash_failed);
                }

            }
        }
    };

    /**
     * Closes the screen. It is scheduled 5 s after a result so the message stays visible.
     */
    Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            FlashActivity.this.flashing = false;
            FlashActivity.this.finish();
        }
    };

    /**
     * Built from the stored dongle MAC in onCreate. It selects both the firmware file and the
     * connection class.
     */
    MacAddress fileSelector;
    private TextView titleText;

    public FlashActivity() {
        super(ResStrings.flash_header);
    }

    @Override
    public void onFlashStarted() {
        // Replaces the 30 s connect timeout with a 120 s limit for the flash itself.
        this.timeoutHandler.removeMessages(0);
        this.timeoutHandler.sendEmptyMessageDelayed(0, 120000L);
        this.flashing = true;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlashActivity.this.progressDialog.setMessage(FlashActivity.this.getString(ResStrings.flash_in_progress));
            }
        });
    }

    @Override
    public void onFlashFinished(final Boolean failed) {
        // Removing the timeout first keeps it from firing abort and producing a second result.
        this.timeoutHandler.removeMessages(0);
        final boolean failedValue = failed.booleanValue();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FlashActivity.this.progressDialog.isShowing()) {
                    FlashActivity.this.progressDialog.dismiss();
                }

                if (failedValue) {
                    DialogUtils.showMessage(FlashActivity.this, ResStrings.flash_failed);
                } else {
                    DialogUtils.showMessage(FlashActivity.this, ResStrings.flash_success);
                    // Only a successful flash marks the dongle as flashed.
                    Prefs.GeneralPrefs.dongleFlash.set(true);
                }

                FlashActivity.this.finishHandler.sendEmptyMessageDelayed(0, 5000L);
            }
        });
    }

    @Override
    public void onFlashProgress(final float progress) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FlashActivity.this.progressDialog != null) {
                    // progress is a ratio: 0.5 shows "50 %", and values above 1, which the last
                    // page can produce, show "100 %".
                    FlashActivity.this.progressDialog.setMessage(String.format("%.0f %%", Float.valueOf(Math.max(0.0F, Math.min(100.0F, progress * 100.0F)))));
                }

            }
        });
    }

    @Override
    public void finish() {
        // Tears down what the flow may have left running, whichever path closed the screen: the
        // dialog, the pending timeout and the flasher reference.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        this.timeoutHandler.removeMessages(0);
        this.flasher = null;
        AppBase.getCallbacks().onScreenClosed();
        // the app's own link comes back
        AppBase.getCallbacks().close();
        super.finish();
    }

    /**
     * Picks the firmware file for the dongle type: prefix A with Cypress, prefix A without
     * Cypress, or any other address. Returns null if no file is installed, if it is empty or if
     * it cannot be read; after a read error the screen is already finishing.
     */
    byte[] readFlashFile() {
        // Starts empty, so a file that yields no bytes reaches the null return at the end.
        byte[] firmware = new byte[0];
        InputStream stream = null;
        try {
            FirmwareUpdater updaterType;
            if (fileSelector.isPrefixA()) {
                if (fileSelector.isPrefix3000()) {
                    updaterType = FirmwareUpdater.createCypress(this, Prefs.GeneralPrefs.bmw.get());
                } else {
                    updaterType = FirmwareUpdater.createBtle(this);
                }
            } else {
                updaterType = FirmwareUpdater.createClassic(this);
            }
            File file = updaterType.findInstalledFile();
            if (file == null) {
                return null;
            }
            stream = new FileInputStream(file);
            // The buffer is sized from available() and filled with a single read. An empty file
            // gives a zero-length array, which the final check turns into null.
            firmware = new byte[stream.available()];
            if (stream.read(firmware) == -1) {
                this.finish();
            }
        } catch (Exception e) {
            // Any failure while choosing or reading the file shows the failure message and closes
            // the screen. finish also cancels the 30 s timeout.
            DialogUtils.showMessage(this, ResStrings.flash_failed);
            finish();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return firmware.length > 0 ? firmware : null;
    }

    @Override
    public void onBackPressed() {
        if (!this.flashing) {
            Analytics.trackClick();
            this.setResult(3);
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setupLayout(ResLayouts.flash_activity);
        this.setLocked(true);
        this.setBottomVisibility(View.GONE);
        this.titleText = (TextView) this.findViewById(ResIds.flash_text);
        this.titleText.setText(ResStrings.flash_info);
        ViewUtils.scaleText(this.titleText, 0.05F);
        this.createButton(ResStrings.flash_start, this.flashClickListener);
        AppBase.getCallbacks().onScreenOpened();
        AppBase.getCallbacks().init();
        // Read once per screen creation, so a dongle MAC stored later is not seen until the screen
        // is created again.
        this.fileSelector = new MacAddress(Prefs.GeneralPrefs.dongleMac.get());
    }
}
