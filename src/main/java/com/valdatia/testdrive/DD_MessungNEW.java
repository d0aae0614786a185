/*
 * Runs the live measuring screen of a test drive and acts as the display for the shared
 * TestDriveState controller. onCreate picks the layout and title from the test type. onStart hands
 * this activity to the controller as its display and listener, and sets the controller's view
 * flags for a live view. onResume reloads the voice setting and the mode's limits into the GL
 * view. From then on the controller drives the screen through the display callbacks (messages,
 * status, the simulated start countdown, result buttons) and stores changed limits through
 * setCurrentValue and setSpeedValue. Back handling depends on the controller's measure state, and
 * losing the connection closes the screen.
 */
package com.valdatia.testdrive;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.testdrive.control.DisplayControl;
import com.valdatia.testdrive.control.IntListener;
import com.valdatia.testdrive.control.PanelController;

import app.car.model.CarObject;
import obd.connection.DeviceListener;
import app.lifecycle.AppBase;
import app.car.logging.Logger;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.PopupQueue;

import java.util.Random;

public class DD_MessungNEW extends BaseActivity implements DisplayControl, IntListener, DeviceListener {

    public static boolean isEnabled = true;
    /**
     * Obtained from TestDriveState.getInstance() and shared with the other screens, so flags set
     * here stay on that instance; it is set to null in onDestroy.
     */
    PanelController measurementController;
    /**
     * Created anew in every onStart and released in onStop, and also released by handleBackPress
     * before the screen is left.
     */
    private ResourceHolder connectionHelper;
    /**
     * An AsyncTask runs at most once, so every new history load needs a fresh instance;
     * initButtons and showResultButtons replace it for that reason.
     */
    private LoadHistoryTask backgroundTask;
    private Messung_GLView glView;
    private Button analysisButton;
    private Button graphButton;
    private Button comparisonButton;
    private FrameLayout infoLayout;
    private LinearLayout statusLayout;

    /**
     * Filled only for the CHALLENGE layout and null for every other test type, which is why
     * hideProgressFrames checks it; startSimulation uses its indices 0 to 5.
     */
    FrameLayout[] progressFrames;
    /**
     * Set by startSimulation; cancelled by cancelTimer and in onStop so ticks do not reach a
     * stopped screen.
     */
    private CountDownTimer countDownTimer;
    /**
     * Built in onStart because it needs the popup anchor from the content view; its popups are
     * dismissed in onPause.
     */
    private PopupQueue messageBox;

    ImageButton toggleButton;

    /**
     * Resource id of the message on screen, with 0 meaning none; showMessage compares against it
     * to avoid repeats.
     */
    private int currentMessageId = 0;
    /**
     * Counts back presses in the CANCEL state so that only the first one releases and finishes;
     * onResume sets it back to 0.
     */
    private int cancelCount = 0;

    @Override
    public void setStatusText(String text) {
        ((TextView) statusLayout.findViewById(ViewIds.statusText)).setText(text);
    }

