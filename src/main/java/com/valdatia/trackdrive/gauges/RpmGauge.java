/*
 * Draws an RPM bar whose range is 8000 when the session car isPetrol and 6000 otherwise, and
 * colours each sample's rpm against that range. update sets both scale and labels, so colorFor
 * relies on at least one draw having run with a car present.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.analysis.TrackSession;

public class RpmGauge extends Gauge {

	TrackSession data;
	private String bottomLabel,middleLabel,topLabel;
	private float scale;
	private String title;
	
	public RpmGauge(TrackSession data){
		bottomLabel = "-";
		middleLabel = "-";
		topLabel = "-";
		scale = 0f;
		this.data = data;
		title = AppBase.getAppContext().getString(StringRes.rpmTitle);
	}


	@Override
	public void update() {
		if (data.car == null) return;
		int rpmRange = (data.car.isPetrol())?8000:6000;

		// Labels are rebuilt only when the range changes. For example, 8000 gives "4000" and
		// "8000".
		if(rpmRange != scale){
			scale = rpmRange;
			bottomLabel = "0";
			middleLabel = Integer.toString(rpmRange/2);
			topLabel = Integer.toString(rpmRange);
		} 			
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawDefaultBar(canvas, title);
		this.update();

		canvas.drawText(topLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(middleLabel,textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(bottomLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
	}

	@Override
	public int colorFor(TrackSession session, int index) {
		// The mask reads the value as unsigned 16-bit. For example, 4000 with a scale of 8000
		// gives 0.5, which is yellow.
		int rpm = (session.rpms[index] & 0xFFFF );
		return super.colorForFraction(rpm/scale);
	}

}
