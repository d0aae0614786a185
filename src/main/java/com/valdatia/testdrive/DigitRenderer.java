/*
 * Builds one 1024x1024 GL texture atlas of white text labels and scale numbers, then draws single
 * items at fixed fractions of the screen width and height. The constructor fills the atlas at
 * once; each frame opens with draw(), places items through the draw* methods and closes with
 * release(). The four 16-entry number arrays hold "0" at index 0 and fifteen ScaleLabels marks
 * after it, and the digit methods read them backwards.
 */
package com.valdatia.testdrive;

import android.graphics.Paint;

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.testdrive.render.TextureAtlas;

import javax.microedition.khronos.opengles.GL10;

/**
 * Ziffern rendern
 */
public class DigitRenderer {
	/**
	 * Screen size in pixels; the atlas frame and every item position scale from these.
	 */
	private int width;
	private int height;
	/**
	 * Text heights are 15% and 7% of screen height, so 800 pixels give 120 and 56.
	 */
	private float largeTextSize;
	private float smallTextSize;

	private GL10 gl;
	private Paint largePaint;
	private Paint smallPaint;

	private TextureAtlas glAtlas;

	private int[] textIds = new int[10]; // 0. ".", 1. "-", 2.-5. und 8. Ressourcentexte, 6. START, 7. mile
	/**
	 * Filled from ScaleLabels.distanceMarksM, using mileFractionLabel's text when it returns one.
	 */
	private int[] speedIds = new int[16];
	/**
	 * Same as speedIds but from distanceMarksFt.
	 */
	private int[] speedTextIds = new int[16];
	/**
	 * Plain integers from ScaleLabels.speedMarks.
	 */
	private int[] secondsIds = new int[16];
	/**
	 * Plain integers from ScaleLabels.timeMarks.
	 */
	private int[] minutesIds = new int[16];
	/**
	 * All three channels are 0xff, so both paints draw opaque white.
	 */
	private int[] colorRgb = new int[3];


	/**
	 * Takes height before width; the atlas is loaded here, so it exists before the first draw().
	 */
	public DigitRenderer(int height, int width, GL10 gl) {
		colorRgb[0] = 0xff;
		colorRgb[1] = colorRgb[0];
		colorRgb[2] = colorRgb[0];
		this.width = width;
		this.height = height;
		this.gl = gl;
		largeTextSize = height * 0.15F;
		smallTextSize = height * 0.07F;
		loadTextures(gl);
	}


	/**
	 * Opens an atlas frame; call it before any draw* method and close the frame with release().
	 */
	public void draw() {
		glAtlas.beginDraw(gl, width, height);
	}

	public void drawSpeedUnit(boolean km) {
		if (km)
			glAtlas.drawItem(gl, width * 0.5f, height * 0.3f, textIds[4]);
		else {
			glAtlas.drawItem(gl, width * 0.5f, height * 0.3f, textIds[5]);
		}
	}

	/**
	 * pos is counted from the end: 0 reads index 15, the last scale mark, and 15 reads index 0,
	 * the "0" label; values outside 0..15 throw ArrayIndexOutOfBoundsException. km picks the
	 * speedMarks labels, otherwise the timeMarks labels.
	 */
	public void drawSpeedDigit(int pos, boolean km, boolean third) {
		float xoff = third ? 0.38f : 0.615f;
		if (km)
			glAtlas.drawItem(gl, width * xoff, height * 0.165f, secondsIds[15 - pos]);
		else {
			glAtlas.drawItem(gl, width * xoff, height * 0.165f, minutesIds[15 - pos]);
		}
	}

	/**
	 * Same labels as drawSpeedDigit, only further right.
	 */
	public void drawTensDigit(int pos, boolean km, boolean third) {
		float xoff = third ? 0.62f : 0.865f;
		if (km)
			glAtlas.drawItem(gl, width * xoff, height * 0.165f, secondsIds[15 - pos]);
		else {
			glAtlas.drawItem(gl, width * xoff, height * 0.165f, minutesIds[15 - pos]);
		}
	}

	/**
	 * Same position as drawTensDigit but reads the distanceMarksM labels for km and the
	 * distanceMarksFt labels otherwise.
	 */
	public void drawOnesDigit(int pos, boolean km, boolean third) {
		float xoff = third ? 0.62f : 0.865f;
		if (km)
			glAtlas.drawItem(gl, width * xoff, height * 0.165f, speedIds[15 - pos]);
		else {
			glAtlas.drawItem(gl, width * xoff, height * 0.165f, speedTextIds[15 - pos]);
		}
	}

	public void drawKmLabel(boolean km) {
		if (km)
			glAtlas.drawItem(gl, width * 0.42f, height * 0.49f, textIds[2]);
		else {
			glAtlas.drawItem(gl, width * 0.42f, height * 0.49f, textIds[3]);
		}
	}

