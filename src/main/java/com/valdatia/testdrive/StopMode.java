/*
 * Starts when the judge reports approaching: running and recording are switched off and the
 * display starts its simulation. On a later rising sample the test shows ready if the running flag
 * is set again. Otherwise it shows counterMax in the display and in a dialog, and then cancels.
 */
package com.valdatia.testdrive;

import app.ui2.DialogUtils;
import com.valdatia.testdrive.control.ValueReader;

public class StopMode extends MeasurementTest {

	public StopMode(ValueReader start, ValueReader end, TransitionCondition transitionCondition, MeasurementSeries results) {
		super(start, end, transitionCondition, results);
		counterLimit = StringIds.accelerationLimitMessage;
		counterMin = StringIds.accelerationMinMessage;
		counterMax = StringIds.stopMaxMessage;
	}

	@Override
	public boolean isStartPossible(){
		if (judge.isApproaching(latest, previous)) {
			state.setRunning(false);
			state.setRecordingEnabled(false);
			state.getDisplay().startSimulation();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isStartReady(){
		if (judge.isRising(latest, previous)) {
			// isStartPossible cleared this flag, so ready appears only if it has been set again
			// since.
			if (state.isRunning()) {
				state.getDisplay().showReady();
				return true;
			} else {
				state.getDisplay().showMessage(counterMax);
				DialogUtils.showMessage(state.getContext(), state.getContext().getString(counterMax));
				state.getDisplay().hideProgressFrames();
				state.setState(TestDriveState.MeasureState.CANCEL);
				return false;
			}
		}
		return false;
	}
	
	@Override
	public void showWaiting(){
		// nix
	}
}
