/*
 * Process-wide singleton that holds the test-drive session. It stores the test type, measure
 * state, speed and distance targets, view switches, the attached Android context, display and
 * gauge, and a fixed array of measurement results indexed by slot. getInstance creates it lazily.
 * release drops the references and the instance, so the next getInstance builds a fresh one with
 * defaults. Several interface setters have empty bodies, so only values backed by a field here can
 * be read back. RunRules reads maxSpeed and targetDistance from here.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.view.View;

import app.car.BtPacket;
import app.car.logging.Logger;
import com.valdatia.testdrive.control.DisplayControl;
import com.valdatia.testdrive.control.IntListener;
import com.valdatia.testdrive.control.LayerManager;
import com.valdatia.testdrive.control.PanelController;

import java.util.ArrayList;

public class TestDriveState implements LayerManager, PanelController {

  private MeasureState measureState;
  private GaugeRenderer chartView;
  private DisplayControl listener;
  private Context context;
  private BtPacket triggerPoint;
  private BtPacket startPoint, endPoint;
  private MeasurementResult[] results;

  private static TestDriveState instance;

  /**
   * Created on first call; obtain() returns the same instance.
   */
  public static TestDriveState getInstance() {
    if (instance == null) {
      instance = new TestDriveState();
    }
    return instance;
  }

  public static TestDriveState obtain() {
    return getInstance();
  }

  /**
   * Returns true only if an instance existed. Fields not cleared here, such as testType and the
   * targets, go away with the instance because the next getInstance constructs a new one.
   */
  public static boolean release() {
    if (instance != null) {

      instance.context = null;
      instance.startPoint = null;
      instance.endPoint = null;
      instance.triggerPoint = null;
      instance.results = null;
      instance.listener = null;
      instance.context = null;

      instance = null;
      return true;
    }
    return false;
  }

  private TestType testType;
  private ViewMode viewMode;
  private boolean enabled = true;
  private long startTime = -1;
  private int maxSpeed;
  private int targetDistance;
  private int index;

  /**
   * Length of the results array: 7 slots, indexes 0 to 6. setChannelCount does not change it.
   */
  private static int channelCount = 7;

  boolean running = false;

  public enum ViewMode {
    Archiv, Messung
  }

  public enum TestType {
    BESCHLEUNIGUNG, ELASTIZITAET, QUARTERMILE, VERZOEGERUNG, CHALLENGE, SLALOM, DYNOMETER
  }

  public enum MeasureState {
    NOT_CONNECTED, UPDATING, START_REQUESTED, START_PENDING, START_ENABLED, MEASURING_STARTED, MEASURING, MEASURING_END, CALCULATING, FINISHED, CANCEL
  }

  private TestDriveState() {
    super();
    results = new MeasurementResult[channelCount];

  }

  public static int lastError = 0;
  /**
   * Slot numbers into results: MAIN_LAYER 0, best run 1, and recent runs 2 through 6, which all
   * fit the 7 slots.
   */
  public static int bestRunSlot = 1;
  public static int firstRecentSlot = 2;
  public static int lastRecentSlot = 6;
  /**
   * Slot of the current run, the same slot as lastError.
   */
  public static final int MAIN_LAYER = 0;
  /**
   * Static, so it is shared across instances and release() does not empty it.
   */
  public static ArrayList<BtPacket> allPoints = new ArrayList<BtPacket>();

  @Override
  public TestType getTestType() {
    // Before any setTestType, or after setting null, this reads as BESCHLEUNIGUNG.
    return testType == null ? TestType.BESCHLEUNIGUNG : testType;
  }

  @Override
  public void setTestIndex(int index) {
    this.index = index;
  }

  @Override
  public void setChannelCount(int count) {

  }

  @Override
  public int getMode() {
    // getMode, getModeIndex and getViewMode all return the value from setTestIndex.
    return index;
  }

  @Override
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  public void setGaugesVisible(boolean visible) {
  }

  @Override
  public void setTestType(TestType testType) {
    this.testType = testType;
  }

  @Override
  public void setStartPoint(BtPacket startPoint) {

  }

  @Override
  public void setMaxSpeedValue(int maxSpeed) {

  }

  @Override
  public void setEnabledState(boolean state) {
    this.enabled = state;
    // Disabling also stops the Logger; enabling does not start it again.
    if (!state) {
      Logger.stop();
    }
  }

  @Override
  public void setEndPoint(BtPacket endPoint) {

  }

  @Override
  public void setView(View view) {

  }

  @Override
  public int getTargetDistance() {
    return targetDistance;
  }

  @Override
  public GaugeRenderer getGauge() {
    return chartView;
  }

  @Override
  public void attach(Context context) {
    this.context = context;
  }

  @Override
  public void setDisplay(DisplayControl listener) {
    this.listener = listener;
  }

  @Override
  public void addGauge(GaugeRenderer chartView) {
    this.chartView = chartView;
  }

  @Override
  public DisplayControl getDisplayControl() {
    return listener;
  }

  @Override
  public void setTargetDistance(int targetDistance) {
    this.targetDistance = targetDistance;
  }

  @Override
  public Context getContext() {
    return context;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setDebug(boolean b) {

  }

  @Override
  public void setMeasureState(MeasureState measureState) {
    this.measureState = measureState;
  }

  @Override
  public void setCounter(int value) {

  }

  @Override
  public MeasureState getMeasureState() {

    return measureState;
  }

  @Override
  public void setAutoStart(boolean selection) {

  }

  @Override
  public void setCancelled(boolean b) {

  }

  @Override
  public int getMaxSpeed() {

    return maxSpeed;
  }

  @Override
  public long getStartTime() {

    return startTime;
  }

  @Override
  public void setChannelLimit(int value) {

  }

  @Override
  public void setHidden(boolean b) {
  }

  @Override
  public void setVisible(boolean b) {
  }

  @Override
  public void setViewMode(ViewMode viewMode) {
    this.viewMode = viewMode;
  }

  @Override
  public void setRunning(boolean b) {
    running = b;

  }

  @Override
  public void setStopped(boolean b) {

  }

  @Override
  public void setEnabled(boolean b) {

  }

  @Override
  public MeasurementResult getResult(int index) {
    // An index outside 0 to 6 falls back to slot 0. For example, getResult(9) returns results[0],
    // which may still be null.
    if (index >= 0 && (index < results.length)) {
      return results[index];
    }
    return results[0];
  }

  @Override
  public void setMaxSpeed(int value) {
    this.maxSpeed = value;
  }

  @Override
  public void setTriggerPoint(BtPacket triggerPoint) {

  }

  @Override
  public synchronized boolean addResult(MeasurementResult runData, int index) {
    // An index outside 0 to 6 stores nothing and returns false.
    if (index >= 0 && (index < results.length)) {
      results[index] = runData;
      return true;
    }
    return false;
  }

  @Override
  public ViewMode getNavigationTarget() {

    return viewMode;
  }

  @Override
  public void setRecordingEnabled(boolean b) {

  }

  @Override
  public void setDebugMode(boolean debugMode) {

  }

  private int leftValue;
  private int rightValue;
  private boolean voiceEnabled;

  @Override
  public int getModeIndex() {
    return getMode();
  }

  /**
   * The test index, as getMode; the screen mode is getNavigationTarget.
   */
  @Override
  public int getViewMode() {
    return getMode();
  }

  @Override
  public MeasureState getState() {
    return getMeasureState();
  }

  @Override
  public void setState(MeasureState state) {
    setMeasureState(state);
  }

  @Override
  public DisplayControl getDisplay() {
    return getDisplayControl();
  }

  @Override
  public GaugeRenderer getIndicator() {
    return getGauge();
  }

  @Override
  public MeasurementResult getLayer(int index) {
    return getResult(index);
  }

  @Override
  public void addPacket(BtPacket p) {

  }

  @Override
  public void setLeftValue(int value) {
    this.leftValue = value;
  }

  @Override
  public void setRightValue(int value) {
    this.rightValue = value;
  }

  /**
   * Start and end speeds come from setLeftValue and setRightValue, and getTargetSpeed returns the
   * end speed.
   */
  @Override
  public int getStartSpeed() {
    return leftValue;
  }

  @Override
  public int getEndSpeed() {
    return rightValue;
  }

  @Override
  public int getTargetSpeed() {
    return getEndSpeed();
  }

  @Override
  public boolean isVoiceEnabled() {
    return voiceEnabled;
  }

  @Override
  public void setVoiceEnabled(boolean enabled) {
    this.voiceEnabled = enabled;
  }

  // Unit codes written by the result screens (fuel/elevation, speed, distance).
  private int topCode, middleCode, bottomCode;

  /**
   * Three setter families share these three fields. setTopButton, setLeftState and
   * setElevationUnitId all write topCode, the middle and bottom setters pair up the same way, and
   * the last call of any family wins.
   */
  @Override
  public void setTopButton(int code) {
    topCode = code;
  }

  @Override
  public void setMiddleButton(int code) {
    middleCode = code;
  }

  @Override
  public void setBottomButton(int code) {
    bottomCode = code;
  }

  @Override
  public void setLeftState(int code) {
    topCode = code;
  }

  @Override
  public void setRightState(int code) {
    middleCode = code;
  }

  @Override
  public void setGraphState(int code) {
    bottomCode = code;
  }

  @Override
  public void setElevationUnitId(int code) {
    topCode = code;
  }

  @Override
  public void setSpeedUnitId(int code) {
    middleCode = code;
  }

  @Override
  public void setDistanceUnitId(int code) {
    bottomCode = code;
  }

  // View switches written by the measuring screen.
  private IntListener intListener;
  /**
   * These switches are only stored; no getter here reads them back.
   */
  private boolean countdownStarted;
  private boolean liveView, historyView, compareView, graphView, analysisView;
  private boolean zoomEnabled, scrollEnabled;
  private int pageIndex;

  @Override
  public void setIntListener(IntListener listener) {
    this.intListener = listener;
  }

  @Override
  public void setCountdownStarted(boolean started) {
    this.countdownStarted = started;
  }

  @Override
  public void setLiveView(boolean on) {
    this.liveView = on;
  }

  @Override
  public void setHistoryView(boolean on) {
    this.historyView = on;
  }

  @Override
  public void setCompareView(boolean on) {
    this.compareView = on;
  }

  @Override
  public void setGraphView(boolean on) {
    this.graphView = on;
  }

  @Override
  public void setAnalysisView(boolean on) {
    this.analysisView = on;
  }

  @Override
  public void setZoomEnabled(boolean enabled) {
    this.zoomEnabled = enabled;
  }

  @Override
  public void setScrollEnabled(boolean enabled) {
    this.scrollEnabled = enabled;
  }

  @Override
  public void setPageIndex(int index) {
    this.pageIndex = index;
  }

}
