/*
 * Coordinates a track screen: it owns a TrackSession, a start and an end TrackCursor, an
 * OverlayManager and ten ViewMode objects, and switches between the modes by number. Setup takes
 * two steps: loadSession or createSession sets the session and registers for map readiness, then
 * startIfReady builds the dialogs, cursors, overlay and modes once sessionReady and mapReady are
 * both true. Recording controls go to whichever mode is active, and each location update moves the
 * end cursor to the newest sample and redraws the draw layer. The current mode number is static,
 * so isCurrentMode can be asked without an instance.
 */
package com.valdatia.trackdrive;

import android.app.Activity;
import android.content.ContentValues;
import android.location.Location;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.tracking.location.TrackRecorder;
import com.valdatia.trackdrive.n.RecordingControls;
import com.valdatia.trackdrive.n.TrackPosition;
import com.valdatia.trackdrive.export.TrackStatsTask;
import com.valdatia.trackdrive.display.TripInfoPanel;
import com.valdatia.trackdrive.mapmode.ButtonPanel;
import com.valdatia.trackdrive.mapmode.DragState;
import com.valdatia.trackdrive.mapmode.MapBrowseMode;
import com.valdatia.trackdrive.mapmode.MessageState;
import com.valdatia.trackdrive.mapmode.MultiPanelState;
import com.valdatia.trackdrive.mapmode.OverlayState;
import com.valdatia.trackdrive.mapmode.PlayPauseMode;
import com.valdatia.trackdrive.mapmode.RecordingMode;
import com.valdatia.trackdrive.mapmode.SelectOnReleaseState;
import com.valdatia.trackdrive.mapmode.SimpleState;
import com.valdatia.trackdrive.mapmode.ViewMode;
import com.valdatia.trackdrive.mapmode.ZoomState;
import com.valdatia.trackdrive.overlay.OverlayManager;

import app.ui2.DialogUtils;


/**
 * Serves as the map click and ready listener, the recorder, session and cursor listener, and the
 * host that the modes and button panel call back into.
 */
