/*
 * Shows speed-target progress on the indicator and HUD and reports the distance covered as the
 * result. It also inserts an interpolated start sample at the start speed ahead of the recorded
 * samples. The indicator uses fixed levels of -1 while pending and 14 when stopped.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import com.valdatia.commons.hud.HudManager;
import com.valdatia.commons.hud.Packet;
import com.valdatia.testdrive.control.ValueReader;

public class SpeedTargetMode extends MeasurementTest {

	public SpeedTargetMode(ValueReader start, ValueReader end,
						   TransitionCondition transitionCondition,
						   MeasurementSeries results) {
		super(start, end, transitionCondition, results);
		counterLimit = StringIds.speedTargetLimitMessage;
		counterMin = StringIds.speedTargetMinMessage;
		counterMax = StringIds.speedTargetMaxMessage;
	}

	/**
	 * Start 100, end 0 and speed 40 give 60/14.3 = 4 whole sevenths, so level 12 - 8 = 4; at the
	 * start speed the level is 12.
	 */
	@Override
	public void showProgress() {
		// Stufe aus dem Abstand zur Startgeschwindigkeit, in 7 Schritten
		state.getIndicator().setLevel(
				12 - (int) (Math.abs(latest.getSpeedKmh()
						- state.getStartSpeed()) / (Math.abs(state.getStartSpeed()
						- state.getEndSpeed()) / 7f)) * 2);
		// Progress is 1 at the start speed and 0 at the end speed.
		float progress = (1 - (Math.abs(latest.getSpeedKmh()
				- state.getStartSpeed()) / Math.abs(state.getStartSpeed() - state.getEndSpeed())));

		// an das HUD senden
		Packet.PacketBuilder pBuilder = new Packet.PacketBuilder(true);
		pBuilder.setProgress(progress);
		HudManager.getInstance().sendData(pBuilder.build());
	}

	@Override
	public void showResult(MeasurementSeries resultSeries) {
		// The result is the recorder's distance; the HUD gets it rounded, with progress full and
		// destination reached.
		final float finalMetric = (float) recorder.getDistance();
		final String progressMetric = AppBase.getPrefs().callbacks.formatDistance(finalMetric);

		// an das HUD senden
		Packet.PacketBuilder pBuilder = new Packet.PacketBuilder(true);
		pBuilder.setProgress(1);
		pBuilder.setDestinationReached();
		pBuilder.setDistance(Math.round(finalMetric));
		HudManager.getInstance().sendData(pBuilder.build());

		state.getDisplay().setStatusText(progressMetric);
		// Speaks the formatted distance followed by its unit abbreviation.
		state.getDisplay().speak(progressMetric + " " + AppBase.getPrefs().callbacks.getDistanceAbbrev(finalMetric));
	}
	
	@Override
	public void showPending() {
		state.getIndicator().setLevel(-1);
	}
	
	@Override
	public void showStartBlocked() {
		// Below start shows counterLimit and above start + 10 shows counterMax; speeds from start
		// to start + 10 show nothing.
		if(latest.getSpeedKmh() < state.getStartSpeed()){
			state.getDisplay().showMessage(counterLimit);
		}else if(latest.getSpeedKmh() > state.getStartSpeed()+10){
			state.getDisplay().showMessage(counterMax);
		}
	}
	
	@Override
	public void addFinalSample() {
		// A time outside (thirdPrevious, secondPrevious] falls back to thirdPrevious's time, while
		// rpm, maf and throttle come from secondPrevious; the sample goes to index 0 and becomes
		// the start point.
		final long timeEnd = startTimeEstimator.estimateTime(this, state.getStartSpeed());
		BtPacket finalSample = ResultFactory.create(
				(timeEnd <= thirdPrevious.getTimestamp() || timeEnd > secondPrevious.getTimestamp()) ?
						thirdPrevious.getTimestamp() : timeEnd,
				secondPrevious.getRpm(),
				state.getStartSpeed(),
				secondPrevious.getMaf(),
				-1000.0F,
				secondPrevious.getThrottle(),
				10);
		TestDriveState.getInstance().setStartPoint(finalSample);
		recorder.insert(finalSample, 0);
	}

	@Override
	public void showStopped() {
		state.getIndicator().setLevel(14);
	}
}
