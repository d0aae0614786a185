package com.valdatia.basic.wheel;

/**
 * Told when the current item of a WheelView changes.
 */
public interface WheelChangedListener
{
    /**
     * @param wheel the wheel whose item changed
     * @param oldValue index of the item before
     * @param newValue index of the item now
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
