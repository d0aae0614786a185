/*
 * Draws one recorded test drive as a time chart: speed, distance, longitudinal acceleration and
 * rpm over a grid, plus a cursor whose interpolated readings go to a top bar. onMeasure must run
 * before any drawing. It sizes the plot from the screen, reads the sample times and picks the time
 * scale (scaleMax, timeDivisions, xScale) that every drawing step then reads. onDraw paints the
 * top bar, grid, the four series, time labels, x axis and cursor in that order. All steps share
 * one Paint and the plot geometry fields.
 */
package com.valdatia.testdrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import app.lifecycle.AppBase;
import app.units.prefs.UnitSettings;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;

/**
 * Zeichnet ein Koordinatensystem mit zeitproportionaler Skala. Zuerst mit onMeasure die Meßwerte auslesen und Umrechnungsfaktoren bestimmen.
 * 
 * x Achse: Zeit. y Achse: Geschwindigkeit, Drehzahl, Strecke und Beschleunigung.
 * 
 */

public class GraphView extends View
{
	// wie viel von der Bildschirmbreite für die x-Achse verwendet wird
	public static float WIDTH_RATIO = 0.83f;
	// wie viel von der Bildschirmhoehe für die y-Achse verwendet wird
	public static float HEIGHT_RATIO = 0.735f;
	// oberer Rand und ...
	public static float TOP_RATIO = 0.09f;
	// ... Abstand zwischen Rand und Graph, jeweils Anteil der Höhe
	public static float BOTTOM_RATIO = 0.05f;

	/**
	 * Candidate lengths of the time axis, in the units of the sample times; labels divide by 1000
	 * and show seconds. onMeasure picks one of these or a multiple of one.
	 */
	private static int MAX_SCALE_HIGH = 4000;
	private static int MAX_SCALE_LOW = 3000;

	// wieviel Spalten im Hintergrund verlaufen:
	public static int GRID_COLUMNS = 40;

	/**
	 * Shared by the outer view, the cursor and every series; each step sets the colour, stroke,
	 * style or shader it needs, and anything it leaves set carries into later steps.
	 */
	final Paint p = new Paint();

	/**
	 * areYLabels switches y-axis labels on; the two flags record whether a series has already
	 * taken the left or right axis in the current frame, and onDraw resets them.
	 */
	boolean areYLabels = false;
	boolean leftLabelDrawn = false;
	boolean rightLabelDrawn = false;

	/**
	 * Drawn by calling cursor.draw at the end of onDraw, so it paints onto this view's canvas
	 * using the outer fields.
	 */
	private final CursorView cursor;

	// in Pixel:
	float topMargin;
	float labelGap;
	float plotHeight;
	float plotWidth;
	float plotLeft;
	float columnWidth;

	/**
	 * Time units per pixel: a sample at time t is drawn at plotLeft + t / xScale.
	 */
	float xScale;
	/**
	 * Sample times of the trip; the cursor search and path drawing treat them as rising.
	 */
	int[] samplePositions;

	int maxPosition;
	/**
	 * Start value in pixels: on any screen narrower than 10000 pixels it maps past maxPosition, so
	 * the cursor starts clamped to the last sample.
	 */
	float fingerX = 10000;

	protected GraphSeries kmhSeries;
	protected GraphSeries streckeSeries;
	protected GraphSeries accSeries;
	protected GraphSeries rpmSeries;
	final MeasurementResult trip;

	private float viewWidth;
	private float viewHeight;
	private float stepValue;
	private int stepCount;

	/**
	 * Length of the time axis and number of labelled divisions (3 or 4).
	 */
	private int scaleMax;
	private int timeDivisions;

	/**
	 * Font scale factor; onMeasure only ever raises it.
	 */
	double textScale;

	/**
	 * The third argument only picks how the colours are read: -1 means literal ARGB values,
	 * anything else means colour resource ids resolved through the app context when the enum first
	 * loads.
	 */
	public enum SeriesType
	{
		KMH(Colors.kmhColor, Colors.kmhFillColor, 255),

