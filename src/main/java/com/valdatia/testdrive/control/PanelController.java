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
    /**
     * A channel limit alongside setChannelCount and getChannelCount, which set and read the
     * current count.
     */
    int getMaxChannels();

    void attachView(View view);

    void setContext(Context context);

    /**
     * getDisplay returns the DisplayControl passed here.
     */
    void setDisplay(DisplayControl display);

    DisplayControl getDisplay();

    Context getContext();

    /**
     * getStartTime returns the timestamp passed here.
     */
    void setStartTime(long ts);

    void setChartEnabled(boolean enabled);

    void setChartVisible(boolean visible);

    TestDriveState.TestType getTestType();

    void setTestType(TestDriveState.TestType type);

    int getIndex();

    void setIndex(int index);

    boolean isRunning();

    void setRunning(boolean running);

    void setLocked(boolean locked);

    void setAllowed(boolean allowed);

    void setDualMode(boolean dual);

    void setTargetDistance(int target);

    void setViewMode(TestDriveState.ViewMode mode);

    void setEnabled(boolean enabled);

    void setTriggered(boolean triggered);

    void setPaused(boolean paused);

    void setStopped(boolean stopped);

    TestDriveState.MeasureState getMeasureState();

    void setMeasureState(TestDriveState.MeasureState state);

    void setStartPoint(int start);

    void setEndPoint(int end);

    TestDriveState.ViewMode getViewMode();

    void setChannelCount(int count);

    int getChannelCount();

    void setModeSingle(boolean single);

    void setModeDual(boolean dual);

    /**
     * Takes an int resource id rather than message text.
     */
    void setLastError(int resId);

    boolean isEnabled();

    void setMaxSpeed(int maxSpeed);

    /**
     * addGauge stores a GaugeRenderer, and getGauge returns a single one.
     */
    void addGauge(GaugeRenderer gaugeRenderer);

    void addPacket(BtPacket p);

    long getStartTime();

    GaugeRenderer getGauge();
}
