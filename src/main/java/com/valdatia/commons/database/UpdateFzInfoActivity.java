/*
 * Screen that runs four FirmwareUpdater downloads one after another while the app is online. A
 * click creates all four tasks but starts only the fourth. Each successful onDownloadFinished
 * starts the next one in the order fourth, first, second, third, and the third's success shows a
 * toast and closes the screen. The connected flag follows SettingsStore online events while the
 * screen is started, and it gates the click.
 */
package com.valdatia.commons.database;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdatia.commons.database.CommonIds;
import com.valdatia.commons.database.CommonLayouts;
import com.valdatia.commons.database.CommonStrings;
import obd.connection.ObdActivity;
import app.lifecycle.AppBase;
import app.car.data.SettingsStore;
import app.prefs.Prefs;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;

public class UpdateFzInfoActivity extends ObdActivity implements SettingsStore.Listener,
        FirmwareUpdater.DownloadListener {
    ProgressBar progressBar;
    TextView statusText;
    boolean connected = false;

    /**
     * Each field is set to null once its download succeeds, so cancelTasks reaches only tasks that
     * have not finished.
     */
    FirmwareUpdater firstTask, secondTask, thirdTask, fourthTask;

    public UpdateFzInfoActivity() {
        super(CommonStrings.update_header);
    }

    @Override
    public void onDownloadFinished(boolean success, FirmwareUpdater task) {
        // Tasks are matched by identity against the fields. A failure shows a toast and starts
        // nothing more, leaving the screen open with the remaining tasks still referenced.
        if (success) {
            
            if (task == thirdTask) {
                thirdTask = null;
                DialogUtils.showToast(getApplicationContext(), getString(CommonStrings.update_success));
                finish();
                return;
            }
            
            if (task == fourthTask) {
                fourthTask = null;
                firstTask.startDownload(this);
                return;
            }
            
            if (task == firstTask) {
                firstTask = null;
                secondTask.startDownload(this);
                return;
            }
            
            if (task == secondTask) {
                secondTask = null;
                thirdTask.startDownload(this);
                return;
            }
            
        }
        else {
            DialogUtils.showToast(getApplicationContext(), getString(CommonStrings.update_failed));
        }
            
    }
    
    /**
     * Cancels every task still referenced, including ones whose download was never started.
     */
    void cancelTasks() {
        if (firstTask != null) firstTask.cancelDownload(); 
        if (secondTask != null) secondTask.cancelDownload(); 
        if (thirdTask != null) thirdTask.cancelDownload(); 
        if (fourthTask != null) fourthTask.cancelDownload();
    }
    
    @Override
    public void onBackPressed() {
        cancelTasks();
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppBase.getCallbacks().onScreenOpened();

        setupLayout(CommonLayouts.update_vehicle_info);
        setLocked(true);

        setBottomVisibility(View.GONE);

        statusText = (TextView) findViewById(CommonIds.status_text);
        ViewUtils.scaleViewText(statusText, .05f);

        progressBar = (ProgressBar) findViewById(CommonIds.progress_bar);

        createButton(CommonStrings.update_start, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // connected is true only after an online event that arrived between onStart and
                // onStop.
                if (connected) {
                    v.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);

                    firstTask = FirmwareUpdater.createClassic(getApplicationContext());
                    secondTask = FirmwareUpdater.createBtle(getApplicationContext());
                    thirdTask = FirmwareUpdater.createCypress(getApplicationContext(), Prefs.GeneralPrefs.bmw.get());
                    fourthTask = FirmwareUpdater.create(getApplicationContext());

                    EngineDatabase.closeDatabase();

                    // start last
                    fourthTask.startDownload(UpdateFzInfoActivity.this);
                } else {
                    DialogUtils.showToast(getApplicationContext(), getString(CommonStrings.not_connected));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppBase.getCallbacks().onScreenClosed();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppBase.getSettingsStore().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppBase.getSettingsStore().removeListener(this);
        // Reset on stop, so after coming back to the screen a new online event is needed before a
        // click starts the downloads.
        connected = false;
    }

    @Override
    public void onOnlineStatusChanged(int event, boolean connected) {
        this.connected = connected;
    }
}
