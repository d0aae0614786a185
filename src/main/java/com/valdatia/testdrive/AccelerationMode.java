/*
 * A measurement test that keeps every MeasurementTest behaviour and only sets counterLimit and
 * counterMin to the acceleration message ids.
 */
package com.valdatia.testdrive;

import com.valdatia.testdrive.control.ValueReader;

public class AccelerationMode extends MeasurementTest {

	public AccelerationMode(ValueReader start, ValueReader end, TransitionCondition transitionCondition, MeasurementSeries results) {
		super(start, end, transitionCondition, results);
		counterLimit = StringIds.accelerationLimitMessage;
		counterMin = StringIds.accelerationMinMessage;
	}

}
