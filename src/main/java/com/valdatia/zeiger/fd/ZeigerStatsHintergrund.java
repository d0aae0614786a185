/*
 * Builds a static background image for a statistics panel and sets it as the view's background
 * drawable, so onDraw adds nothing of its own. onSizeChanged derives the panel geometry and text
 * sizes from the view size, then picks a title and three labels from AppState. Each set* method
 * stores those strings and calls redrawBackground. redrawBackground draws into a fresh bitmap
 * sized from width and height, which hold the display size until the first onSizeChanged replaces
 * them. Until onSizeChanged has run, the float geometry fields are still zero, so any drawing uses
 * zero coordinates.
 */
package com.valdatia.zeiger.fd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.valdatia.commons.main.AppHelper;
import com.valdatia.zeiger.AppState;
import com.valdatia.zeiger.R_string;

public class ZeigerStatsHintergrund extends View {

	/**
	 * delta is how far width exceeds a square of side height; the panel is drawn inside that
	 * excess.
	 */
	private int width, height, delta;//Laenge je Seite - delta = Differenz
	private float left, right, top, bottom, gridHeight, centerX, titleY, unitY, labelTextSize, titleTextSize, unitTextSize;//Bildparameter
	private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint gridPaintDark = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private String title="", unit2="max l/100km", unit3="max l/100km", unit4="max l/100km"; //Beschriftungen Achsen und Ueberschrift
	private Canvas canvas;
	private Bitmap buffer;
	
	private Context context;


