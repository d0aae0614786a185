package com.valdatia.zeiger.gdrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.ui2.Analytics;

import app.prefs.Prefs;

import com.valdatia.zeiger.zifferblatt.DialStyle;
import com.valdatia.zeiger.zifferblatt.PressButton;
import com.valdatia.zeiger.zifferblatt.SwitchButton;
import com.valdatia.zeiger.zifferblatt.ToggleDialView;

/**
 * Left GDrive dial with an embedded reset button and mute switch.
 */
public class GDZifferblattLinks extends ToggleDialView {

	/**
	 * Handler invoked when the pressButton gets pressed.
	 */
	OnClickListener maxResetListener;
	/**
	 * Handler invoked when the switchButton gets pressed.
	 */
	OnClickListener muteListener;

	/**
	 * A button embedded in the gauge.
	 */
	PressButton pressButton;
	/**
	 * A switch embedded in the gauge.
	 */
	SwitchButton switchButton;

	/**
	 * Create a gauge.
	 */
	public GDZifferblattLinks(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * pressButton and switchButton are created in layoutFaces, so this relies on layout having run
	 * first. Drawing them after the super overlay keeps them on top.
	 */
	@Override
	protected void drawOverlay(Canvas canvas) {
		// Draw embedded widgets on top of the regular gauge.
		super.drawOverlay(canvas);
		pressButton.draw(canvas);
		switchButton.draw(canvas);
	}

	@Override
	protected Point computeLabelPoint(DialStyle style, Rect dialBounds) {
		// Example: centerY 200 and rotation offset 0.1 give y = 96 + 20 = 116.
		return new Point(dialBounds.centerX(),
				(int) (dialBounds.centerY() * 0.48f + dialBounds.centerY() * style.getRotationOffset()));
	}

	@Override
	protected Point computeValuePoint(DialStyle style, Rect dialBounds) {
		return new Point((int) (dialBounds.centerX() * 1.35f), (int) (dialBounds.centerY() * 1.475f));
	}

	@Override
	protected Bitmap createNeedleBitmap(DialStyle style, Rect dialBounds) {
		// The needle bitmap is a square 93% of the dial width.
		return style.createLogoBitmap(getContext(), (int) (dialBounds.width() * 0.93), (int) (dialBounds.width() * 0.93));
	}

	@Override
	protected Bitmap createFaceBitmap(DialStyle style, Rect dialBounds) {
		return style.createSubDialBitmap(getContext(), dialBounds.width(), dialBounds.width());
	}

	@Override
	protected void layoutFaces(DialStyle style, Rect dialBounds) {
		super.layoutFaces(style, dialBounds);

		int dialWidth = dialBounds.width();
		Bitmap unselectedButtonBitmap = style.createBackgroundBitmap(getContext(), dialWidth, dialWidth);
		Bitmap pressButtonBitmap = style.createHubBitmap(getContext(), dialWidth, dialWidth);
		// Both buttons run from 82% of the width down to the bottom edge. The press button covers
		// 25-50% of the width and the switch covers 50-75%. For width 400 they are
		// (100,328,200,400) and (200,328,300,400).
		pressButton = new PressButton(pressButtonBitmap, unselectedButtonBitmap, true,
				new Rect((int) (dialWidth * 0.25), (int) (dialWidth * 0.82), (int) (dialWidth * 0.5), dialWidth));

		Bitmap switchButtonBitmap = style.createGlassBitmap(getContext(), dialWidth, dialWidth);
		Bitmap switchButtonBackBitmap = style.createRimBitmap(getContext(), dialWidth, dialWidth);
		Rect switchButtonBounds = new Rect((int) (dialWidth * 0.5), (int) (dialWidth * 0.82), (int) (dialWidth * 0.75),
				dialWidth);
		// The widgets are rebuilt on every layout, so the switch position is re-read from the
		// preference each time.
		switchButton = new SwitchButton(switchButtonBitmap, switchButtonBackBitmap, switchButtonBounds);
		// The second switch position marks the muted state.
		if (!Prefs.GeneralPrefs.voiceCheckbox.getValue()) {
			switchButton.selectSecond();
		}
	}

	@Override
	protected Point computeTitlePoint(DialStyle style, Rect dialBounds) {
		return new Point((int) (dialBounds.centerX() * 0.730f), (int) (dialBounds.centerX() * 1.475f));
	}

	@Override
	protected Rect computeToggleBounds(DialStyle style, Rect dialBounds) {
		// The toggle area spans 29-70% of the width and 63-77% of the height. For width 400 that
		// is (116,252,280,308).
		int dialWidth = dialBounds.width();
		return new Rect((int) (dialWidth * 0.29), (int) (dialWidth * 0.63), (int) (dialWidth * 0.7),
				(int) (dialWidth * 0.77));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int clickAreaX = (int) event.getX();
		int clickAreaY = (int) event.getY();

		// Handle touches on widgets before letting the super-gauge handle it.
		if ((pressButton != null) && (pressButton.updatePressed(clickAreaX, clickAreaY))) {
			// Down and move events over a button are still consumed, so the dial underneath
			// ignores them. Only the release runs the action.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				Analytics.logClick();
				pressButton.release();

				// The listener is called without a null check, so setOnMaxResetListener must be
				// called before the first release.
				maxResetListener.onClick(this);
			}
			return true;
		}

		if ((switchButton != null) && (switchButton.updatePressed(clickAreaX, clickAreaY))) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				Analytics.logClick();
				switchButton.release();

				// The listener is called without a null check, so setOnMuteListener must be called
				// before the first release.
				muteListener.onClick(this);
			}
			return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Specify a handler to be invoked when the button on the gauge is clicked.
	 *
	 * @param onClickListener Listener handling the click.
	 */
	public void setOnMaxResetListener(OnClickListener onClickListener) {
		this.maxResetListener = onClickListener;
	}

	/**
	 * Specify a handler to be invoked when the toggle switch on the gauge is clicked.
	 *
	 * @param onClickListener Listener handling the click.
	 */
	public void setOnMuteListener(OnClickListener onClickListener) {
		this.muteListener = onClickListener;
	}
}
