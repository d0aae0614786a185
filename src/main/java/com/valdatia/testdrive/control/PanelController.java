/*
 * Declares the accessors a test-drive panel offers between its view and the measuring logic:
 * context, view and DisplayControl, test type and index, running and measure state, start, end and
 * trigger packets, speed and distance targets, voice, debug and view flags, and the gauges.
 * Several values are declared under two names with the same types, such as getDisplay and
 * getDisplayControl, getMeasureState and getState, or setMaxSpeed and setMaxSpeedValue. Nothing
 * here fixes an order of calls; that is left to implementations.
 */
package com.valdatia.testdrive.control;

import android.content.Context;
import android.view.View;

import app.car.BtPacket;

import com.valdatia.testdrive.GaugeRenderer;
import com.valdatia.testdrive.TestDriveState;

/**
 * Test-drive panel controller interface.
 */
public interface PanelController {
    void setView(View view);

    void attach(Context context);

    void setDisplay(DisplayControl display);

    DisplayControl getDisplay();

    DisplayControl getDisplayControl();

    Context getContext();

    void setStartTime(long ts);

    void setGaugesVisible(boolean visible);

    TestDriveState.TestType getTestType();

    void setTestType(TestDriveState.TestType type);

    /**
     * The test index 1 to 5, also read as getModeIndex and getViewMode.
     */
    int getMode();

    int getModeIndex();

    int getViewMode();

    void setTestIndex(int index);

    boolean isRunning();

    void setRunning(boolean running);

    void setTargetDistance(int target);

    int getTargetDistance();

    void setViewMode(TestDriveState.ViewMode mode);

    void setEnabled(boolean enabled);

    void setStopped(boolean stopped);

    /**
     * Two getter and setter pairs share the MeasureState type: getMeasureState with
     * setMeasureState, and getState with setState.
     */
    TestDriveState.MeasureState getMeasureState();

    void setMeasureState(TestDriveState.MeasureState state);

    TestDriveState.MeasureState getState();

    void setState(TestDriveState.MeasureState state);

    /**
     * Start, end and trigger points are passed as whole BtPacket objects, the same type
     * LayerManager.addPacket takes.
     */
    void setStartPoint(BtPacket start);

    void setEndPoint(BtPacket end);

    void setTriggerPoint(BtPacket trigger);

    TestDriveState.ViewMode getNavigationTarget();

    void setChannelCount(int count);

    void setChannelLimit(int value);

    void setCounter(int value);

    boolean isEnabled();

    void setEnabledState(boolean state);

    void setMaxSpeed(int maxSpeed);

    void setMaxSpeedValue(int maxSpeed);

    int getMaxSpeed();

    /**
     * Left and right dial values: start and end speed, or for the quarter mile the distance.
     */
    void setLeftValue(int value);

    void setRightValue(int value);

    /**
     * Read-side counterparts of the dial values: getStartSpeed and getEndSpeed pair with the left
     * and right setters above, while getTargetSpeed stands apart from getTargetDistance and
     * getMaxSpeed.
     */
    int getStartSpeed();

    int getEndSpeed();

    int getTargetSpeed();

    boolean isVoiceEnabled();

    void setVoiceEnabled(boolean enabled);

    /**
     * One add method takes a GaugeRenderer; getGauge and getIndicator each return one.
     */
    void addGauge(GaugeRenderer gaugeRenderer);

    long getStartTime();

    GaugeRenderer getGauge();

    GaugeRenderer getIndicator();

    void setDebug(boolean b);

    void setDebugMode(boolean debugMode);

    void setAutoStart(boolean selection);

    void setCancelled(boolean b);

    void setHidden(boolean b);

    void setVisible(boolean b);

    void setRecordingEnabled(boolean b);

    /**
     * Unit codes of the result screens; nothing reads them back.
     */
    void setTopButton(int code);

    void setMiddleButton(int code);

    void setBottomButton(int code);

    void setLeftState(int code);

    void setRightState(int code);

    void setGraphState(int code);

    void setElevationUnitId(int code);

    void setSpeedUnitId(int code);

    void setDistanceUnitId(int code);

    /**
     * View switches of the measuring screen; nothing reads them back.
     */
    void setIntListener(IntListener listener);

    void setCountdownStarted(boolean started);

    void setLiveView(boolean on);

    void setHistoryView(boolean on);

    void setCompareView(boolean on);

    void setGraphView(boolean on);

    void setAnalysisView(boolean on);

    void setZoomEnabled(boolean enabled);

    void setScrollEnabled(boolean enabled);

    void setPageIndex(int index);
}