		RPM(Colors.rpmColor, Colors.rpmFillColor, 12000),

		STRECKE(Colors.streckeColor, Colors.streckeFillColor, 10000),

		ACC(Colors.accColor, Colors.accFillColor, 10),

		CUBES(0xff555555, 0x33555555, -1),

		TOPBAR(0xFF121212, 0xff999999, -1),

		X_AXIS(0xff888888, 0xffcccccc, -1);

		public int color;
		public int altColor;

		SeriesType(int color, int altColor, int max)
		{
			// -1: die Farben sind direkte Werte, sonst Ressourcen-IDs
			if (max != -1)
			{
				this.color = AppBase.getAppContext().getResources().getColor(color);
				this.altColor = AppBase.getAppContext().getResources().getColor(altColor);
			}
			else
			{
				this.color = color;
				this.altColor = altColor;
			}
		}

	}

	private class CursorView extends View
	{

		public CursorView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		/**
		 * Reads each quantity by linear interpolation between the two samples around the cursor.
		 * Example: times 0,100,200, speeds 10,20,40, position 150: the loop stops at i=2,
		 * slope=(40-20)/100=0.2, yAbsch=40-200*0.2=0, value=0.2*150=30.
		 */
		private void updateLabels(float position)
		{
			if (samplePositions == null)
			{
				return;
			}

			if (samplePositions.length < 2)
			{
				return;
			}
			if (topBar != null)
			{
				int i;
				// Feststellen, zwischen welchen Werten der Cursor ist:
				for (i = 0; i < samplePositions.length; i++)
					if (samplePositions[i] > position)
					{
						break;
					}
				// i is 0 when the position lies before the first sample and equals the length when
				// no sample is later; both fall back to the first segment.
				if (i == 0 || i >= samplePositions.length)
				{
					i = 1;
				}
				// At or past the last sample the cursor is pinned to it and uses the last segment.
				if (position >= samplePositions[samplePositions.length - 1])
				{
					position = samplePositions[samplePositions.length - 1];
					i = samplePositions.length - 1;
				}

				double slope;
				double yAbsch;
				String newText;

				// Geschwindigkeit aktualisieren
				double[] kmh = trip.getResult().getSpeeds();
				slope = (kmh[i] - kmh[i - 1]) / (samplePositions[i] - samplePositions[i - 1]);
				yAbsch = kmh[i] - samplePositions[i] * slope;

				double mySpeed = slope * (samplePositions[0] + position) + yAbsch;
				topBar.getKMHLabel().setText(AppBase.getPrefs().speedUnits.format((float) mySpeed));

				// Beschleunigung aktualisieren
				double[] acc = trip.getGLaengstArray();
				slope = (acc[i] - acc[i - 1]) / (samplePositions[i] - samplePositions[i - 1]);
				yAbsch = acc[i] - samplePositions[i] * slope;
				mySpeed = slope * (samplePositions[0] + position) + yAbsch;
				// The acceleration readout shows the magnitude only.
				topBar.getACCLabel().setText(AppBase.getPrefs().elevationUnits.format((float) Math.abs(mySpeed)));

				// Strecke aktualisieren
				double[] zurueckgelegteStrecke = trip.getResult().getDistances();
				slope = (zurueckgelegteStrecke[i] - zurueckgelegteStrecke[i - 1]) / (samplePositions[i] - samplePositions[i - 1]);
				yAbsch = zurueckgelegteStrecke[i] - samplePositions[i] * slope;
				mySpeed = slope * (samplePositions[0] + position) + yAbsch;
				topBar.getStreckenLabel().setText(AppBase.getPrefs().distanceUnits.format((float) mySpeed));

				// Drehzahl aktualisieren
				if (trip.getResult().getRpms()[i] == -1000)
				{
					// An rpm of -1000 at the cursor's sample marks it as having no rpm. The rpm
					// series and label are then hidden and the label shows "-". The other branch
					// returns early so that "-" never overwrites a real value.
					rpmSeries.visible = false;
					topBar.getRPMLabel().setEnabled(false);
					topBar.getRPMLabel().setVisible(false);

				}
				else
				{
					double[] drehzahl = trip.getResult().getRpms();
					slope = (drehzahl[i] - drehzahl[i - 1]) / (samplePositions[i] - samplePositions[i - 1]);
					yAbsch = drehzahl[i] - samplePositions[i] * slope;
					mySpeed = slope * (samplePositions[0] + position) + yAbsch;
					topBar.getRPMLabel().setVisible(true);
					topBar.getRPMLabel().setText(ViewUtils.wholeFormat.format(mySpeed));
					return;
				}
				newText = "-";
				topBar.getRPMLabel().setText(newText);
			}
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Converts the finger's pixel x into a time, clamps it to 0..maxPosition, and moves
			// the drawn line back onto the last sample when clamped.
			float position;
			float xpos;

			xpos = fingerX;
			position = (fingerX - plotLeft) * xScale;
			float bottomY = topMargin + labelGap + plotHeight;
			// Um zu verhindern, dass der Cursor aus dem Graph raus geht:

			if (position < 0)
			{
				position = 0;
			}

			if (position >= maxPosition)
			{
				position = maxPosition;
				xpos = plotLeft + position / xScale;
			}
			if (xpos < plotLeft)
			{
				xpos = plotLeft;
			}

			// Hier wird der Farbverlauf gezeichnet:
			int l = 8;
			// The gradient covers 8 px left of the line; MIRROR repeats it flipped on the right,
			// giving a symmetric 16 px shadow.
			LinearGradient lg = new LinearGradient(xpos - l, 0, xpos, 0, new int[]
			{ Color.TRANSPARENT, 0x55000000 }, new float[]
			{ 0, 1 }, Shader.TileMode.MIRROR);
			p.setShader(lg);
			canvas.drawRect(xpos - l, topMargin + labelGap, xpos + l, bottomY, p);
			p.setShader(null);

			// Jetzt nochmal ein Streifen weiß gefärbt:
			p.setColor(0xffffffff);
			p.setStrokeWidth(5);
			canvas.drawLine(xpos, topMargin + labelGap, xpos, bottomY, p);

			// Position in Sekunden
			float xOffset = (float) (textScale * 12 - 1);
			p.setColor(0xffffffff);
			p.setTextSize(xOffset);
			p.setTextAlign(Paint.Align.CENTER);

			float ioa = UnitSettings.roundToHundreds(position);
			String nachricht = "" + ViewUtils.oneDecimalFormat.format(ioa / 1000) + " s";

			// Placed in the top bar strip, above the plot area.
			canvas.drawText(nachricht, xpos, (float) (topMargin - textScale * 1.2f), p);

			// Punkt auf der x-Achse anzeigen:
			int highlightWidth = 9;
			// Highlight dot on the x axis, filled with a radial gradient and then outlined with a
			// hairline stroke.
			RadialGradient rg = new RadialGradient(xpos, bottomY, highlightWidth, new int[]
			{ 0xffffffff, 0xffaaaaaa }, new float[]
			{ 0, 1 }, Shader.TileMode.CLAMP);
			p.setShader(rg);
			canvas.drawCircle(xpos, bottomY, highlightWidth, p);
			p.setShader(null);
			p.setColor(0xff555555);

			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(0);
			canvas.drawCircle(xpos, bottomY, highlightWidth, p);
			p.setStyle(Paint.Style.FILL);
			// Labels use the clamped time, so they match where the line is drawn.
			updateLabels(position);
		}

	}