	/**
	 * Uses the same two labels as drawSpeedUnit, at the drawKmLabel position.
	 */
	public void drawMileLabel(boolean km) {
		if (km)
			glAtlas.drawItem(gl, width * 0.42f, height * 0.49f, textIds[4]);
		else {
			glAtlas.drawItem(gl, width * 0.42f, height * 0.49f, textIds[5]);
		}
	}

	public void drawStart() {
		glAtlas.drawItem(gl, width * 0.42f, height * 0.49f, textIds[7]);
	}

	public void drawMile() {
		glAtlas.drawItem(gl, width * 0.5f, height * 0.3f, textIds[8]);
	}

	public void drawEnd(boolean km) {
		if (km)
			glAtlas.drawItem(gl, width * 0.5f, height * 0.3f, textIds[2]);
		else {
			glAtlas.drawItem(gl, width * 0.5f, height * 0.3f, textIds[3]);
		}
	}

	public void drawFinish() {
		glAtlas.drawItem(gl, width * 0.74f, height * 0.48f, textIds[6]);
	}

	public void drawZero() {
		glAtlas.drawItem(gl, width * 0.2f, height * 0.5f, textIds[1]);
	}

	public void release(){

		glAtlas.endDraw(gl);

	}

	public void loadTextures(GL10 mygl) {
		String s;


		largePaint = new Paint();
		largePaint.setTextSize(largeTextSize);
		largePaint.setAntiAlias(true);
		largePaint.setARGB(0xff, colorRgb[0], colorRgb[1], colorRgb[2]);
		largePaint.setTypeface(ViewUtils.getTypeface());

		smallPaint = new Paint();
		smallPaint.setTextSize(smallTextSize);
		smallPaint.setAntiAlias(true);
		smallPaint.setARGB(0xff, colorRgb[0], colorRgb[1], colorRgb[2]);
		smallPaint.setTypeface(ViewUtils.getTypeface());


		// The atlas and its texture are made only on the first call; a later call reuses them and
		// starts a new build.
		if (glAtlas == null) {
			glAtlas = new TextureAtlas(true, 1024, 1024);

			glAtlas.createTexture(mygl);
		}

		glAtlas.beginBuild(mygl);

		textIds[0] = glAtlas.addText(mygl, ".", largePaint);
		textIds[1] = glAtlas.addText(mygl, "-", largePaint);
		textIds[2] = glAtlas.addText(mygl, AppBase.getAppContext().getString(StringIds.firstLabelOn), smallPaint);
		textIds[3] = glAtlas.addText(mygl, AppBase.getAppContext().getString(StringIds.firstLabelOff), smallPaint);
		textIds[4] = glAtlas.addText(mygl, AppBase.getAppContext().getString(StringIds.secondLabelOn), smallPaint);
		textIds[5] = glAtlas.addText(mygl, AppBase.getAppContext().getString(StringIds.secondLabelOff), smallPaint);
		textIds[6] = glAtlas.addText(mygl, "START", largePaint);
		textIds[7] = glAtlas.addText(mygl, "mile", smallPaint);
		textIds[8] = glAtlas.addText(mygl, AppBase.getAppContext().getString(StringIds.centerLabel), smallPaint);

		// Index 0 of each number array is "0", so the loop below fills indices 1 to 15 from marks
		// 0 to 14.
		speedIds[0] = glAtlas.addText(mygl, "0", smallPaint);
		speedTextIds[0] = glAtlas.addText(mygl, "0", smallPaint);
		secondsIds[0] = glAtlas.addText(mygl, "0", smallPaint);
		minutesIds[0] = glAtlas.addText(mygl, "0", smallPaint);

		for (int i = 0; i < 15; i++) {
			s = ScaleLabels.mileFractionLabel(ScaleLabels.distanceMarksM[i]);
			// Without a fraction label the mark is shown as a plain integer.
			if (s == null) {
				s = Integer.toString(ScaleLabels.distanceMarksM[i]);
			}
			speedIds[i + 1] = glAtlas.addText(mygl, s, smallPaint);

			s = ScaleLabels.mileFractionLabel(ScaleLabels.distanceMarksFt[i]);
			if (s == null) {
				s = Integer.toString(ScaleLabels.distanceMarksFt[i]);
			}
			speedTextIds[i + 1] = glAtlas.addText(mygl, s, smallPaint);

			secondsIds[i + 1] = glAtlas.addText(mygl, Integer.toString(ScaleLabels.speedMarks[i]), smallPaint);
			minutesIds[i + 1] = glAtlas.addText(mygl, Integer.toString(ScaleLabels.timeMarks[i]), smallPaint);
		}

		// Sends the built atlas to GL; drawItem looks items up by the ids stored above.
		glAtlas.upload(mygl);
	}
}
