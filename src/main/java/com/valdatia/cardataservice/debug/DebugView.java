/*
 * Draws a row of four boxes, red, orange, yellow and green, and fills only the one matching the
 * current connection state. Beside them it prints the average time between packet updates as
 * frequency and milliseconds, plus the average gap between packet timestamps. While attached to a
 * window, it registers with the app callbacks for state and packet events. onLayout creates the
 * rectangles that onDraw uses, so layout must run before drawing.
 */
package com.valdatia.cardataservice.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;

/**
 * Diese View soll ein paar Informationen zur
 * Bluetooth Verbindung darstellen. Wie zum
 * Beispiel Paketzahl je zeiteinheit oder ähnliches
 */
public class DebugView extends View implements DeviceListener, ObdCallback {
	/**
	 * Delegates with a default style attribute of 0.
	 */
	public DebugView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DebugView(Context context, AttributeSet attrs, int flag) {
		super(context, attrs, flag);
		invalidate();
	}
	
	Paint paint = new Paint();
	
	/**
	 * Holds wall-clock gaps between successive onUpdate calls. A lastUpdateTime of -1 means no
	 * packet has been seen yet.
	 */
	ValueBuffer updateIntervals = new ValueBuffer(20);
	long lastUpdateTime = -1;
	
	/**
	 * Holds differences between the timestamps of successive packets.
	 */
	ValueBuffer valueDeltas = new ValueBuffer(20);
	long lastCounter = -1;
	
	ConnectionStatus connectionState;

	/** A layout that holds the view shows the state of the app's link. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// When no callbacks exist, no listener is added and connectionState stays null, so every
		// box is drawn as an outline only.
		if (AppBase.getCallbacks() != null) {
			connectionState = AppBase.getCallbacks().getState();
			AppBase.getCallbacks().addListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters so events stop reaching a view that is no longer shown.
		if (AppBase.getCallbacks() != null)
			AppBase.getCallbacks().removeListener(this);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onDisconnected() {}

	@Override
	public void onConnecting() {}

	@Override
	public void onReady() {}

	@Override
	public void onStatusChanged(ConnectionStatus cs) {
		this.connectionState = cs;
		invalidate();
	}
	
	@Override
	public void onProtocolSelected(CarObject protocol) {}
	@Override
	public void onUpdate(BtPacket packet) {
		long now = System.currentTimeMillis();
		
		// The first packet only stores reference values. For example, packets arriving at 1000 ms
		// and 1100 ms add 100 to updateIntervals.
		if (lastUpdateTime > 0) {
			updateIntervals.add(now - lastUpdateTime);
			
			long l = packet.getTimestamp() - lastCounter;
			valueDeltas.add(l);
			invalidate();
		}
		
		lastCounter = packet.getTimestamp();
		lastUpdateTime = now;
	}
	
	@Override
	public void onSnapshot(BtPacket packet) {}
	
	/**
	 * Matches the capacity given to both ValueBuffers.
	 */
	public int getMittelungsBufferSize() {
		return 20;
	}
	
	Rect redRect; // keine verbindung
	Rect orangeRect; // nur bluetooth verbindung
	Rect yellowRect; // motor aus
	Rect greenRect; // motor an
	Rect textRect;
	Rect bounds;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setColor(Color.RED);
		// The box for the active state is filled; the others are drawn as outlines.
		paint.setStyle(connectionState == ConnectionStatus.keine_verbindung ? Style.FILL_AND_STROKE : Style.STROKE);
		canvas.drawRect(redRect, paint);
		
		paint.setColor(0xFFFFA500);
		paint.setStyle(connectionState == ConnectionStatus.nur_bluetooth ? Style.FILL_AND_STROKE : Style.STROKE);
		canvas.drawRect(orangeRect, paint);
		
		paint.setColor(Color.YELLOW);
		paint.setStyle(connectionState == ConnectionStatus.verbunden_motor_aus ? Style.FILL_AND_STROKE : Style.STROKE);
		canvas.drawRect(yellowRect, paint);
		
		paint.setColor(Color.GREEN);
		paint.setStyle(connectionState == ConnectionStatus.verbunden_motor_an ? Style.FILL_AND_STROKE : Style.STROKE);
		canvas.drawRect(greenRect, paint);
		
		paint.setColor(Color.WHITE);

		double value = updateIntervals.getAverage();
		// A NaN or non-positive average is treated as no polling running.
		if (Double.isNaN(value) || value <= 0) {
			canvas.drawText("kein Abfrage laufend", 
					textRect.right + (int) (bounds.width() * 0.01),
					(int) (bounds.height() * 0.6), 
					paint);
		} else {
			// For example, an average of 250 ms prints 4.0 Hz.
			String freq3 = String.format("Freq: %.1f Hz, %.0f ms (%.0f ms)", 1000d/value, value, valueDeltas.getAverage());
			canvas.drawText(freq3, 
					textRect.right + (int) (bounds.width() * 0.01),
					(int) (bounds.height() * 0.6), 
					paint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bot) {
		super.onLayout(changed, left, top, right, bot);
		// Only the width and height of bounds are used, so its offset within the parent does not
		// matter.
		bounds = new Rect(left, top, right, bot);
		
		// Each box is a square with side half the view height, spanning 25% to 75% of the height,
		// with gaps of 1% of the width. At 400x40 the red box spans x 4..24 and y 10..30, and the
		// orange box x 28..48.
		redRect = new Rect(
				(int) (bounds.width() * 0.01), (int) (bounds.height() * 0.25),
				(int) (bounds.width() * 0.01) + (int) (bounds.height() * 0.5), (int) (bounds.height() * 0.75));
		
		orangeRect = new Rect(
				redRect.right + (int) (bounds.width() * 0.01), (int) (bounds.height() * 0.25),
				redRect.right + (int) (bounds.width() * 0.01) + (int) (bounds.height() * 0.5), (int) (bounds.height() * 0.75));
		
		yellowRect = new Rect(
				orangeRect.right + (int) (bounds.width() * 0.01), (int) (bounds.height() * 0.25),
				orangeRect.right + (int) (bounds.width() * 0.01) + (int) (bounds.height() * 0.5), (int) (bounds.height() * 0.75));
		greenRect = new Rect(
				yellowRect.right + (int) (bounds.width() * 0.01), (int) (bounds.height() * 0.25),
				yellowRect.right + (int) (bounds.width() * 0.01) + (int) (bounds.height() * 0.5), (int) (bounds.height() * 0.75));
		// Only the right edge of textRect is used, as the anchor for the text's x position.
		textRect = new Rect(
				greenRect.right + (int) (bounds.width() * 0.01), (int) (bounds.height() * 0.25),
				greenRect.right + (int) (bounds.width() * 0.01) + (int) (bounds.height() * 0.5), (int) (bounds.height() * 0.75));
		
		paint.setStrokeWidth(2);
		// Text size is a quarter of the view height.
		paint.setTextSize((float) (bounds.height()*0.25));
		paint.setAntiAlias(true);
	}
}