	/**
	 * One plotted quantity: its line path, filled area path, vertical scale and five y-axis labels
	 * for 0, 25, 50, 75 and 100 % of the plot height.
	 */
	class GraphSeries
	{
		private Path linePath;
		private Path fillPath;
		private float scale;
		private float maxValue;
		private String[] labels = new String[5];
		private final SeriesType seriesType;
		boolean visible;

		GraphSeries(SeriesType seriesType)
		{
			this.seriesType = seriesType;
			visible = true;
		}

		/**
		 * The first series to reach here takes the left axis, the second the right; later ones
		 * draw no labels. lr makes the tick marks point into the plot from either side.
		 */
		private void drawAxisLabels(Canvas canvas)
		{
			if (!areYLabels)
			{
				return;
			}
			p.setColor(seriesType.color);
			// Beschriftungen der y-Achse zeichnen:
			p.setTextSize((float) (textScale * 7 - 1));
			p.setStrokeWidth(3);
			float xOffset;
			float xPos;
			int lr = 1;
			float bottomY = topMargin + labelGap + plotHeight;
			if (!leftLabelDrawn)
			{
				leftLabelDrawn = true;
				xOffset = -10;
				xPos = plotLeft;
				p.setTextAlign(Paint.Align.RIGHT);
			}
			else
			{
				if (rightLabelDrawn)
				{
					return;
				}
				else
				{
					rightLabelDrawn = true;
					xOffset = 10;
					xPos = plotLeft + plotWidth;
					lr = -1;
					p.setTextAlign(Paint.Align.LEFT);
				}
			}
			canvas.drawLine(xPos, topMargin + labelGap, xPos, bottomY, p);

			float fs = (float) (2.5f * textScale);
			for (int z = 0; z <= 4; z++)
			{
				// Kleine Striche
				p.setColor(seriesType.color);
				if (z != 0)
				{
					// Tick at z quarters of the height, 0.3 column widths long; none at z=0, where
					// the x axis lies.
					canvas.drawLine(xPos, bottomY - plotHeight * z * 25 / 100, xPos + lr * columnWidth * .3f, bottomY - plotHeight * z * 25 / 100, p);
				}

				// Jetzt die Beschriftung:
				p.setColor(0xffC9C9C9);
				// The baseline is lowered by fs so each label sits near its tick.
				canvas.drawText(labels[z], xPos + xOffset, bottomY - ((plotHeight * z * 25) / 100 - fs), p);

			}

		}

