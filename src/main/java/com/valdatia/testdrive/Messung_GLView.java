/*
 * Hosts an OpenGL gauge with two dials, the second dial (left zone) and the needle (middle zone),
 * and lets the user set each by dragging vertically on its zone. A drag turns the dial live, and a
 * fast release first spins it on a timer. Every handled release ends in animateToPosition, which
 * snaps the dial to the nearest of 15 fixed angles and reports the chosen index to the parent
 * listener and the shared TestDriveState. The view mode read from that state decides which zones
 * respond. setParent must be called before touches or animations, since both call the listener.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.lifecycle.AppBase;
import app.ui2.Analytics;
import com.valdatia.testdrive.control.IntListener;
import com.valdatia.testdrive.control.PanelController;

import java.util.Timer;
import java.util.TimerTask;

public class Messung_GLView extends GLSurfaceView {

	/**
	 * baseWidth also marks the sizes as unmeasured: while it is -1, the next touch reads the gauge
	 * size and builds the zone bounds.
	 */
	private float baseWidth = -1, dragStart, baseScale, dragDeltaY, widthFactor = -1, touchStartY;
	private long touchStartTime;

	/**
	 * Index each dial last snapped to, -1 for unset; mode 2 uses them to keep the dials at least
	 * two marks apart.
	 */
	private int lastLeftIndex = -1;
	private int lastRightIndex = -1;

	// x-Koordinaten für die verschiedenen Bereiche des Screens
	final static private float[] zoneWidths = { 0.20f, 0.05f, 0.18f, 0.27f, 0.20f, 0.10f }; // Breite normiert
	/**
	 * The six widths add up to 1.0, so zoneX ends at 20%, 25%, 43%, 70%, 90% and 100% of the gauge
	 * width; these fractions put zoneY at 30% and 85% of its height.
	 */
	final static private float[] zoneFractions = { 0.3f, .55f, 0.1f }; // Teilung normiert
	private IntListener parent;

	final private float[] zoneX = new float[6];
	final private float[] zoneY = new float[2];

	private double angleFactor;
	private boolean touchable = true;

	// letzte Schrittposition beim Ziehen (linker / rechter Zeiger)
	private float lastStepY1;
	private float lastStepY2;

	final GaugeRenderer gauge;
	final PanelController settings;
	/**
	 * Dial angles in degrees for the 15 marks, 15 up to 351 in steps of 24; scaleDisplay holds the
	 * value shown at each mark.
	 */
	final int[] scaleValues;
	private int[] scaleDisplay;

	public Messung_GLView(Context context, AttributeSet as) {
		super(context, as);
		gauge = new GaugeRenderer();
		gauge.setContext(context);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			this.setEGLConfigChooser(8, 8, 8, 8, 0, 0); 
		}
		setRenderer(gauge);
		settings = TestDriveState.getInstance();
		settings.addGauge(gauge);
				
		scaleValues = new int[15];
			
		for (int i = 0; i < scaleValues.length; i++) {
			scaleValues[i] = (int) (15f + i * 24f);
		}

		scaleDisplay = new int[15];
			
		// Mode 3 labels the marks with distances, other modes with speeds; the imperial branches
		// divide each table entry by 3.28084 or 0.62137 and round. Filling index 14-i puts the
		// first table entry at the last mark.
		if (settings.getViewMode() == 3) {
			if(AppBase.getPrefs().distance.isMetric()){
				for (int i = 0; i < scaleDisplay.length; i++) {
					scaleDisplay[14-i] = ScaleLabels.distanceMarksM[i];}}
			else{
				for (int i = 0; i < scaleDisplay.length; i++) {
					scaleDisplay[14-i] = (int) Math.round((ScaleLabels.distanceMarksFt[i]/3.28084));}
			}
		} else {
			if (AppBase.getPrefs().speed.isMetric()) {
				for (int i = 0; i < scaleDisplay.length; i++) {
					scaleDisplay[14-i] = ScaleLabels.speedMarks[i];
				}
			} else {
				for (int i = 0; i < scaleDisplay.length; i++) {
					scaleDisplay[14-i] = (int) Math.round((ScaleLabels.timeMarks[i]/0.62137));
				}
			}
		}
		flingTimer = new Timer();
		stepTimer = new Timer();

	}

	/**
	 * Each Timer runs its tasks on its own background thread, so the gauge calls in those tasks
	 * happen off the UI thread.
	 */
	private final Timer flingTimer;
	private final Timer stepTimer;

	
	/**
	 * Side 1 is the second dial, any other side the needle. The search starts at 100 degrees, so
	 * if no mark is nearer, index 0 is kept with a distance of 100.
	 */
	public void animateToPosition(final int side) {
		double distDeg;
		int deg; //step per timer tick during animation
		int steps;
		
		//	read out current position and calculate the distance to the next step
		dragStart = (side == 1) ? gauge.getSecondAngle() : gauge.getNeedleAngle();
		int nearest = 0;
		distDeg = 100;
		for (int i = 0; i < scaleValues.length; i++) {
			if (Math.abs(dragStart - scaleValues[i]) < distDeg) {
				distDeg = Math.abs(dragStart - scaleValues[i]);
				nearest = i;
			}
		}
		//	in mode 2 keep the dial at least two steps away from the other dial
		if (settings.getViewMode() == 2){
			if (side == 1){
				if (nearest < lastRightIndex + 2) nearest = lastRightIndex + 2;
			} else {
				if (nearest > lastLeftIndex - 2) nearest = lastLeftIndex - 2;
			}
			distDeg = Math.abs(dragStart - scaleValues[nearest]);
			
			// Long ways move faster: a distance of 137 degrees gives 137/20 = 6 degrees per tick,
			// and anything under 20 degrees still moves 1; other modes always move 1 degree per
			// tick.
			if (scaleValues[nearest] < dragStart){
				int quickDrop = (int) (-(distDeg / 20));
				deg = (quickDrop > -1 ) ? -1 : quickDrop;
			} else {
				int quickDrop = (int) (distDeg / 20);
				deg = (quickDrop < 1 ) ? 1 : quickDrop;
			}				
		} else {				
			deg = (scaleValues[nearest] < dragStart) ? -1 : 1;			
		}
		
		steps = (int) distDeg; 
		
		// The value is stored at once and the timer only animates the dial there; in mode 4 the
		// needle's value is left unchanged.
		if (side == 1) {
			settings.setLeftValue(scaleDisplay[nearest]);
			parent.setSpeedValue(nearest);
			lastLeftIndex = nearest;
		} else if (settings.getViewMode() != 4)
		{
			settings.setRightValue(scaleDisplay[nearest]);
			parent.setCurrentValue(nearest);
			lastRightIndex = nearest;
		}
		
		//	final copies for the timer thread
		final int targetIndex = nearest;
		final int stepSize = deg;
		final int distance = steps; 
						
		// Every 20 ms the dial turns one step; once the steps passed exceed the distance, the dial
		// is set exactly onto the mark, which also removes the last step's overshoot. With a
		// distance of 10 and a step of 1 that happens on tick 11.
		stepTimer.scheduleAtFixedRate(new TimerTask() {
			
			int i = 0;

			@Override
			public void run() {
				i++;
			
				if (side == 1) {
					gauge.rotateSecond(stepSize);
				} else {
					gauge.rotateNeedle(stepSize);
				}
				int target = stepSize * i; 
				if (Math.abs(target) > distance) {
					if (side == 1) {
						gauge.setSecondAngle(scaleValues[targetIndex]);
						if (settings.getViewMode() != 4)
							gauge.setDisplayValue(targetIndex);
						else gauge.setSecondValue(targetIndex);
					} else if (settings.getViewMode() != 4) {
						gauge.setNeedleAngle(scaleValues[targetIndex]);
						// Within this branch the mode is never 4, so setSecondValue is the call
						// taken.
						if (settings.getViewMode() == 4) {
							gauge.setDisplayValue(targetIndex);
						} else {
							gauge.setSecondValue(targetIndex);
						}
					}  
					
					cancel();
				} 
			}
		}, 0, 20);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!touchable) return super.onTouchEvent(event);

		// Bereitshalten der Dimensionsdaten für Unterscheidung der verschiedenen Zonen
		if (baseWidth == -1) {
			// Degrees per pixel come from asin(1/radius): a radius of 200 gives about 0.29
			// degrees, so a 100 px drag turns a dial about 29 degrees. The radius must be at least
			// 1 or asin yields NaN.
			baseWidth = gauge.getHeight();
			widthFactor = gauge.getWidth();
			baseScale = gauge.getRadius();

			zoneX[0] = widthFactor * zoneWidths[0];
			zoneX[1] = zoneX[0] + widthFactor * zoneWidths[1];
			zoneX[2] = zoneX[1] + widthFactor * zoneWidths[2];
			zoneX[3] = zoneX[2] + widthFactor * zoneWidths[3];
			zoneX[4] = zoneX[3] + widthFactor * zoneWidths[4];
			zoneX[5] = zoneX[4] + widthFactor * zoneWidths[5];

			zoneY[0] = baseWidth * zoneFractions[0];
			zoneY[1] = zoneY[0] + baseWidth * zoneFractions[1];

			// Winkel pro Pixel aus dem Radius der Anzeige
			angleFactor = Math.toDegrees(Math.asin(1 / baseScale));
		}

		// Outside all zones touchZone stays 0, because every release resets it; only the central
		// box enables the gauge and restarts metering.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if ((settings.getViewMode() == 2) || (settings.getViewMode() == 4)) {
				if (event.getX() < zoneX[0]) {
					touchZone = 1;
					gauge.setLeftHighlight(true);
					gauge.setRightHighlight(false);
					gauge.setEnabled(false);
				}
			}

			if (settings.getViewMode() != 4) {
				if ((event.getX() > zoneX[1]) && (event.getX() < zoneX[2])) {
					touchZone = 2;
					gauge.setRightHighlight(true);
					gauge.setLeftHighlight(false);
					gauge.setEnabled(false);
				}
			}

			if ((event.getX() > zoneX[3]) && (event.getX() < zoneX[4])
					&& event.getY() > zoneY[0] && event.getY() < zoneY[1]) {
				touchZone = 3;
				gauge.setEnabled(true);
				gauge.setRightHighlight(false);
				gauge.setLeftHighlight(false);
				parent.restartMetering();
			}
			touchStartY = event.getY();
			touchStartTime = event.getEventTime();

			switch (touchZone) {
			case 1:
				dragStart = gauge.getSecondAngle();
				break;
			case 2:
				dragStart = gauge.getNeedleAngle();
				break;
			default:
				break;
			}
		}

		// Moving down raises the angle. A step marker of 0 means no step yet; after that an
		// analytics event fires each time the drag moves 77 px (second dial) or 80 px (needle)
		// past the last marker.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			dragDeltaY = event.getY() - touchStartY;
			switch (touchZone) {
			case 1:
				if (lastStepY1 == 0)
					lastStepY1 = dragDeltaY;
				if (dragDeltaY > lastStepY1 + 77) {
					lastStepY1 = dragDeltaY;
					if (settings.getViewMode() == 4 || settings.getViewMode() == 2) {
						Analytics.sendEvent();
					}
				} else if (dragDeltaY < lastStepY1 - 77) {
					lastStepY1 = dragDeltaY;
					if (settings.getViewMode() == 4 || settings.getViewMode() == 2) {
						Analytics.sendEvent();
					}
				}
				gauge.setSecondAngle((float) (dragStart + angleFactor * dragDeltaY));
				break;
			case 2:
				if (lastStepY2 == 0)
					lastStepY2 = dragDeltaY;
				if (dragDeltaY > lastStepY2 + 80) {
					lastStepY2 = dragDeltaY;
					if (settings.getViewMode() != 4) {
						Analytics.sendEvent();
					}
				} else if (dragDeltaY < lastStepY2 - 80) {
					lastStepY2 = dragDeltaY;
					if (settings.getViewMode() != 4) {
						Analytics.sendEvent();
					}
				}
				gauge.setNeedleAngle((float) (dragStart + angleFactor * dragDeltaY));
				break;
			default:
				break;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (touchZone) {
			case 1:
			case 2:
				if (settings.getViewMode() == 1
						|| settings.getViewMode() == 3
						|| settings.getViewMode() == 5) {
					if (touchZone == 2) {
						Analytics.sendEvent();
					}
				}

				if (settings.getViewMode() == 4) {
					if (touchZone == 1) {
						Analytics.sendEvent();
					}
				}

				if (settings.getViewMode() == 2) {
					Analytics.sendEvent();
				}
				break;
			}
			lastStepY1 = 0;

			// Speed is degrees per millisecond over the whole gesture; above 0.3 the dial spins on
			// before it snaps.
			double absSpeed = Math.abs((event.getY() - touchStartY) * angleFactor
					/ (event.getEventTime() - touchStartTime));
			final double speed = (event.getY() - touchStartY) * angleFactor	/ (event.getEventTime() - touchStartTime);
			final double duration = event.getEventTime() - touchStartTime;
			//makes it available for timer thread
			final int side = touchZone;

			if (absSpeed > 0.3) {
				// The spin ticks every 20 ms and lasts four times as long as the touch: a 100 ms
				// touch stops after tick 21, when 420 exceeds 400, and then snaps via
				// animateToPosition.
				flingTimer.scheduleAtFixedRate(new TimerTask() {
					private int i = 0;

					@Override
					public void run() {
						i++;
						
						if (side == 1) {
							gauge.rotateSecond((float) (20 * (speed - ((((i * (0.01)) % speed))))));
						} else if (side == 2) {
							gauge.rotateNeedle((float) (20 * (speed - ((((i * (0.01)) % speed))))));
						}
						if (i % 4 == 0) {
							switch (touchZone) {
							case 1:
							case 2:
								if (settings.getViewMode() == 1
										|| settings.getViewMode() == 3
										|| settings.getViewMode() == 5) {
									if (touchZone == 2) {
										Analytics.sendEvent();
									}
								}

								if (settings.getViewMode() == 4) {
									if (touchZone == 1) {
										Analytics.sendEvent();
									}
								}

								if (settings.getViewMode() == 2) {
									Analytics.sendEvent();
								}
								break;
							}
						}
						if (i * 20 > duration * 4) {
							cancel();
							animateToPosition(side);
						}
					}
				}, 0, 20);
			} else
				animateToPosition(side);

			// Reset so a later touch-down outside every zone does not reuse this side.
			touchZone = 0;
			gauge.setRightHighlight(false);
			gauge.setLeftHighlight(false);
			gauge.setEnabled(false);
		}

		return true;
	}

	/**
	 * 0 for no zone, 1 the second dial, 2 the needle, 3 the restart box.
	 */
	int touchZone;

	public void setParent(IntListener listener) {
		parent = listener;
	}

	/**
	 * An index of -1 parks the dial at -9 degrees with a value of 0 and display index 15, one past
	 * the last mark.
	 */
	public void setPositions(int leftIndex, int rightIndex) {
		if (leftIndex != -1) {
			gauge.setSecondAngle(scaleValues[leftIndex]);
			settings.setLeftValue(scaleDisplay[leftIndex]);
			gauge.setDisplayValue(leftIndex);
		} else {
			gauge.setSecondAngle(-9);
			settings.setLeftValue(0);
			gauge.setDisplayValue(15);
		}
		lastLeftIndex = leftIndex;
		if (rightIndex != -1) {
			gauge.setNeedleAngle(scaleValues[rightIndex]);
			settings.setRightValue(scaleDisplay[rightIndex]);
			gauge.setSecondValue(rightIndex);
		} else {
			gauge.setNeedleAngle(-9);
			settings.setRightValue(0);
			gauge.setSecondValue(15);
		}
		lastRightIndex = rightIndex;
		
		if (settings.getViewMode() == 4){ //in mode 4 the left value is shown as second value
			gauge.setSecondValue(leftIndex);
			gauge.setDisplayValue(15);
		}
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}
}
