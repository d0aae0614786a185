/*
 * Draws four labels across the top of a graph, one each for the KMH, ACC, STRECKE and RPM series,
 * and toggles a label when its horizontal band is tapped. A toggle flips the label between its
 * colored and grayed look, shows or hides the matching GraphView series, and stores the new state
 * in the preferences. It also updates visibleCount, which turns the graph's Y labels off while
 * more than two series are visible. setGraph must be called before any toggle, and refreshLabels
 * brings the labels in line with the stored preferences.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.prefs.Prefs;
import app.lifecycle.AppBase;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import com.valdatia.testdrive.control.PanelController;
import com.valdatia.drivedeck.home.R;

/**
 * class to display labels on top of the graph and toggles their drawing on button press
 */
public class TopButtonView extends View {

	/**
	 * labels can be toggled and show or hide the graph series they stand for
	 */
	public class Label {

		/**
		 * visible hides the whole label; enabled only grays it out and tracks whether its series
		 * is shown.
		 */
		private boolean visible = true;
		boolean toggleable;
		private boolean enabled = true;
		private String value;
		private GraphView.SeriesType type;
		/**
		 * Both start at 0, and draw treats equal values as not yet placed.
		 */
		private float zoneX, zoneY;

		Label(GraphView.SeriesType type, boolean toggleable) {
			this.toggleable = toggleable;
			this.type = type;
			visible = true;
			value = "--";
		}

		/**
		 * Returns the unit text for the label's type, not its value; an unknown type gets "-".
		 */
		private String formatValue() {
			String s;
			switch (type) {
			case KMH:{s = AppBase.getPrefs().speed.getUnit(); break;}
			case ACC:{s = AppBase.getPrefs().elevationUnits.getUnit(); break;}
			case STRECKE:{s = AppBase.getPrefs().distance.getDistanceAbbrev(0); break;}		
			case RPM:{s = AppBase.getPrefs().rpmUnit.getUnit(); break;}
			default: s = "-"; break;
			}
			return s;
		}

		/**
		 * Left edge in pixels; an unknown type is placed at -width, off the left of the view.
		 */
		private float zoneStart() {
			float zone = -width;
			switch (type) {
			case KMH:{zone = width * kmhZoneStart; break;}
			case ACC:{zone = width * accZoneStart; break;}
			case STRECKE:{zone = width * streckeZoneStart; break;}
			case RPM:{zone = width * rpmZoneStart; break;}
			default: break;
			}
			return zone;
		}

		public void draw(Canvas canvas) {
			if (!visible) return;
			// Placed on the first draw: in a 1000 px wide view the ACC box starts at x = 280 and
			// spans 170 px.
			if (zoneX == zoneY) {
				zoneX = zoneStart();
				zoneY = height * 0.1f;
			}

			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setShadowLayer(height * 0.035f, 0, 0, 0xff454545);
			canvas.drawRect(zoneX, zoneY, zoneX + width * 0.17f, zoneY + height
					* 0.8f, paint);
			paint.setShadowLayer(0, 0, 0, 0xff000000);
			paint.setColor(type.color);
			if (!enabled) paint.setColor(Color.GRAY);

			canvas.drawRect(zoneX + width * 0.01f, zoneY + height * 0.07f,
					zoneX + width * 0.02f, zoneY + height * 0.73f, paint);
			paint.setColor(0xffC9C9C9);
			if (!enabled) paint.setColor(0xff696969);

			// The unit text size is 9*textScale-1 and the value size 15*textScale, so with
			// textScale 2 they are 17 and 30.
			paint.setTextSize((float) (textScale * 9 - 1f)); 
			paint.setTextAlign(Paint.Align.CENTER);
			String textSun = formatValue();

			canvas.drawText(textSun, zoneX + width * 0.09f, zoneY + height
					* 0.26f, paint);

			paint.setColor(Color.WHITE);

			if (!enabled) paint.setColor(0xff696969);
			paint.setTextSize((float) (textScale * 15f));
			if (!enabled) {
				canvas.drawText("--", zoneX + width * 0.092f, zoneY + height
						* 0.75f, paint);
			} else {
				String dispText = value.replace(",", ".");
				canvas.drawText(dispText, zoneX + width * 0.092f, zoneY
						+ height * 0.72f, paint);
			}
			paint.setColor(0xffC9C9C9);
			if (!enabled) paint.setColor(0xff696969);

			paint.setTextAlign(Paint.Align.LEFT);
		}

		/**
		 * A non-toggleable label keeps its state but is still redrawn.
		 */
		public void setEnabled(boolean enabled) {
			if (toggleable)	this.enabled = enabled;
			invalidate();
		}

		public void setToggleable(boolean toggleable) {
			this.toggleable = toggleable;
		}

		public void setValue(String value) {
			this.value = value;
			invalidate();
		}

		public void setText(String value) {
			setValue(value);
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
			invalidate();
		}