		/**
		 * Paths are built lazily; a null linePath makes updateSeries build all four series at
		 * once. The shadow is cleared before the fill so only the line casts it.
		 */
		void draw(Canvas canvas)
		{
			if (!visible)
			{
				return;
			}
			if (linePath == null)
			{
				updateSeries();
			}

			p.setColor(seriesType.color);
			p.setStrokeWidth(3);

			p.setStyle(Paint.Style.STROKE);
			p.setShadowLayer((float) (2.0f * textScale), 0, 0, 0xff444444);
			canvas.drawPath(linePath, p);
			p.setShadowLayer(0, 0, 0, 0xff000000);

			p.setColor(seriesType.altColor);
			p.setStyle(Paint.Style.FILL);
			canvas.drawPath(fillPath, p);

			drawAxisLabels(canvas);

		}

		/**
		 * Invalidates the outer view, which redraws every series.
		 */
		protected void setVisible(boolean visible)
		{
			this.visible = visible;
			invalidate();
		}

		/**
		 * Needs data with at least as many entries as samplePositions and at least one; onMeasure
		 * must already have set the geometry. Absolute values are plotted, so negative readings
		 * rise above the axis like positive ones.
		 */
		void setData(double[] rawData, SeriesType serieFamily)
		{
			double val;
			float xx = plotLeft;
			float yy = topMargin + labelGap + plotHeight;

			double[] data = new double[rawData.length];
			for (int z = 0; z < rawData.length; z++)
			{
				data[z] = Math.abs(rawData[z]);
			}

			float ma = (float) CalcUtils.maxAbs(data);

			// Default for any family not matched below; each matched family replaces it with its
			// own unit scale, and ACC ignores the data maximum.
			maxValue = AppBase.getPrefs().distanceUnits.fillScaleValues(ma, labels);

			if (serieFamily == SeriesType.ACC)
			{
				maxValue = AppBase.getPrefs().elevationUnits.fillScale(labels);
			}
			else if (serieFamily == SeriesType.STRECKE)
			{
				maxValue = AppBase.getPrefs().distanceUnits.fillScaleValues(ma, labels);
			}
			else if (serieFamily == SeriesType.KMH)
			{
				maxValue = AppBase.getPrefs().speedUnits.fillScaleValues(ma, labels);
			}
			else if (serieFamily == SeriesType.RPM)
			{

				maxValue = AppBase.getPrefs().scaleLabels.fillScaleLabels(ma, labels);
			}

			// Pixels per unit; e.g. plotHeight 300 and maxValue 150 give 2 px per unit, so a value
			// of 75 sits 150 px above the axis.
			scale = plotHeight / maxValue;

			linePath = new Path();
			fillPath = new Path();
			linePath.moveTo(xx, yy - (float) (data[0] * scale));
			fillPath.moveTo(xx, yy);
			fillPath.lineTo(xx, yy - (float) (data[0] * scale));

			// Jetzt alle Punkte einzeichen. Bei großen Arrays wird nur jeder n-te Punkt gezeichnet.
			int ignore = 1;
			// The step grows by one every 700 samples; e.g. 1500 samples give 3, so only z = 3, 6,
			// 9 ... are joined. The last sample may be skipped, but the fill still closes at its
			// time.
			if (samplePositions.length > 700)
			{
				ignore = 2;
			}
			if (samplePositions.length > 1400)
			{
				ignore = 3;
			}
			if (samplePositions.length > 2100)
			{
				ignore = 4;
			}
			if (samplePositions.length > 2800)
			{
				ignore = 5;
			}
			if (samplePositions.length > 3500)
			{
				ignore = 6;
			}
			if (samplePositions.length > 4200)
			{
				ignore = 7;
			}

			for (int z = 1; z < samplePositions.length; z++)
			{
				if (z % ignore == 0)
				{
					val = data[z];
					linePath.lineTo(xx + (float) samplePositions[z] * (1 / xScale), yy - (float) (val * scale));
					fillPath.lineTo(xx + (float) samplePositions[z] * (1 / xScale), yy - (float) (val * scale));
				}

			}

			// rechts unten auf die x-Achse, dann Linie schließen
			fillPath.lineTo(xx + (float) (samplePositions[samplePositions.length - 1]) * (1 / xScale), yy);
			fillPath.close();

		}
	}

