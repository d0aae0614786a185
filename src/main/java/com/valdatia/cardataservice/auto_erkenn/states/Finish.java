/*
 * Final state: start and stop do nothing, drawing is only the inherited black background, and
 * check always reports completion.
 */
package com.valdatia.cardataservice.auto_erkenn.states;

import android.graphics.Canvas;

public class Finish extends AbstractState {

	protected Finish() {
		super(null, 0, 0);
	}

	@Override
	public final void stop() {
	}

	@Override
	public final void start() {
	}

	@Override
	public final int check(float rpm, float kmh) {
		return 1;
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
	}

}
