/*
 * Uses the speed-target messages and interpolates both ends of the run. The end sample gets the
 * end speed at an estimated time. The start sample, built from thirdPrevious at the start speed,
 * is placed before all recorded samples. Which start and waiting messages appear depends on where
 * the latest speed sits.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;
import com.valdatia.testdrive.control.ValueReader;

public class ReturnMode extends MeasurementTest {


	public ReturnMode(ValueReader start,
					  ValueReader end,
					  TransitionCondition transitionCondition,
					  MeasurementSeries results) {
		super(start, end, transitionCondition, results);
		counterLimit = StringIds.speedTargetLimitMessage;
		counterMin = StringIds.speedTargetMinMessage;
		counterMax = StringIds.speedTargetMaxMessage;

	}
	@Override
	public void showStartBlocked(){
		// Below the start speed shows counterLimit; at or above it, counterMax.
		if(latest.getSpeedKmh() < state.getStartSpeed()){
			state.getDisplay().showMessage(counterLimit);
		}else{
			state.getDisplay().showMessage(counterMax);
		}
	}
	
	@Override
	public void showWaiting() {
		// Only a falling speed shows counterMin; otherwise nothing is shown.
		if (latest.getSpeedKmh() < previous.getSpeedKmh()) {
			state.getDisplay().showMessage(counterMin);
		}
	}
	
	/**
	 * An estimate outside (secondPrevious, previous] is replaced by the midpoint back
	 * from previous: 2000 and 1800 give 1900. The sample speed is set to the end speed.
	 */
	@Override
	public void addInterpolatedSample() {
		ResultFactory.createEmpty(9);
		final long time = endTimeEstimator.estimateTime(this, state.getEndSpeed());
		final long timeUsed = (time <= secondPrevious.getTimestamp() || time > previous.getTimestamp()) ?
				previous.getTimestamp() -
				Math.round((previous.getTimestamp() - secondPrevious.getTimestamp()) * 0.5) :
					time;
		final BtPacket timePacket = ResultFactory.create(timeUsed,
				previous.getRpm(),
				state.getEndSpeed(),
				previous.getMaf(),
				-1000.0F,
				previous.getThrottle(),
				14);
		recorder.add(timePacket);
		state.setEndPoint(timePacket);
	}
	
	@Override
	public void addFinalSample() {
		// Estimates of the start-speed time outside (thirdPrevious, secondPrevious] fall back to
		// thirdPrevious's time: bounds 1000 and 1200 turn 1300 into 1000.
		final long timeData = startTimeEstimator.estimateTime(this, state.getStartSpeed());
		final long timeEnd = (timeData <= thirdPrevious.getTimestamp() || timeData > secondPrevious.getTimestamp() ) ?
				thirdPrevious.getTimestamp() : timeData;
		final BtPacket finalSample = ResultFactory.create(
				timeEnd,
				thirdPrevious.getRpm(),
				state.getStartSpeed(),
				thirdPrevious.getMaf(),
				-1000.0F,
				thirdPrevious.getThrottle(),
				13);
		TestDriveState.getInstance().setStartPoint(finalSample);
		// Index 0 puts the start sample ahead of every recorded sample.
		recorder.insert(finalSample, 0);
	}

}