	/**
	 * The trip is fetched once here; the series paths are built on first draw, after onMeasure has
	 * read the sample times.
	 */
	public GraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		p.setAntiAlias(true);
		p.setTypeface(ViewUtils.getTypeface());
		this.cursor = new CursorView(context, attrs);

		this.kmhSeries = new GraphSeries(SeriesType.KMH);
		this.streckeSeries = new GraphSeries(SeriesType.STRECKE);
		this.accSeries = new GraphSeries(SeriesType.ACC);
		this.rpmSeries = new GraphSeries(SeriesType.RPM);

		trip = TestDriveState.getInstance().getResult(TestDriveState.lastError);
	}

	/**
	 * Draws 41 vertical lines (0 to 40 inclusive), 16 horizontal lines above the axis, then a
	 * thicker left border.
	 */
	private void drawGrid(Canvas c)
	{
		p.setColor(SeriesType.CUBES.color);
		p.setStrokeWidth(0);

		// X-Linien
		float bottomY = topMargin + labelGap + plotHeight;
		for (int z = 0; z <= GRID_COLUMNS; z++)
		{
			float xx = plotLeft + (float) z * columnWidth;
			c.drawLine(xx, topMargin + labelGap, xx, bottomY, p);
		}

		// Y-Linien
		float xx = plotLeft + plotWidth;
		float lineSpacing = (plotHeight / 16.0f);
		float yy;
		for (int z = 1; z <= 16; z++)
		{
			yy = topMargin + labelGap + plotHeight - lineSpacing * z;
			c.drawLine(plotLeft, yy, xx, yy, p);
		}

		// Seiten
		float yzeroWert = topMargin + labelGap + plotHeight;
		p.setStrokeWidth(2);
		c.drawLine(plotLeft, topMargin + labelGap, plotLeft, yzeroWert, p);
	}

	private void drawXAxis(Canvas c)
	{
		float y = topMargin + labelGap + plotHeight;

		p.setStrokeWidth(3);
		p.setColor(SeriesType.X_AXIS.altColor);
		c.drawLine(plotLeft, y, plotLeft + plotWidth, y, p);
	}

	/**
	 * Fills a full-width strip as tall as topMargin, where the cursor's time readout is written.
	 */
	private void drawTopBar(Canvas c)
	{
		p.setColor(SeriesType.TOPBAR.color);
		c.drawRect(0, 0, viewWidth, topMargin, p);
	}

	/*
	 * zeichnet den Schriftzug und kleinen Striche der Zeitachse
	 */
	private void drawTimeLabels(Canvas c)
	{
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize((float) (textScale * 7 - 1));

		float y = (float) (topMargin + labelGap + plotHeight + textScale * 7);
		// Label value is scaleMax/1000*z*stepValue/100, with integer division of scaleMax. Example
		// scaleMax 4000, 4 divisions: stepValue 25, so z=4 gives 4*4*25/100 = 4 "4s", z=1 gives 1.
		for (int z = timeDivisions; z >= 0; z--)
		{
			p.setColor(0xffc9c9c9);
			String label = CalcUtils.formatDecimalDot((scaleMax / 1000 * z) * stepValue / 100, "#0") + ((z == timeDivisions) ? "s" : "");
			// Labels fall every stepCount columns; with 3 divisions stepCount is 13, so the last
			// label is at column 39, not 40.
			float xx = plotLeft + (float) z * ((float) stepCount * columnWidth);
			c.drawText(label, xx, y, p);
			// kleine Strichlein an der X-Achse, um die Zeiten besser zu verdeutlichen:
			p.setStrokeWidth(3);
			p.setColor(0xffc9c9c9);
			// Small ticks only for inner divisions; the ends coincide with the left border and the
			// axis end.
			if (z != 0 && z != timeDivisions)
			{
				c.drawLine((float) z * (float) stepCount * columnWidth + plotLeft, topMargin + labelGap + plotHeight, (float) z * (float) stepCount * columnWidth
						+ plotLeft, topMargin + labelGap + plotHeight - columnWidth * 0.3f, p);
			}
		}
	}

	/*
	 * übergibt neue Daten an die Graphen
	 */
	void updateSeries()
	{
		double[] kmh = trip.getResult().getSpeeds();
		double[] drehzahl = trip.getResult().getRpms();
		double[] acc = trip.getGLaengstArray();
		double[] strecke = trip.getResult().getDistances();

		kmhSeries.setData(kmh, SeriesType.KMH);
		rpmSeries.setData(drehzahl, SeriesType.RPM);
		accSeries.setData(acc, SeriesType.ACC);
		streckeSeries.setData(strecke, SeriesType.STRECKE);
	}

	/**
	 * Zeichnet neu, sofern eine Topbar gesetzt ist.
	 */
	public void refresh()
	{
		if (topBar == null)
		{
			return;
		}
		invalidate();
	}

	/**
	 * Series order decides the y axes: kmh takes the left and acc the right when both are visible;
	 * hidden series skip their labels, so the next visible one takes the side. Time labels and x
	 * axis come after the series so the fills don't cover them, and the cursor comes last.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		rightLabelDrawn = false;
		leftLabelDrawn = false;

		p.setStrokeCap(Paint.Cap.ROUND);

		drawTopBar(canvas);
		drawGrid(canvas);

		kmhSeries.draw(canvas);
		accSeries.draw(canvas);
		streckeSeries.draw(canvas);
		rpmSeries.draw(canvas);
		drawTimeLabels(canvas);
		drawXAxis(canvas);
		cursor.draw(canvas);

		super.onDraw(canvas);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Maximum ausmachen und Werte einstellen
		viewWidth = ScreenMetrics.getWidth();
		viewHeight = ScreenMetrics.getHeight() * 0.726f;
		// Fits the text "5555" into 10 % of the width, measured at whatever text size the shared
		// Paint currently holds; reduced by 13 % above density 1.8.
		double textScaleCandidate = (viewWidth * 0.1) / p.measureText("5555");
		if (ScreenMetrics.getDensity() > 1.8)
		{
			textScaleCandidate = textScaleCandidate * 0.87;
		}
		if (textScaleCandidate > textScale)
		{
			textScale = textScaleCandidate;
		}

		plotWidth = WIDTH_RATIO * viewWidth;
		plotHeight = HEIGHT_RATIO * viewHeight;
		plotLeft = 0.5f * (viewWidth - plotWidth);
		topMargin = TOP_RATIO * viewHeight;
		labelGap = BOTTOM_RATIO * viewHeight;
		columnWidth = plotWidth / GRID_COLUMNS;

		samplePositions = trip.getResult().getTimes();
		maxPosition = CalcUtils.maxInt(samplePositions);

		// Below 3000 the axis spans 3000 with 3 divisions; 3000 to 3999 spans 4000 with 4
		// divisions.
		if (maxPosition < MAX_SCALE_HIGH)
		{
			scaleMax = MAX_SCALE_HIGH;
			timeDivisions = 4;
			xScale = (float) scaleMax / plotWidth;
			if (maxPosition < MAX_SCALE_LOW)
			{
				scaleMax = MAX_SCALE_LOW;
				timeDivisions = 3;
				// With 3 divisions the labels span 40/3 = 13 columns each, 39 in all, so one
				// column width is left out of the mapping.
				xScale = ((float) (scaleMax) / (plotWidth - columnWidth));
			}
		}
		else
		{
			// sonst: neues Maximum ist das kleinere nächste Vielfache von 3000 bzw. 4000
			if ((MAX_SCALE_LOW * ((maxPosition / MAX_SCALE_LOW) + 1)) < (MAX_SCALE_HIGH * ((maxPosition / MAX_SCALE_HIGH) + 1)))
			{
				scaleMax = MAX_SCALE_LOW * ((maxPosition / MAX_SCALE_LOW) + 1);
				timeDivisions = 3;
				xScale = (float) (scaleMax) / (plotWidth - columnWidth);
			}
			else
			{
				scaleMax = MAX_SCALE_HIGH * ((maxPosition / MAX_SCALE_HIGH) + 1);
				timeDivisions = 4;
				xScale = (float) (scaleMax) / (plotWidth);
			}
		}

		// stepValue is the share of scaleMax per division, in percent. stepCount is the number of
		// grid columns per division.
		stepValue = (float) (100) / timeDivisions;
		stepCount = GRID_COLUMNS / timeDivisions;

		// Finish Measurement
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Replaces the size from super with a screen-based size, ignoring the measure specs.
		setMeasuredDimension((int) viewWidth, (int) (viewHeight));
	}

	public void setAreYLabels(boolean areYLabels)
	{
		this.areYLabels = areYLabels;
	}

	/**
	 * x in view pixels; the cursor clamps it to the data range when drawing.
	 */
	public void setFingers(float xx)
	{
		fingerX = xx;
		invalidate();
	}

	/**
	 * Without a top bar refresh does nothing and the cursor labels are not updated.
	 */
	public void setTopLeiste(TopButtonView topLeiste)
	{
		this.topBar = topLeiste;
	}

	TopButtonView topBar;
}