    /**
     * Puts the screen back into measuring mode: it stops any history load, titles the screen from
     * the mode index, shows the voice toggle again and hides the result buttons that
     * showResultButtons revealed.
     */
    @Override
    public void initButtons() {
        // A status other than FINISHED includes a task that was never started, so a pending task
        // is cancelled here too.
        if (backgroundTask.getStatus() != AsyncTask.Status.FINISHED) backgroundTask.cancel(true);

        // Mode index 1 and any value outside 2 to 5 (0 or 6, for example) get the acceleration
        // title.
        switch (measurementController.getModeIndex()) {
            case 5:
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.challengeTitle);
                break;
            case 4:
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.decelerationTitle);
                break;
            case 3:
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.quarterMileTitle);
                break;
            case 2:
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.elasticityTitle);
                break;
            case 1:
            default:
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.accelerationTitle);
                break;
        }
        // showResultButtons hides this button, so it is made visible again and its click handler
        // is attached afresh.
        toggleButton = findViewById(ViewIds.voiceButton);
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (measurementController.isVoiceEnabled()) {
                    toggleButton.setImageResource(IconIds.voiceOff);
                    measurementController.setVoiceEnabled(false);
                } else {
                    toggleButton.setImageResource(IconIds.voiceOn);
                    measurementController.setVoiceEnabled(true);
                }
                // Saving the choice lets onStart and updateMeasuringView restore the same setting
                // on the next visit.
                Prefs.generalPrefs.voiceCheckbox.setValue(measurementController.isVoiceEnabled());
                Analytics.trackClick();
            }
        });
        analysisButton = findViewById(ViewIds.analysisButton);
        analysisButton.setVisibility(View.GONE);
        graphButton = findViewById(ViewIds.graphButton);
        graphButton.setVisibility(View.GONE);
        comparisonButton = findViewById(ViewIds.comparisonButton);
        comparisonButton.setVisibility(View.GONE);
        findViewById(ViewIds.extraButton).setVisibility(View.GONE);
        // The old task was cancelled or has finished, so a pending instance is left ready for
        // showResultButtons to execute.
        backgroundTask = new LoadHistoryTask();
        ((ImageButton) findViewById(ViewIds.menuButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
                Analytics.trackClick();
            }
        });
        ((ImageButton) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
    }

    /**
     * The three connection events below need no reaction here; only onStatusChanged acts.
     */
    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onStatusChanged(ConnectionStatus status) {
        // For keine_verbindung or nur_bluetooth the screen closes; every other status is ignored.
        if (status == ConnectionStatus.keine_verbindung || status == ConnectionStatus.nur_bluetooth) {
            finish();
        }
    }

    @Override
    public void hideStatus() {
        if (statusLayout.getVisibility() == View.VISIBLE) {
            statusLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(int resId) {
        // Shown again after hideHint while it applies (each packet asks for it), but the same
        // message is neither redrawn nor spoken twice in a row. resetMessage clears the id so it
        // can be spoken again.
        if (infoLayout.getVisibility() == View.GONE) {
            infoLayout.setVisibility(View.VISIBLE);
        }
        if (resId == currentMessageId) return;

        currentMessageId = resId;

        ((TextView) infoLayout.findViewById(ViewIds.infoText)).setText(resId);
        // Appending "" turns the resource's CharSequence into a String; speak produces output only
        // while voice is enabled.
        speak(getResources().getText(resId) + "");
    }

    /**
     * Stores the lower limit for the two modes that have one: 4 writes verzMin and 2 writes
     * elastiMin; other modes are ignored. updateMeasuringView passes these values as the first
     * argument of setPositions.
     */
    @Override
    public void setSpeedValue(int value) {
        switch (measurementController.getModeIndex()) {
            case 4:
                Prefs.ddPrefs.verzMin.setValue(value);
                break;
            case 2:
                Prefs.ddPrefs.elastiMin.setValue(value);
                break;
        }
    }

    @Override
    public void cancelTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public void onProtocolSelected(CarObject car) {
    }

    /**
     * Always returns true, so onKeyDown consumes every back key. CALCULATING and MEASURING_END
     * return early and leave the state alone. Every other path ends by setting the state to
     * CANCEL. Example: while measuring, the first press falls to default, shows the cancel hint
     * and sets CANCEL; the second press takes the CANCEL branch, releases the connection helper
     * and finishes.
     */
    boolean handleBackPress() {
        switch (measurementController.getState()) {
            case CANCEL:
                // The pre-increment makes only the first press act; further presses before
                // onResume resets the counter do nothing but set CANCEL again.
                if (++cancelCount == 1) {
                    connectionHelper.release();
                    DialogUtils.showMessage(measurementController.getContext(), getString(StringIds.measurementCancelled));
                    finish();
                }
                break;
            case FINISHED:
                break;
            case CALCULATING:
                return true;
            case MEASURING_END:
                return true;
            case UPDATING:
            case NOT_CONNECTED:
                connectionHelper.release();
                Intent newIntent = new Intent();
                // The class to open is read from a string resource and resolved against the
                // application context.
                String strName = getString(StringIds.startActivityClass);
                newIntent.setClassName(getApplicationContext(), strName);
                // REORDER_TO_FRONT brings an existing instance of that screen forward instead of
                // stacking a new one.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(newIntent);
                finish();
                break;
            default:
                DialogUtils.showMessage(measurementController.getContext(), getString(StringIds.cancelHint));
                break;
        }
        // Reached by every branch that does not return early, so the next press is handled by the
        // CANCEL branch.
        measurementController.setState(TestDriveState.MeasureState.CANCEL);
        Analytics.trackClick();
        return true;
    }

    /**
     * Chooses the menu from the test type, whereas the titles come from the mode index;
     * BESCHLEUNIGUNG and any other type keep the acceleration menu.
     */
    void openMenu() {
        int customMenuLayout = TitleIds.accelerationMenu;
        switch (measurementController.getTestType()) {
            case CHALLENGE:
                customMenuLayout = TitleIds.challengeMenu;
                break;
            case ELASTIZITAET:
                customMenuLayout = TitleIds.elasticityMenu;
                break;
            case QUARTERMILE:
                customMenuLayout = TitleIds.quarterMileMenu;
                break;
            case VERZOEGERUNG:
                customMenuLayout = TitleIds.decelerationMenu;
                break;
        }
        CustomMenuActivity.start(this, customMenuLayout);
    }

    /*
     * Aktualisiert die Ansicht
     *
     * 1. Spracheinstellung setzen
     *
     * 2. Grenzen setzen
     */
    public void updateMeasuringView() {
        // The stored preference wins over whatever the shared controller held, and the icon is
        // made to match it.
        measurementController.setVoiceEnabled(Prefs.generalPrefs.voiceCheckbox.getValue());
        if (measurementController.isVoiceEnabled()) {
            toggleButton.setImageResource(IconIds.voiceOn);
        } else toggleButton.setImageResource(IconIds.voiceOff);
        Prefs.generalPrefs.voiceCheckbox.setValue(measurementController.isVoiceEnabled());
        // Grenzen
        switch (measurementController.getModeIndex()) {
            case 2:
                glView.setPositions(Prefs.ddPrefs.elastiMin.getValue(), Prefs.ddPrefs.elastiMax.getValue());
                break;
            case 3:
                glView.setPositions(-1, Prefs.ddPrefs.quarterDistance.getValue());
                break;
            case 4:
                glView.setPositions(Prefs.ddPrefs.verzMin.getValue(), -1);
                break;
            case 5:
                glView.setPositions(-1, Prefs.ddPrefs.chalMax.getValue());
                break;
            case 1:
                glView.setPositions(-1, Prefs.ddPrefs.beschlMax.getValue());
                break;
            default:
                glView.setPositions(-1, 10);
                break;
        }

        Prefs.clickPrefs.resetClicked();
    }

    /**
     * Needs an initialized connection; without one it shows a vehicle or device message, depending
     * on isLocked, and returns. Only the UPDATING state moves on to START_REQUESTED, so calls in
     * any other state do nothing.
     */
    public void startMetering() {
        Log.i("test", "TestDrive, startmetering status " + measurementController.getState());
        if (!AppBase.getCallbacks().isInitialized()) {
            if (AppBase.getCallbacks().isLocked()) {
                messageBox.showMessage(getString(StringIds.vehicleNotConnected));
            } else messageBox.showMessage(getString(StringIds.deviceNotConnected));
            return;
        }
        if (measurementController.getState() == TestDriveState.MeasureState.UPDATING)
            measurementController.setState(TestDriveState.MeasureState.START_REQUESTED);
    }

    /**
     * Simulates a start light sequence on the six challenge frames, with a random delay before the
     * run begins.
     */
    @Override
    public void startSimulation() {
        Random gen = new Random();
        // Schwankung plusminus 1.5 sek mit bisschen Gauss sein.
        float exp = 1000 * (float) (2.5 + gen.nextGaussian());
        if (exp > 4000) exp = 4000;
        else if (exp < 1000) exp = 1000;

        progressFrames[0].setVisibility(View.VISIBLE);

        final float limit = exp;
        // Runs for at most 20 s with a tick every 100 ms; ticks counts onTick calls rather than
        // measuring elapsed time.
        countDownTimer = new CountDownTimer(20000, 100) {
            int stage = 0;
            int ticks = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                ticks++;
                if (ticks == 30) measurementController.setCountdownStarted(true);
                // From tick 30 onwards, every tenth tick moves the lit frame one step (30, 40, 50,
                // 60, 70), so stage 5 is reached at tick 70, about 7 s in.
                if (stage < 5 && ticks % 10 == 0 && ticks >= 30) {
                    progressFrames[stage].setVisibility(View.INVISIBLE);
                    stage++;
                    Analytics.playClick();
                    progressFrames[stage].setVisibility(View.VISIBLE);
                    return;
                }
                if (stage != 5) return;
                // With limit 2500 the run starts at the first tick where ticks*100 - 8000 > 2500,
                // which is tick 106 (about 10.6 s); the largest limit, 4000, gives tick 121, still
                // inside 20 s.
                if ((ticks * 100L - 8000) > limit) {
                    // Moving to stage 6 makes every later tick return at the stage check, so the
                    // start happens only once.
                    stage++;
                    progressFrames[5].setVisibility(View.INVISIBLE);
                    progressFrames[0].setVisibility(View.VISIBLE);
                    measurementController.setStartTime(System.currentTimeMillis());
                    measurementController.setRunning(true);
                    Analytics.playClick();
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    @Override
    public void showStatus() {
        if (statusLayout.getVisibility() == View.GONE) {
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    public void instantContextMenu(View v) {
        openContextMenu(v);
    }

    @Override
    public void showResultButtons() {
        // A task that has not finished is cancelled and replaced, because an AsyncTask cannot be
        // executed twice. A task that already finished is kept and is not run again.
        if (backgroundTask != null && backgroundTask.getStatus() != AsyncTask.Status.FINISHED) {
            backgroundTask.cancel(true);
            backgroundTask = new LoadHistoryTask();
        }
        if (backgroundTask.getStatus() != AsyncTask.Status.RUNNING && backgroundTask.getStatus() != AsyncTask.Status.FINISHED) {
            backgroundTask.execute();
        }

        ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.resultTitle);

        toggleButton = findViewById(ViewIds.voiceButton);
        toggleButton.setVisibility(View.GONE);

        analysisButton = findViewById(ViewIds.analysisButton);
        analysisButton.setVisibility(View.VISIBLE);
        analysisButton.setText(StringIds.analysisLabel);
        analysisButton.setTextColor(Color.WHITE);
        // Each of the three result buttons opens its screen with SINGLE_TOP, closes this one and
        // suppresses the transition animation.
        analysisButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(measurementController.getContext(), DD_Analyse.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                // Called after startActivity and finish so that no animation plays for this
                // switch.
                overridePendingTransition(0, 0);
                Analytics.trackClick();
            }
        });

        graphButton.setVisibility(View.VISIBLE);
        graphButton.setText(StringIds.graphLabel);
        graphButton.setTextColor(Color.WHITE);
        graphButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(measurementController.getContext(), DD_GrafikProZeit.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                Analytics.trackClick();
            }
        });

        comparisonButton.setVisibility(View.VISIBLE);
        comparisonButton.setText(StringIds.comparisonLabel);
        comparisonButton.setTextColor(Color.WHITE);
        comparisonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(measurementController.getContext(), DD_Vergleich.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
                Analytics.trackClick();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registers for connection callbacks such as onStatusChanged; onDestroy removes the
        // registration.
        AppBase.getCallbacks().addListener(this);

        measurementController = TestDriveState.getInstance();
        measurementController.setViewMode(TestDriveState.ViewMode.Messung);

        // Only CHALLENGE uses its own layout and the progress frames; the other known types share
        // the measuring layout, and an unknown type gets an empty title.
        switch (measurementController.getTestType()) {
            case BESCHLEUNIGUNG:
                setContentView(LayoutIds.measurementLayout);
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.accelerationTitle);
                break;
            case VERZOEGERUNG:
                setContentView(LayoutIds.measurementLayout);
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.decelerationTitle);
                break;
            case ELASTIZITAET:
                setContentView(LayoutIds.measurementLayout);
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.elasticityTitle);
                break;
            case QUARTERMILE:
                setContentView(LayoutIds.measurementLayout);
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.quarterMileTitle);
                break;
            case CHALLENGE:
                setContentView(LayoutIds.challengeLayout);
                ((TextView) findViewById(ViewIds.titleText)).setText(StringIds.challengeTitle);
                // All six frames start invisible; startSimulation lights them one at a time.
                progressFrames = new FrameLayout[6];
                progressFrames[0] = findViewById(ViewIds.progressFrame0);
                progressFrames[0].setVisibility(View.INVISIBLE);
                progressFrames[1] = findViewById(ViewIds.progressFrame1);
                progressFrames[1].setVisibility(View.INVISIBLE);
                progressFrames[2] = findViewById(ViewIds.progressFrame2);
                progressFrames[2].setVisibility(View.INVISIBLE);
                progressFrames[3] = findViewById(ViewIds.progressFrame3);
                progressFrames[3].setVisibility(View.INVISIBLE);
                progressFrames[4] = findViewById(ViewIds.progressFrame4);
                progressFrames[4].setVisibility(View.INVISIBLE);
                progressFrames[5] = findViewById(ViewIds.progressFrame5);
                progressFrames[5].setVisibility(View.INVISIBLE);
                break;
            default:
                setContentView(LayoutIds.measurementLayout);
                ((TextView) findViewById(ViewIds.titleText)).setText("");
                break;
        }

        glView = findViewById(ViewIds.glView);
        glView.setParent(this);

        analysisButton = findViewById(ViewIds.analysisButton);
        ViewUtils.styleButton(analysisButton);
        analysisButton.setVisibility(View.GONE);

        toggleButton = findViewById(ViewIds.voiceButton);
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (measurementController.isVoiceEnabled()) {
                    toggleButton.setImageResource(IconIds.voiceOff);
                    measurementController.setVoiceEnabled(false);
                } else {
                    toggleButton.setImageResource(IconIds.voiceOn);
                    measurementController.setVoiceEnabled(true);
                }
                Prefs.generalPrefs.voiceCheckbox.setValue(measurementController.isVoiceEnabled());
                Analytics.trackClick();
            }
        });
        graphButton = findViewById(ViewIds.graphButton);
        ViewUtils.styleButton(graphButton);
        graphButton.setVisibility(View.GONE);
        comparisonButton = findViewById(ViewIds.comparisonButton);
        ViewUtils.styleButton(comparisonButton);
        comparisonButton.setVisibility(View.GONE);
        findViewById(ViewIds.extraButton).setVisibility(View.GONE);

        backgroundTask = new LoadHistoryTask();
        ((ImageButton) findViewById(ViewIds.menuButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
                Analytics.trackClick();
            }
        });
        ViewUtils.styleWhiteText(findViewById(ViewIds.titleText), 0.053f, false);

        ((ImageButton) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });

        // The info and status panels stay hidden until the controller calls showMessage or
        // showStatus.
        infoLayout = findViewById(ViewIds.infoLayout);
        infoLayout.setVisibility(View.GONE);
        ViewUtils.scaleTextSize(infoLayout.findViewById(ViewIds.infoText), 0.06f);

        statusLayout = findViewById(ViewIds.statusLayout);
        ViewUtils.scaleTextSize(statusLayout.findViewById(ViewIds.statusText), 0.175f);
        statusLayout.setVisibility(View.GONE);
    }

    /**
     * Unregisters from the connection callbacks and drops the references; setCurrentValue checks
     * the controller for null because of this.
     */
    @Override
    protected void onDestroy() {
        AppBase.getCallbacks().removeListener(this);
        backgroundTask = null;
        connectionHelper = null;
        measurementController = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // handled here: the default would close the screen on every press
            return handleBackPress();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dismisses queued popups and pauses GL rendering while the screen is not in front.
     */
    @Override
    protected void onPause() {
        messageBox.dismissAll();
        glView.onPause();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Each return to the screen starts the cancel-press counting from zero.
        cancelCount = 0;
        glView.setParent(this);
        // Makes this activity the controller's display again each time it comes to front, then
        // reloads settings that setCurrentValue or setSpeedValue may have changed.
        measurementController.setDisplay(this);
        glView.onResume();
        updateMeasuringView();
        super.onResume();
    }

    /**
     * Connects the shared controller to this screen and sets its flags for a live view: history,
     * compare, graph and analysis views are off, zoom and scroll are off, and the page index is 1.
     */
    @Override
    protected void onStart() {
        messageBox = new PopupQueue(this, findViewById(ViewIds.popupAnchor));
        measurementController.setDisplay(this);
        glView.setParent(this);
        measurementController.setView(findViewById(ViewIds.glView));
        measurementController.setIntListener(this);
        measurementController.setEnabledState(true);
        measurementController.setVoiceEnabled(Prefs.generalPrefs.voiceCheckbox.getValue());
        Prefs.generalPrefs.voiceCheckbox.setValue(measurementController.isVoiceEnabled());
        measurementController.setLiveView(true);
        measurementController.setHistoryView(false);
        measurementController.setCompareView(false);
        measurementController.setEnabled(false);
        measurementController.setGraphView(false);
        measurementController.setAnalysisView(false);
        measurementController.setZoomEnabled(false);
        measurementController.setScrollEnabled(false);
        measurementController.setPageIndex(1);
        connectionHelper = new ResourceHolder();
        super.onStart();
    }

    /**
     * Only a RUNNING history task is cancelled here; the timer is stopped and the ResourceHolder
     * created in onStart is released.
     */
    @Override
    protected void onStop() {
        if (backgroundTask != null && backgroundTask.getStatus() == AsyncTask.Status.RUNNING) {
            backgroundTask.cancel(true);
        }
        if (countDownTimer != null) countDownTimer.cancel();
        connectionHelper.release();
        super.onStop();
    }

    @Override
    public void hideProgressFrames() {
        // progressFrames is null outside the challenge layout, so the call does nothing there.
        if (progressFrames != null)
            for (FrameLayout progressFrame : progressFrames) progressFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the upper value for the mode: 1 writes beschlMax, 2 elastiMax, 3 quarterDistance and
     * 5 chalMax; mode 4 has none and is ignored. Returns early once onDestroy has cleared the
     * controller.
     */
    @Override
    public void setCurrentValue(int currentValue) {
        if (measurementController == null) return;
        switch (measurementController.getModeIndex()) {
            case 1:
                Prefs.ddPrefs.beschlMax.setValue(currentValue);
                break;
            case 2:
                Prefs.ddPrefs.elastiMax.setValue(currentValue);
                break;
            case 3:
                Prefs.ddPrefs.quarterDistance.setValue(currentValue);
                break;
            case 5:
                Prefs.ddPrefs.chalMax.setValue(currentValue);
                break;
        }
    }

    @Override
    public void restartMetering() {
        startMetering();
    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        glView.setTouchable(enabled);
    }

    /**
     * Because 0 marks "no message", the next showMessage call is redrawn and spoken even if it has
     * the same id as before.
     */
    @Override
    public void resetMessage() {
        currentMessageId = 0;
    }

    @Override
    public void hideInfo() {
        infoLayout.setVisibility(View.GONE);
    }

    @Override
    public void setStartEnabled(boolean enabled) {
        setTouchEnabled(enabled);
    }

    @Override
    public void setTopText(String text) {
        setStatusText(text);
    }

    @Override
    public void hideHint() {
        hideInfo();
    }

    @Override
    public void showReady() {
        // the run starts or stops: no hint applies
        hideInfo();
        resetMessage();
    }

    /**
     * Writes the text only while voice is enabled, resetting the Logger first and then writing to
     * it.
     */
    @Override
    public void speak(String text) {
        if (measurementController.isVoiceEnabled()) {
            Logger.reset();
            Logger.write(text);
        }
    }
}
