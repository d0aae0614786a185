package com.valdatia.testdrive.control;

/**
 * Listener for test state changes.
 */
public interface DisplayControl {
    public void setStartEnabled(boolean enabled);

    /**
     * The name implies 0 to 100, but the interface enforces no range.
     */
    public void setProgress(int percent);

    public void showWaiting();

    public void showPending();

    public void showProgress();

    public void showResult();

    public void reset();

    public void setStatusText(String text);

    public void setUnitText(String text);

    public void showSpeed();

    public void showStopped();

    public void showStartBlocked();

    public void release();
}