	public ZeigerStatsHintergrund(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		//so wird die Ueberschrift richtig gesetzt (wegen Uebersetzung)
		title = context.getString(R_string.verbrauch);

		backgroundPaint.setColor(0x22000000);//22=13%
		axisPaint.setColor(0xFF363636);
		gridPaint.setColor(0x99363636);
		gridPaintDark.setColor(0x99282828);
		gridPaintDark.setStrokeWidth(1);
		axisPaint.setStrokeWidth(2);
		gridPaint.setStrokeWidth(1);
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextAlign(Align.CENTER);
		unitPaint.setColor(Color.WHITE);
		unitPaint.setTextAlign(Align.CENTER);
		labelPaint.setColor(0xFFAAAAAA);
		labelPaint.setTextAlign(Align.CENTER);

		// Seeds width and height from the display with the longer side as width, so
		// redrawBackground has a bitmap size even before the view is laid out.
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		height = metrics.heightPixels;
		width = metrics.widthPixels;

		if (width < height){
			width = height;
			height = metrics.widthPixels;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * onSizeChanged calls setTextSize on titlePaint and unitPaint, which are null after this, so
	 * this must be the last call on the view.
	 */
	public final void release(){
		backgroundPaint=null;
		axisPaint=null;
		gridPaint=null;
		gridPaintDark=null;
		titlePaint=null;
		unitPaint=null;
		labelPaint=new Paint(Paint.ANTI_ALIAS_FLAG);

		title=null;
		unit2=null;
		unit3=null;
		unit4=null;

		canvas=null;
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

		// The geometry assumes width is at least height: the panel starts 5% of delta past the
		// square of side height. For 800×480, delta is 320, left 496, right 784, top 16, bottom
		// 403.2, gridHeight 387.2 and centerX 640. With a portrait size delta is negative and left
		// lies to the right of right.
		left = height + (delta*0.05f);
		right = width - (delta*0.05f);
		top = (delta*0.05f);
		bottom = height - height*0.16f;
		gridHeight = bottom - top;
		centerX = left + (right-left)/2f;
		// Text sizes scale with a tenth of gridHeight. For gridHeight 387.2 the title is about
		// 25.17 px, the unit text 50.34 px and the labels 21.30 px.
		titleTextSize = 1f*gridHeight/10f *0.65f;
		unitTextSize = 1.3f*gridHeight/10f;
		labelTextSize = 0.55f*gridHeight/10f;
		
		// The title baseline sits in the middle of the top tenth, lowered by a third of its text
		// size: 43.75 in the example. unitY is 3.5 tenths down, 151.52.
		titleY = top+(gridHeight*1f/10f)/2f+ titleTextSize/3;
		unitY = top+(gridHeight/10f)*3.5f;
		
		titlePaint.setTextSize(titleTextSize);
		unitPaint.setTextSize(unitTextSize);
		labelPaint.setTextSize(labelTextSize);
		unitPaint.setTextSize(unitTextSize);
		
		// With fuel shown, a primaryUnit of 8 to 11 selects a label set, and any other value
		// leaves the labels and the bitmap unchanged. Otherwise a secondaryUnit of 12 calls
		// setKgph and any other value calls setGkm.
		if(AppState.showFuel)
		{
			switch(AppState.primaryUnit)// querbeschleunigung
			{
				case 8:// APP_STATE_VERBRAUCH_LH
					setLh();
					break;
				case 9:// APP_STATE_VERBRAUCH_L100KM
					setL100Km();
					break;
				case 10:// APP_STATE_VERBRAUCH_MPG
					setMpg();
					break;
				case 11:// APP_STATE_VERBRAUCH_KML
					setKml();
					break;
			}
		}
		else
		{
			if(AppState.secondaryUnit==12)//laengsbeschleunigung
			{
				setKgph();	
			}
			else
			{
				setGkm();
			}
		}
	}

	/**
	 * Setzt die Ueberschrift
	 */
	public void setUeberschrift(String u) {
		title=u;
	}

	/**
	 * Setzt die erste Einheit
	 */
	public void setEinheit2(String u) {
		unit2 = u;
	}

	/**
	 * Setzt die zweite Einheit
	 */
	public void setEinheit3(String u) {
		unit3 = u;
	}
	/**
	 * Setzt die dritte Einheit
	 */
	public void setEinheit4(String u) {
		unit4 = u;
	}


	/**
	 * Each of these setters fills the title and the three labels, then redraws at once with the
	 * geometry currently stored.
	 */
	public void setL100Km(){
		setUeberschrift(context.getString(R_string.verbrauch));
		setEinheit2(context.getResources().getString(R_string.avgL100));
		setEinheit3(context.getResources().getString(R_string.unit_Verbrauch_Liter));
		setEinheit4(AppHelper.units.consumption.getLabel());

		redrawBackground();
	}
	public void setLh(){
		setUeberschrift(context.getString(R_string.verbrauch));
		setEinheit2(context.getResources().getString(R_string.avgLh));
		setEinheit3(context.getResources().getString(R_string.unit_Verbrauch_Liter));
		setEinheit4(AppHelper.units.consumption.getLabel());

		redrawBackground();
	}
	public void setMpg(){
		setUeberschrift(context.getString(R_string.verbrauch));
		setEinheit2(context.getResources().getString(R_string.avgMpg));
		setEinheit3(context.getResources().getString(R_string.abs_gallon));
		setEinheit4(AppHelper.units.consumption.getLabel());

		redrawBackground();
	}

	public void setKml(){
		setUeberschrift(context.getString(R_string.verbrauch));
		setEinheit2(context.getResources().getString(R_string.avgKmL));
		setEinheit3(context.getResources().getString(R_string.unit_Verbrauch_Liter));
		setEinheit4(AppHelper.units.consumption.getLabel());

		redrawBackground();
	}
	public void setKgph(){
		setUeberschrift(context.getString(R_string.pref_fd_u3einheit_CO2Verbrauch));
		setEinheit2(context.getResources().getString(R_string.avgKgph));
		setEinheit3(context.getResources().getString(R_string.abs_kg));
		// The fourth label is the CO2 unit's name followed by that unit's formatting of 999999.
		setEinheit4(AppHelper.units.co2.getName()+" "+AppHelper.units.co2.format(999999f));

		redrawBackground();
	}
	public void setGkm(){
		setUeberschrift(context.getString(R_string.pref_fd_u3einheit_CO2Verbrauch));
		setEinheit2(context.getResources().getString(R_string.avgGkm));
		setEinheit3(context.getResources().getString(R_string.abs_kg));
		setEinheit4(AppHelper.units.co2.getName()+" "+AppHelper.units.co2.format(999999f));
		
		redrawBackground();
	}

	/**
	 * Ist fuer die eigentliche Zeichnerei zustaendig
	 * Sollte nur bei groesseren Aenderungen genutzt werden
	 */
	private void redrawBackground() {
		
		//recycle bmp
		if(buffer!=null){
			// Frees the previous bitmap's pixels before allocating the replacement, so repeated
			// redraws hold one buffer.
			buffer.recycle();
		}
		buffer=null;
		
		// ARGB_4444 uses half the memory of ARGB_8888, at a lower colour depth.
		buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

		this.canvas=null;//da is noch die alte canvas drin....wichtig!
		canvas = new Canvas();
		canvas.setBitmap(buffer);// jetzt haben wir unsere canvas mit unserer bmp

		canvas.drawRect(left, top, right, bottom, backgroundPaint);//Hintergrundfarbe
		// The axis sits 4 px left of the panel; the grid lines are inset 4 px on both sides.
		canvas.drawLine(left-4, top, left-4, bottom, axisPaint);//Achse

		// Rules at 1, 4 and 7 tenths of gridHeight split the panel into a title strip and three
		// label bands.
		canvas.drawLine(left+4, top+(gridHeight*1f/10f), right-4, top+(gridHeight*1f/10f), gridPaint);
		canvas.drawLine(left+4, top+(gridHeight*4f/10f), right-4, top+(gridHeight*4f/10f), gridPaint);
		canvas.drawLine(left+4, top+(gridHeight*7f/10f), right-4, top+(gridHeight*7f/10f), gridPaint);

		// Each rule gets a darker twin one pixel lower.
		canvas.drawLine(left+4, top+1+(gridHeight*1f/10f), right-4, top+1+(gridHeight*1f/10f), gridPaintDark);
		canvas.drawLine(left+4, top+1+(gridHeight*4f/10f), right-4, top+1+(gridHeight*4f/10f), gridPaintDark);
		canvas.drawLine(left+4, top+1+(gridHeight*7f/10f), right-4, top+1+(gridHeight*7f/10f), gridPaintDark);

		canvas.drawText(title, centerX, titleY,  titlePaint);
		canvas.drawText(unit2, centerX, unitY, labelPaint);

		canvas.save();
		// A shift of 2.9 tenths puts unit3 at 6.4 tenths below top, and the 5.8 shift puts unit4
		// at 9.3 tenths, one label per band. Each save/restore pair undoes its shift before the
		// next draw.
		canvas.translate(0, (gridHeight*2.9f/10f));
		canvas.drawText(unit3, centerX, unitY, labelPaint);
		canvas.restore();

		canvas.save();
		canvas.translate(0, (gridHeight*5.8f/10f));
		canvas.drawText(unit4, centerX, unitY, labelPaint);
		canvas.restore();

		// Keeps the canvas that now draws into the new buffer.
		this.canvas=canvas;
		BitmapDrawable d = new BitmapDrawable(buffer);
		// BitmapDrawable stretches the bitmap to the view bounds when the background is drawn.
		setBackgroundDrawable(d);//ein drawable wird als BG gesetzt, das onDraw muss dann nix mehr zeichnen!
	}

}