		/**
		 * switches label display
		 */
		public void toggle() {
			if (!toggleable) return;			
			enabled = !enabled;
			
			// An unknown type switches the KMH series but stores no preference.
			switch (type) {
				case KMH:{graph.kmhSeries.setVisible(enabled); Prefs.ddPrefs.topButtonKmh.setValue(enabled);  break;}
				case ACC:{graph.accSeries.setVisible(enabled); Prefs.ddPrefs.topButtonAcc.setValue(enabled); break;}
				case STRECKE:{graph.streckeSeries.setVisible(enabled); Prefs.ddPrefs.topButtonDistance.setValue(enabled); break;}
				case RPM:{graph.rpmSeries.setVisible(enabled); Prefs.ddPrefs.topButtonRpm.setValue(enabled); break;}
				default: graph.kmhSeries.setVisible(enabled); break;
			}
			// visibleCount starts at 4 with all labels enabled; two toggles off leave 2, which
			// turns the Y labels on again.
			visibleCount = enabled ? visibleCount + 1 : visibleCount-1;
			graph.setAreYLabels(visibleCount>2 ? false : true);
			invalidate();
		}
	}

	int visibleCount;

	int width;
	int height;

	Paint paint;

	private Label kmhLabel;
	private Label accLabel;
	private Label streckeLabel;
	private Label rpmLabel;

	double textScale;

	private boolean sizeKnown = false;
	PanelController settings;

	static float kmhZoneStart = 0.04f;
	static float accZoneStart = 0.28f;
	static float streckeZoneStart = 0.52f;
	static float rpmZoneStart = 0.76f;
	
	GraphView graph;
	
	public TopButtonView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setTypeface(ViewUtils.getTypeface());
		settings = TestDriveState.getInstance();

		kmhLabel = new Label(GraphView.SeriesType.KMH, true);
		accLabel = new Label(GraphView.SeriesType.ACC, true);
		streckeLabel = new Label(GraphView.SeriesType.STRECKE, true);
		rpmLabel = new Label(GraphView.SeriesType.RPM, true);

		visibleCount = 4;
	}
	
	/**
	 * Each call toggles every label whose preference is off, so it only reaches the stored state
	 * while those labels are enabled, as after construction. RPM is also switched off when the
	 * first rpm value of the last result is -1000.
	 */
	public void refreshLabels(){
		//adjust labels to their prefs
		if (!Prefs.ddPrefs.topButtonKmh.getValue()) kmhLabel.toggle();
		if (!Prefs.ddPrefs.topButtonAcc.getValue()) accLabel.toggle();
		if (!Prefs.ddPrefs.topButtonDistance.getValue()) streckeLabel.toggle();
		//disable RPM if unavailable		
		if(TestDriveState.getInstance().getResult(TestDriveState.lastError).getResult().getRpms()[0]==-1000 || !Prefs.ddPrefs.topButtonRpm.getValue()){
			rpmLabel.toggle();
		}
	}

	/**
	 * @return ACC Label for this graph
	 */
	public Label getACCLabel() {
		return accLabel;
	}

	/**
	 * @return KMH Label for this graph
	 */
	public Label getKMHLabel() {
		return kmhLabel;
	}

	/**
	 * @return rpm Label for this graph
	 */
	public Label getRPMLabel() {
		return rpmLabel;
	}

	/**
	 * @return STRECKE Label for this graph
	 */
	public Label getStreckenLabel() {
		return streckeLabel;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		kmhLabel.draw(canvas);
		accLabel.draw(canvas);
		streckeLabel.draw(canvas);
		rpmLabel.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!sizeKnown) {
			// The size is taken from the first call that sees a positive width and height, and
			// kept after that.
			this.width = getWidth();
			this.height = getHeight();
		}

		if (this.width > 0 && this.height > 0) sizeKnown = true;

		// textScale fits four digits into 9% of the width, measured at whatever text size the
		// paint last had; screens denser than 1.8 get 87% of it.
		textScale = (0.09)*width / paint.measureText("5555");

		if(ScreenMetrics.getDensity() > 1.8){
			textScale = textScale * 0.87;
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Bands start at 4%, 28%, 52% and 76% of the width. Every event inside a band is consumed,
		// so its ACTION_UP arrives here, and only ACTION_UP toggles. Taps left of 4% or exactly on
		// a border get the default handling.
		if ((width*kmhZoneStart < event.getX()) && (event.getX() < width*accZoneStart)){
			if (event.getAction() == MotionEvent.ACTION_UP) kmhLabel.toggle();
			return true;
		} else if ((width*accZoneStart < event.getX()) && (event.getX() < width*streckeZoneStart)){
			if (event.getAction() == MotionEvent.ACTION_UP) accLabel.toggle();
			return true;
		} else if ((width*streckeZoneStart < event.getX()) && (event.getX() < width*rpmZoneStart)){
			if (event.getAction() == MotionEvent.ACTION_UP) streckeLabel.toggle();
			return true;
		} else if (event.getX() > width*rpmZoneStart){
			if (event.getAction() == MotionEvent.ACTION_UP){
				// A non-toggleable RPM label shows a message instead of toggling.
				if (rpmLabel.toggleable)rpmLabel.toggle(); else
					DialogUtils.showMessage(settings.getContext(), getContext().getString(R.string.rpmUnavailable));}
			return true;
		}
		
		return super.onTouchEvent(event);
	}
	
	public void setGraph(GraphView graph){
		this.graph = graph;
	}
}
