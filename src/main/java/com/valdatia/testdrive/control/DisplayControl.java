/*
 * Declares the display callbacks a test screen provides: enabling start and touch, showing and
 * resetting messages, status, info, hints and result buttons, speaking text, setting status and
 * top text, and cancelling the timer. Each method returns void.
 */
package com.valdatia.testdrive.control;

/**
 * Listener for test state changes.
 */
public interface DisplayControl {
    public void setStartEnabled(boolean enabled);

    public void setTouchEnabled(boolean enabled);

    public void showMessage(int resId);

    public void resetMessage();

    public void showStatus();

    public void hideStatus();

    public void hideInfo();

    public void startSimulation();

    public void setStatusText(String text);

    public void speak(String text);

    public void hideProgressFrames();

    public void cancelTimer();

    public void initButtons();

    public void showResultButtons();

    public void setTopText(String text);

    public void hideHint();

    public void showReady();
}
