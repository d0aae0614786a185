/*
 * Holds four display strings and sets up the text paints for a text panel. onSizeChanged derives
 * the value and unit text sizes from the view's size, and the setters replace the strings, which
 * start as "-".
 */
package com.valdatia.zeiger.fd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.zeiger.SkinManager;

public class ZeigerTextanzeige extends View {

	private int width, height, delta;//Laenge je Seite - delta = Differenz
	private float top, bottom, labelHeight, valueTextSize, unitTextSize;//Bildparameter
	private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaintDark = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String value1="-", value2="-", value3="-", value4="-";

	public ZeigerTextanzeige(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(0x55000000);
		borderPaint.setColor(0xFF363636);
		linePaint.setColor(0xFF363636);
		linePaintDark.setColor(0xFF282828);
		linePaintDark.setStrokeWidth(1);
		borderPaint.setStrokeWidth(2);
		linePaint.setStrokeWidth(1);

		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextAlign(Align.RIGHT);

		unitPaint.setColor(Color.WHITE);
		unitPaint.setTypeface(SkinManager.typeface);
		unitPaint.setTextAlign(Align.CENTER);
	}

	/**
	 * onSizeChanged calls setTextSize on unitPaint, which is null after this, so this must be the
	 * last call on the view.
	 */
	public final void release(){
		backgroundPaint=null;
		borderPaint=null;
		linePaint=null;
		linePaintDark=null;

		unitPaint=null;

		value1=null;
		value2=null;
		value3=null;
		value4=null;
	}
	/**
	 * Wird bei einer Groessenaenderung des Views aufgerufen
	 * Geometrie wird dann gesetzt
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		height = h;
		width = w;
		delta = width-height;
		// Example for 800×480: delta is 320, top 16, bottom 393.6 and labelHeight 377.6. That
		// gives value text of 24.54 px and unit text of 1.3×377.6/8.7 ≈ 56.42 px.
		top = delta*0.05f;
		bottom = height - height*0.18f;
		labelHeight = bottom - top;
		valueTextSize = 1f*labelHeight/10f*0.65f;
		unitTextSize = 1.3f*labelHeight/8.7f;
		
		valuePaint.setTextSize(valueTextSize);
		unitPaint.setTextSize(unitTextSize);
		super.onSizeChanged(w, h, oldw, oldh);
	}


	/**
	 * A string longer than six characters is ignored and the old value stays. n must not be null,
	 * because length() is called on it.
	 */
	public void setWert1( String n) {
		if(n.length()<=6)
			value1 = n;
	}
	public void setWert2( String n) {
		if(n.length()<=6)
			value2 = n;
	}
	public void setWert3( String n) {
		if(n.length()<=6)
			value3 = n;
	}
	/**
	 * Unlike the other three setters, this one stores a string of any length; null still fails at
	 * length().
	 */
	public void setWert4( String n) {
		n.length();
		value4 = n;
	}
}