public class MainController implements GoogleMap.OnMapClickListener, RecordingControls,
        TrackPosition, ViewMode.ModeHost,
        TrackRecorder.RecorderListener, TrackSession.SessionListener, OnMapReadyCallback,
        TrackCursor.CursorListener {


    /** Mode that was active before the last mode change */
    private int previousMode;
    /** Currently active mode */
    private static int currentMode;


    /**
     * All ten are created in startIfReady; onModeChange maps the numbers 0 to 9 onto them.
     */
    private ViewMode initMode, liveMode, startMode, analyseMode, replayMode, fingerMode,
            graphMode, statsMode, segmentMode, offsetMode;

    /**
     * Null until the first onModeChange; the recording controls and map clicks go to it.
     */
    private ViewMode activeMode;

    /**
     * Null until startIfReady, which is why stopAnalyzer and onPause check it.
     */
    private OverlayManager analyzer;

    private ButtonPanel modeManager;
    private TrackDriveV2 activity;
    private TDMapView mapView;

    private TD_draw_layer drawLayer;
    /**
     * Created in startIfReady, so openMenu and refresh need setup to have finished.
     */
    TrackDialogs dialogs;
    private TrackSession session;
    /**
     * endCursor serves getEndRange and setEndIndex, startCursor getStartRange, setStartIndex and
     * getCount.
     */
    TrackCursor endCursor, startCursor;


    /**
     * Reads the static field, so the answer reflects the last mode set by any controller.
     */
    public static boolean isCurrentMode(int mode) {
        return currentMode == mode;
    }


    /**
     * The session is not made here; loadSession or createSession must follow before startIfReady
     * can build anything.
     */
    public MainController(TrackDriveV2 activity, TD_draw_layer drawLayer, TDMapView mapView, VideoView videoView) {
        this.activity = activity;
        this.drawLayer = drawLayer;
        this.mapView = mapView;
        mapView.setClickListener(this);

        modeManager = new ButtonPanel(activity, activity);
        modeManager.setListener(this);
    }

    /**
     * The outgoing mode gets resume() before the new one is activated; on the first call
     * activeMode is null and that step is skipped.
     */
    private void setActiveMode(ViewMode v) {

        if (activeMode != null) activeMode.resume();
        activeMode = v;
        activeMode.activate();

        drawLayer.setActiveMode(activeMode);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapReady = true;
        startIfReady();
    }


    @Override
    public void onFirstFix() {
        onModeChange(1);
    }

    /**
     * started makes startIfReady build only once, even when the ready callbacks fire again.
     */
    boolean sessionReady = false;
    boolean mapReady = false;
    boolean started = false;

    /** Builds cursors, overlay and modes once both the session and the map are ready. */
    void startIfReady() {
        if (!started && sessionReady && mapReady) {
            started = true;

            // Cursors are made before the OverlayManager because it takes both; the end cursor
            // gets getF1 and true, the start cursor getF2 and false.
            dialogs = new TrackDialogs(session);
            endCursor = new TrackCursor(session, mapView.getF1(), mapView, true, this);
            startCursor = new TrackCursor(session, mapView.getF2(), mapView, false, this);
            mapView.setFpos(this);

            analyzer = new OverlayManager(activity, activity, mapView, endCursor, startCursor, session);

            analyseMode = new SelectOnReleaseState("Analyse", this);
            fingerMode = new DragState("Finger", this);
            segmentMode = new MapBrowseMode("Segment", this);
            graphMode = new ZoomState("Graph", this);
            statsMode = new RecordingMode("Stats", this);

            offsetMode = new SimpleState("Offset", this);
            replayMode = new MultiPanelState("Replay", this);

            initMode = new OverlayState("Init", this, activity);
            startMode = new PlayPauseMode("Start", this, activity);
            // Kept typed as MessageState so it can listen to the session overlay; onLocation casts
            // liveMode back to this type.
            MessageState live = new MessageState("Live", this);
            liveMode = live;

            session.overlay.setListener(live);

            // A new recording opens in mode 0 (initMode); a stored track first gets markers at its
            // first and last route point and opens in mode 3 (analyseMode).
            int mode = 0;
            if (session.stored) {
                mapView.updateMarkers(session.route.getFirstPoint(), session.route.getLastPoint());
                mode = 3;
            }
            onModeChange(mode);
        }
    }


    @Override
    public void startStatsTask() {
        // The stats task receives the end and start cursor indexes and the overlay's info layer,
        // cast to TripInfoPanel.
        new TrackStatsTask(activity, session, endCursor.getIndex(), startCursor.getIndex(),
                (TripInfoPanel) getRoute().getInfoLayer());
    }


    @Override
    public TrackSession getSettings() {
        return this.session;
    }


    /** The session of this screen; null until loadSession or createSession ran. */
    public TrackSession getScreen() {
        return session;
    }


    /**
     * True when the volume keys may change the volume: only on a stored track, where a video can
     * play. While recording they are held back.
     */
    public boolean isKeyConsumed() {
        return session != null && session.stored;
    }


    public void stopAnalyzer() {
        if (analyzer != null)
            analyzer.refreshReplay();
    }


    public void loadSession(ContentValues cv) {
        // Unlike createSession, this does not set sessionReady; onFinished does, so setup waits
        // for the loaded session as well as for the map.
        session = new TrackSession(activity, mapView, cv, this, this);
        mapView.addReadyCallback(this);
    }


    public void createSession(boolean hasVideo, boolean lockPortrait) {
        // A new session is ready at once, so only the map callback is still needed before setup
        // runs.
        session = new TrackSession(activity, this, mapView, hasVideo, lockPortrait);
        sessionReady = true;
        mapView.addReadyCallback(this);
    }


    public void onPause(final Activity activity) {
        if (analyzer != null)
            analyzer.pause();
    }


    @Override
    public void openMenu() {
        dialogs.showErrorDialog(activity);

    }


    @Override
    public void onBack() {
        // Keeps only one step of history. After use previousMode is cleared to -1; a second back in
        // a row then asks to leave the track.
        if (previousMode < 0) {
            refresh();
            return;
        }
        onModeChange(previousMode);
        // This must come after onModeChange, which stores the mode being left; for example, back
        // in mode 5 after mode 3 calls onModeChange(3), which sets previousMode to 5, and this
        // line then clears it to -1.
        previousMode = -1;

    }


    @Override
    public void onOptionSelected(int index) {
        activity.onOptionSelected(index);
    }


    @Override
    public void onCursorChanged(TrackCursor tc) {
        drawLayer.invalidate();
    }


    @Override
    public TrackCursor getStartRange() {
        return startCursor;
    }


    @Override
    public void onLocation(Location loc) {

        // The cast holds because startIfReady assigns a MessageState to liveMode.
        MessageState m = (MessageState) liveMode;
        m.overlay.updatePosition(loc);
        // the live chart and trip values follow the newest recorded sample
        setEndIndex(session.getSampleCount() - 1);
        drawLayer.invalidate();
    }


    @Override
    public LatLng getPosition() {
        // Null before startIfReady has built the cursors.
        if (endCursor != null)
            return endCursor.getPosition();
        return null;
    }


    @Override
    public void onFinished() {
        // Marks the loaded session ready and shows its markers, then tries setup in case the map
        // is already ready.
        sessionReady = true;
        session.overlay.showMarkers();

        startIfReady();
    }


    @Override
    public void stopRecording() {
        // The same button acts differently per mode because each recording control is handled by
        // the active mode.
        activeMode.stopRecording();
    }


    @Override
    public void startRecording() {
        activeMode.startRecording();
    }


    @Override
    public void resetTrack() {
        activeMode.resetTrack();
    }


    @Override
    public OverlayManager getRoute() {
        return analyzer;
    }


    @Override
    public int getIndex() {
        // Returns 0 until the cursors exist.
        return endCursor != null ? endCursor.getIndex() : 0;
    }


    @Override
    public TDMapView getMapView() {
        return mapView;
    }


    @Override
    public ButtonPanel getTextPanel() {
        return modeManager;
    }


    @Override
    public void onTimeout() {
        if (session != null) {
            // The toast and message appear only once onRecordingStarted has set saved.
            if (session.saved) {
                DialogUtils.showLargeToastRes(activity, StringRes.string_s1);
                session.showMessage(activity.getString(StringRes.string_f));
            }
        }
    }


    @Override
    public void onMapClick(LatLng position) {

        // A map tap deactivates the active mode; before any mode is set it does nothing.
        if (activeMode != null)
            activeMode.deactivate();
    }


    @Override
    public void onModeChange(int mode) {

        // previousMode is overwritten even for an unknown number, which leaves currentMode
        // unchanged; for example, onModeChange(12) in mode 3 makes previousMode 3, so back returns
        // to mode 3.
        previousMode = currentMode;

        switch (mode) {
            case 0:
                currentMode = 0;
                setActiveMode(initMode);
                break;
            case 1:
                currentMode = 1;
                setActiveMode(startMode);
                break;
            case 2:
                currentMode = 2;
                setActiveMode(liveMode);
                break;
            case 3:
                currentMode = 3;
                setActiveMode(analyseMode);
                break;

            case 4:
                currentMode = 4;
                setActiveMode(fingerMode);
                break;
            case 5:
                currentMode = 5;
                setActiveMode(segmentMode);
                break;
            case 6:
                currentMode = 6;
                setActiveMode(graphMode);
                break;
            case 7:
                currentMode = 7;
                setActiveMode(statsMode);
                break;

            case 8:
                currentMode = 8;
                setActiveMode(replayMode);
                break;
            case 9:
                currentMode = 9;
                setActiveMode(offsetMode);
                break;
            default:
                break;
        }
        // The redraw runs for every number, including the unhandled ones.
        drawLayer.invalidate();
    }


    @Override
    public void onRecordingStarted() {
        // Sets the flag that onTimeout checks; the video is reset only when the session has video
        // and a controller exists.
        session.saved = true;
        if (session.hasVideo) {
            if (session.videoController != null)
                session.videoController.reset();
        }
    }


    @Override
    public TrackCursor getEndRange() {
        return endCursor;
    }


    @Override
    public void setStartIndex(int i) {
        // Both index setters do nothing before the cursors exist.
        if (startCursor != null)
            startCursor.setIndex(i);
    }


    @Override
    public void setEndIndex(int i) {
        if (endCursor != null)
            endCursor.setIndex(i);
    }


    @Override
    public int getCount() {
        // Returns the start cursor's index, not a sample count, and 0 before the cursors exist.
        if (startCursor != null)
            return startCursor.getIndex();
        return 0;
    }


    @Override
    public void pauseRecording() {
        activeMode.pauseRecording();
    }


    @Override
    public void refresh() {
        // A stored track asks for confirmation; for a recording, 4 samples give the error dialog
        // and 5 give the delete dialog.
        if (session == null)
            return;
        if (session.stored)
            dialogs.showConfirmDialog(activity);
        else {
            // A recording session with fewer than 5 samples gets the error dialog instead of the
            // delete dialog. dialogs exists only after startIfReady.
            if (session.getSampleCount() < 5)
                dialogs.showErrorDialog(activity);
            else
                dialogs.showDeleteDialog(activity);
        }
    }


    @Override
    public void onMoving() {
        // Movement switches to mode 2, the live mode.
        onModeChange(2);
    }


    @Override
    public boolean isRecording() {
        return activeMode.isRecording();
    }


    @Override
    public void resumeRecording() {
        activeMode.resumeRecording();
    }


    @Override
    public void onStandstill() {
    }
}
