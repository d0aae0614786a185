/*
 * Runs a measurement by distance travelled rather than speed. The recorder's distance becomes the
 * metric before each base running check, and progress is measured against the state's start and
 * end values. Progress goes to the indicator and the HUD, the end sample is interpolated at
 * previous's speed, and the status line shows distance.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import com.valdatia.commons.hud.HudManager;
import com.valdatia.commons.hud.Packet;
import com.valdatia.testdrive.control.ValueReader;

public class ProgressMode extends MeasurementTest {

	public ProgressMode(ValueReader start, ValueReader end, TransitionCondition transitionCondition, MeasurementSeries results) {
		super(start, end, transitionCondition, results);
		counterLimit = StringIds.accelerationLimitMessage;
		counterMin = StringIds.accelerationMinMessage;
	}

	/**
	 * Refreshes metric first so the base check sees the current distance.
	 */
	@Override
	public boolean isMeasurementRunning(){
		metric = recorder.getDistance();
		return super.isMeasurementRunning();
	}
	
	/**
	 * The level rises by 2 per whole seventh of the span: start 0, end 700 and distance 300 give
	 * 300/100 = 3, so level 6.
	 */
	@Override
	public void showProgress() {
		state.getIndicator().setLevel(
				(int) (Math.abs(recorder.getDistance() - state.getStartSpeed()) / (Math.abs(state.getStartSpeed() - state.getEndSpeed()) / 7f)) * 2);
		float progress = (float) ((Math.abs(recorder.getDistance()
				- state.getStartSpeed())) / ((Math.abs(state.getStartSpeed() - state.getEndSpeed()))));

		// an das HUD senden
		Packet.PacketBuilder pBuilder = new Packet.PacketBuilder(true);
		pBuilder.setProgress(progress);
		HudManager.getInstance().sendData(pBuilder.build());
	}
	
	/**
	 * An estimate outside (secondPrevious, previous] falls back to previous's time. The sample keeps previous's
	 * speed, not the end speed.
	 */
	@Override
	public void addInterpolatedSample() {
		ResultFactory.createEmpty(9);
		// The end speed is the target passed to the estimator.
		final long time = endTimeEstimator.estimateTime(this, state.getEndSpeed());
		final BtPacket timePacket = ResultFactory.create(((time <= secondPrevious
				.getTimestamp()) || (time > previous.getTimestamp())) ? previous
				.getTimestamp() : time,
				previous.getRpm(),
				previous.getSpeedKmh(),
				previous.getMaf(),
				-1000.0F,
				previous.getThrottle(),
				10);
		recorder.add(timePacket);
		state.setEndPoint(timePacket);
	}
	
	/**
	 * Shows distance, not speed, formatted by the preference callbacks.
	 */
	@Override
	public void showSpeed() {
		state.getDisplay().setStatusText(
				AppBase.getPrefs().callbacks.formatDistance((float) recorder.getDistance()));
	}
}
