/*
 * Declares a time estimate, as a long, for a MeasurementTest at an int position.
 */
package com.valdatia.testdrive.control;

import com.valdatia.testdrive.MeasurementTest;

public interface ValueReader {
    public long estimateTime(MeasurementTest test, int position);
}
