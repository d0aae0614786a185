/*
 * Draws a test-drive instrument panel with OpenGL ES 1.x as a GLSurfaceView renderer.
 * onSurfaceCreated fetches the shared TestDriveState controller and sets blend and cull state.
 * onSurfaceChanged builds every mesh and texture for the new size and sets an orthographic
 * projection, and onDrawFrame draws them each frame. Callers push values in through the setters
 * (angles, highlight flags, digit values, highlight index, face colours), and the next frame reads
 * those fields. The controller's measure state decides what appears: rotating drum dials only in
 * the NOT_CONNECTED, UPDATING and CANCEL states, plus a status badge, seven tick segments and the
 * digit block.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import com.valdatia.testdrive.control.PanelController;
import com.valdatia.testdrive.render.Mesh;
import com.valdatia.testdrive.render.Mesh.Primitive;

import app.lifecycle.AppBase;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the instrument cluster with OpenGL ES.
 */
public class GaugeRenderer implements GLSurfaceView.Renderer {
	/**
	 * Assigned in onSurfaceCreated; onSurfaceChanged and onDrawFrame dereference it, so they rely
	 * on that callback having run first.
	 */
	private PanelController		controller;
	/**
	 * Set through setContext; onSurfaceChanged and createBadge load resources through it, so it
	 * must be set before the surface is sized.
	 */
	private Context context;
	/**
	 * Surface size in pixels, stored in onSurfaceChanged; every placement in onDrawFrame is a
	 * fraction of these.
	 */
	private int			width, height;
	//
	private DigitRenderer digits;

	//
	private Mesh dial;
	/**
	 * Rounded-rectangle line loop drawn around each dial, tinted orange when that side's highlight
	 * flag is set.
	 */
	private Mesh ringOutline;
	/**
	 * Disc and rim circle of radius 0.34 × height whose colour arrays setFaceColors replaces.
	 */
	private Mesh waterFill, waterRim;
	/**
	 * Dim outline, bright outline and filled versions of one tick segment; drawTickSegment picks
	 * among them.
	 */
	private Mesh tickRing, tickRingAlt,	tickMarks;
	private Mesh 		  frame, glassOverlay;
	/**
	 * Textured squares built by createBadge; onDrawFrame shows one of them depending on the
	 * measure state.
	 */
	private Mesh	 onlineBadge, offlineBadge;
	//
	private float[] 	polarToXY(float a, float deg) {
		// Returns {a·sin, a·cos} of deg degrees. Callers that use (p[1], p[0]) as (x, y) get a
		// point deg degrees counterclockwise from +x; for example, polarToXY(10, 90) gives about
		// {10, 0}.
		float[] p = new float[2];
		p[0] = (float) (a * Math.sin(Math.toRadians(deg)));
		p[1] = (float) (a * Math.cos(Math.toRadians(deg)));
		return p;
	}

	// angles
	private float needleAngle = -9;
	/**
	 * Both angles start at -9 and stay there until a setter or rotate call normalises them.
	 */
	private float secondAngle = -9;

	/**
	 * Dial radius of 0.38 × height; it also sets the orthographic depth range of ±2 × radius.
	 */
	private float radius;

	// digit rendering
	private int		displayValue;
	private int		secondValue;
	//
	private int		highlightIndex;

	// flags
	private boolean leftHighlight = false;
	private boolean rightHighlight = false;
	/**
	 * Reset at the start of every frame and set only in states with a measurement to show; it
	 * steers digit placement and label choice.
	 */
	boolean hasResult = false;

	// gear index from needle angle
	private int		gearIndex() 	{ return Math.round((needleAngle - 15) / 24f); }

	/**
	 * Adding 360 before % maps inputs from -360 upward into 0..359, so -30 becomes 330 and 400
	 * becomes 40; Java's % keeps the dividend's sign, so inputs below -360 stay negative.
	 */
	public void 	setSecondAngle(float degrees)	{ this.secondAngle = (360 + degrees) % 360; }
	public void		setNeedleAngle(float degrees) 	{ this.needleAngle = (360 + degrees) % 360; }
	//
	public void		setRightHighlight(boolean active) { this.rightHighlight = active;}
	public void		setLeftHighlight(boolean active)  { this.leftHighlight = active;}
	//
	public void		setNeedleHighlight(boolean active){
		// Sets both side flags together, so both dial outlines switch colour at once.
		this.leftHighlight = active;
		this.rightHighlight = active;
	}
	public float	getWidth() 	{ return width;}
	public float	getHeight(){ return height; }
	public float	getRadius(){ return radius; }
	public float	getNeedleAngle() { return needleAngle; }
	public float	getSecondAngle() { return secondAngle; }

 	//
	public void 	setContext(Context c) 		{ context = c; }
	public void		setDisplayValue(int i)		{ this.displayValue = i; }
	public void		setSecondValue(int i)		{ this.secondValue = i; }
	/**
	 * Decides which tick segments drawTickSegment fills; setValue and setLevel below forward here
	 * too.
	 */
	public void		setHighlightIndex(int i)	{ this.highlightIndex = i; }
	public void		setEnabled(boolean b) {}
	public void		setBlocked(boolean b) {}
	public void		setValue(int i)			{ setHighlightIndex(i); }
	public void		setLevel(int i)			{ setHighlightIndex(i); }
	/**
	 * Forwards to setFaceColors, where true picks the green tones and false the blue ones.
	 */
	public void		setActive(boolean winner)	{ setFaceColors(winner); }

	/**
	 * Adds a relative turn with the same normalisation as setNeedleAngle; for example, 350 plus 20
	 * gives 10.
	 */
	public void		rotateNeedle(float deg) {
		needleAngle = (360 + needleAngle + deg) % 360;
	}

	public void		rotateSecond(float deg) {
		secondAngle = (360 + secondAngle + deg) % 360;
	}

	/**
	 * Rebuilds the per-vertex colours of the water meshes. The fill array holds 16 × 90 + 8 = 1448
	 * floats, which is 362 RGBA entries for its 362 vertices, with entry 0 (the centre) lighter.
	 * The rim array holds 1444 floats, or 361 entries. The null checks let this run before
	 * onSurfaceChanged has built the meshes.
	 */
	public void		setFaceColors(boolean winner){
		// water tone
		if(winner) {
			float [] cols = new float[16 * 90 + 8];
			int j = 0;
			cols[j++] = 0f;
			cols[j++] = .4f;
			cols[j++] = 0;
			cols[j++] = 1f;
			// i runs 4, 8 … 1444, which is 361 entries, so the last write lands at index 1447, the
			// final slot.
			for (int i = 4;i < 360*4 + 5;i+=4) {
				cols[i+0] = 0f;
				cols[i+1] = .2f;
				cols[i+2] = 0f;
				cols[i+3] = 1f;
			}
			if  (waterFill!=null) waterFill.setColors(cols);
			cols = new float[ 16 * 90 + 4];
			// i runs 0 … 1440, filling all 361 rim entries up to index 1443.
			for (int i= 0;i < (4*360 + 1);i+=4) {
				cols[i+0] = 0f;
				cols[i+1] = .2f;
				cols[i+2] = 0f;
				cols[i+3] = 1f;

			}
			if (waterRim!=null )waterRim.setColors(cols);

		}else {
			float [] cols = new float[16 * 90 + 8];
			int j = 0;
			cols[j++] = 0f;
			cols[j++] = .36f;
			cols[j++] = .49f;
			cols[j++] = 1f;
			for (int i = 4;i < 360*4 + 5;i+=4) {
				cols[i+0] = 0f;
				cols[i+1] = .25f;
				cols[i+2] = .35f;
				cols[i+3] = 1f;
			}
			if  (waterFill!=null) waterFill.setColors(cols);
			cols = new float[ 16 * 90 + 4];
			for (int i= 0;i < (4*360 + 1);i+=4) {
				cols[i+0] = 0f;
				cols[i+1] = .25f;
				cols[i+2] = .35f;
				cols[i+3] = 1f;

			}
			if (waterRim!=null )waterRim.setColors(cols);

		}
	}


	/**
	 * Builds a size × size textured square centred on the origin from a raw bitmap resource.
	 * size/2 uses integer division, so a size of 101 puts the corners at ±50. Texture t is 1 on
	 * the bottom edge and 0 on the top, so a bitmap stored top row first shows upright.
	 */
	public Mesh createBadge(int w, int size, int resId) {

		Mesh m = new Mesh(	4,
				false,
				true,
				false,
				true,
				false,
				4, 1);
		//
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		Bitmap b1 = BitmapFactory.decodeStream(context.getResources()
				.openRawResource(resId), null, opt);

		// Each setTexCoord precedes the addVertex it pairs with. The corners run counterclockwise,
		// and because front faces are clockwise and culled, that winding keeps the fan visible.
		m.setTexCoord(0, 1);
		m.addVertex(-size/2, -size/2, 0);
		m.setTexCoord(1, 1);
		m.addVertex(size/2, -size/2, 0);
		m.setTexCoord(1, 0);
		m.addVertex(size/2, size/2, 0);
		m.setTexCoord(0, 0);
		m.addVertex(-size/2, size/2, 0);

		m.loadTextureNoRecycle(b1, Mesh.Filter.Linear, Mesh.Filter.Linear,
				Mesh.WrapMode.ClampToEdge, Mesh.WrapMode.ClampToEdge);
		return m;
	}

	/**
	 * Each frame clears the buffers, resets the modelview and reads the measure state once. It
	 * then draws the badge, the dials (offline states only), seven tick segments and the digit
	 * block. Each push is matched by a pop, and the ±0.24 × width tick shift is undone by an
	 * opposite translate, so every element starts from the same base transform.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// While this flag is off the frame returns before even clearing.
		if (!DD_MessungNEW.isEnabled) return;
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GLES10.GL_MODELVIEW);
	 	hasResult = false;
		GLES10.glLoadIdentity();
		TestDriveState.MeasureState state
			= controller.getMeasureState();
		// status badge
		if (onlineBadge != null) {
			Mesh lm;
			// NOT_CONNECTED, UPDATING and CANCEL form the offline group tested four times in this
			// method. The offline badge sits at (0.74w, 0.48h) and the online one 0.24w further
			// left; for a 1000-pixel width that is x = 500 instead of 740.
			if (state == TestDriveState.MeasureState.NOT_CONNECTED
					|| state == TestDriveState.MeasureState.UPDATING
					|| state == TestDriveState.MeasureState.CANCEL)   {
				GLES10.glPushMatrix(); {
					GLES10.glTranslatef(width * 0.74F, height * 0.48F, 0);
					lm = offlineBadge;
				}
			}else {
				GLES10.glPushMatrix(); {
	 			GLES10.glTranslatef(-width * 0.24F, 0, 0);
				GLES10.glTranslatef(width * 0.74F, height * 0.48F, 0);
					lm = onlineBadge;
				}
			}
			// Pops the matrix pushed in whichever branch ran.
			lm.draw(Primitive.TriangleFan);
			GLES10.glPopMatrix();
		}

		// dials, only while not connected
		if (
				(state == TestDriveState.MeasureState.NOT_CONNECTED
				|| state == TestDriveState.MeasureState.UPDATING
				|| state == TestDriveState.MeasureState.CANCEL)
			) {
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.10F, height * 0.5F, 0);
				// Rotating about the x axis turns the drum built in onSurfaceChanged, whose circle
				// lies in the y-z plane, so the angle scrolls its texture past the viewer.
				GLES10.glRotatef(secondAngle, 1, 0, 0);
			 	int layer = 0;
				// On the left drum, these two test types pick layer 1 or 2 from the speed-unit
				// preference; every other test keeps layer 0.
				if (controller.getTestType() == TestDriveState.TestType.ELASTIZITAET
					|| controller.getTestType() == TestDriveState.TestType.VERZOEGERUNG) {
					layer = (AppBase.getPrefs().speedUnit.isKmH()) ? 1 : 2;
				}
			 	dial.drawLayer(Primitive.TriangleStrip, layer);
			}
			GLES10.glPopMatrix();
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.1F, height * 0.5F, 0);
				// The frame strip winds clockwise and would be culled, so culling is switched off
				// for it and back on afterwards.
				GLES10.glDisable(GLES10.GL_CULL_FACE);
				frame.draw(Primitive.TriangleStrip);
				GLES10.glEnable(GLES10.GL_CULL_FACE);
			}
			GLES10.glPopMatrix();
			// right dial
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.30F, height * 0.5F, 0);
				GLES10.glRotatef(needleAngle, 1, 0, 0);
				int layer = 0;
				// On the right drum, quarter-mile uses layer 3 or 4 by the distance preference,
				// VERZOEGERUNG uses 0, and any other test uses 1 or 2 by the speed preference.
				if (controller.getTestType() == TestDriveState.TestType.QUARTERMILE)
					layer	= (AppBase.getPrefs().distanceUnit.isFeet()) ? 3 : 4;
			    else if (controller.getTestType() == TestDriveState.TestType.VERZOEGERUNG)
					layer = 0;
				else
					layer = (AppBase.getPrefs().speedUnit.isKmH()) ? 1 : 2;
				dial.drawLayer(Primitive.TriangleStrip, layer);
		 	}
			GLES10.glPopMatrix();
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.30F, height * 0.5F, 0);
				GLES10.glDisable(GLES10.GL_CULL_FACE);
				frame.draw(Primitive.TriangleStrip);
				GLES10.glEnable(GLES10.GL_CULL_FACE);
		 	}
			GLES10.glPopMatrix();
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.30F, height * 0.5F, 0);
				// Orange when the right highlight is on; the colour is reset to white after the
				// outline so later draws don't start from orange.
				if (rightHighlight)
					GLES10.glColor4f(1, 0.59f, 0.09f, 1);
				else
					GLES10.glColor4f(1, 1, 1, 1);
				ringOutline.drawLayer(Primitive.LineLoop, 0);
				GLES10.glColor4f(1, 1, 1, 1);
			}
			GLES10.glPopMatrix();
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.10F, height * 0.5F, 0);
				if (leftHighlight)
					GLES10.glColor4f(1, 0.59f, 0.09f, 1);
				else
					GLES10.glColor4f(1, 1, 1, 1);
				ringOutline.drawLayer(Primitive.LineLoop, 0);
				GLES10.glColor4f(1, 1, 1, 1);
			}
			GLES10.glPopMatrix();
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.30F, height * 0.5F, 0);
				// The white quad at 10 % alpha is blended over the dial with the blend function
				// set in onSurfaceCreated.
				glassOverlay.draw(Primitive.TriangleFan);
			}
			GLES10.glPopMatrix();
			GLES10.glPushMatrix();
			{
				GLES10.glTranslatef(width * 0.10F, height * 0.5F, 0);
				glassOverlay.draw(Primitive.TriangleFan);
			}
			GLES10.glPopMatrix();
		}
		// Centre shared by all seven tick segments.
		float cx = width * 0.74F;
		float cy = height * 0.48F;

		  // Outside the offline states the whole tick group moves 0.24 × width left, to the spot
		  // where the online badge is drawn; the opposite translate after the segments restores
		  // the matrix.
		  if ((!(state == TestDriveState.MeasureState.NOT_CONNECTED
					|| state == TestDriveState.MeasureState.UPDATING
				|| state == TestDriveState.MeasureState.CANCEL)
		  )) {
			GLES10.glTranslatef(-width * 0.24F, 0, 0);

		}
		GLES10.glPushMatrix();
		GLES10.glTranslatef(width * 0.74F, height * 0.48F, 0);
		GLES10.glPopMatrix();

		// ring markers
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		// The segments sit 36° apart, at -36, 0, 36, 72, 108, 144 and 180 degrees, with indices 12
		// down to 0. For example, highlightIndex 5 fills segments 0, 2 and 4, while 6 would also
		// give segment 6 the bright outline.
		GLES10.glRotatef(-(180 / 5),0,0,1);
		drawTickSegment(12);
		GLES10.glPopMatrix();
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		drawTickSegment(10);
		GLES10.glPopMatrix();
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		GLES10.glRotatef((180 / 5),0,0,1);
		drawTickSegment(8);
		GLES10.glPopMatrix();
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		GLES10.glRotatef((360 / 5),0,0,1);
		drawTickSegment(6);
		GLES10.glPopMatrix();
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		GLES10.glRotatef(((360* 3) / 10),0,0,1);
		drawTickSegment(4);
		GLES10.glPopMatrix();
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		GLES10.glRotatef(180- ((360 / 2) / 5),0,0,1);
		drawTickSegment(2);
		GLES10.glPopMatrix();
		GLES10.glPushMatrix();
		GLES10.glTranslatef(cx, cy, 0);
		GLES10.glRotatef(180,0,0,1);
		drawTickSegment(0);
		GLES10.glPopMatrix();

		if ((!(state == TestDriveState.MeasureState.NOT_CONNECTED
				|| state == TestDriveState.MeasureState.UPDATING
				|| state == TestDriveState.MeasureState.CANCEL)
		)) {
			GLES10.glTranslatef(width * 0.24F, 0, 0);

		}
		// Opens the digit block's matrix, which is popped after the last digit call; the
		// translates below place it by state.
		GLES10.glPushMatrix();
 		// Running and FINISHED states set hasResult; every other state leaves it false and puts
 		// the digits at (0.48w, 0.43h).
 		if (		state == TestDriveState.MeasureState.START_REQUESTED
				|| 	state == TestDriveState.MeasureState.START_PENDING
				|| 	state == TestDriveState.MeasureState.START_ENABLED
				|| 	state == TestDriveState.MeasureState.MEASURING_STARTED
				|| 	state == TestDriveState.MeasureState.MEASURING
				|| 	state == TestDriveState.MeasureState.MEASURING_END
				|| 	state == TestDriveState.MeasureState.CALCULATING)
		{
			hasResult = true;

			// During a run the block sits at (0.56w, 0.22h), shifted 0.01w left for quarter-mile.
			GLES10.glTranslatef(width*0.56F, height*0.22F,0);
			if (controller.getTestType()
					== TestDriveState.TestType.QUARTERMILE) {
				GLES10.glTranslatef(-width * 0.01F, 0, 0);
			 }
	    } else if (state == TestDriveState.MeasureState.FINISHED){
				hasResult = true;
				// finished
				if (controller.getTestType() == TestDriveState.TestType.VERZOEGERUNG)
					GLES10.glTranslatef(width*0.55F,height*.22F,0);
				else
					GLES10.glTranslatef(width*0.525F,height*.22F,0);

		} else {
			GLES10.glTranslatef(width*0.48F,height*0.43F,0);
		}
		digits.draw();



		if (!hasResult) {
			if (controller.getTestType() == TestDriveState.TestType.QUARTERMILE) {
				// gearIndex rounds (needleAngle − 15) / 24, so each index covers 24° of needle
				// turn. A needle at 327° gives 312 / 24 = 13, which takes the drawStart branch for
				// either unit.
				int g = gearIndex();
				if (AppBase.getPrefs().distanceUnit.isFeet() ? ( g == 13 || g == 11): (g == 11 || g == 14 || g == 13 || g == 12))
					digits.drawStart();
				else 	digits.drawMileLabel((AppBase.getPrefs().distanceUnit.isFeet()));
			} else
				digits.drawKmLabel(AppBase.getPrefs().speedUnit.isKmH());
		}
		else if (state == TestDriveState.MeasureState.FINISHED) {
			// In FINISHED, every test except VERZOEGERUNG calls drawMile; VERZOEGERUNG calls
			// drawSpeedUnit with the distance preference.
			if (controller.getTestType() != TestDriveState.TestType.VERZOEGERUNG) {
				digits.drawMile();
			} else
				digits.drawSpeedUnit(AppBase.getPrefs().distanceUnit.isFeet());
		} else if (state == TestDriveState.MeasureState.MEASURING) {
			// MEASURING is the only running state with a label here; START_REQUESTED through
			// CALCULATING otherwise add none.
			if (controller.getTestType() != TestDriveState.TestType.QUARTERMILE)
				digits.drawEnd(AppBase.getPrefs().speedUnit.isKmH());
			else
				digits.drawSpeedUnit(AppBase.getPrefs().distanceUnit.isFeet());
		}


			    // Offline states also call drawFinish and drawZero after the label chosen above.
			    if (state == TestDriveState.MeasureState.NOT_CONNECTED
					|| state == TestDriveState.MeasureState.UPDATING
				|| state == TestDriveState.MeasureState.CANCEL)
					{
					digits.drawFinish();
					digits.drawZero();

				}
			digits.drawSpeedDigit(
									displayValue,
									AppBase.getPrefs().speedUnit.isKmH(),
									hasResult);

			// Mode 3 shows the second value through drawOnesDigit with the distance preference;
			// any other mode uses drawTensDigit with the speed preference.
			if (controller.getMode() != 3)
				digits.drawTensDigit(
									 secondValue,
									 AppBase.getPrefs().speedUnit.isKmH(),
									 hasResult);
			else
				digits.drawOnesDigit(
									 secondValue,
									 AppBase.getPrefs().distanceUnit.isFeet(),
									 hasResult);
			digits.release();
			GLES10.glPopMatrix(); // pairs the push before the digit block
	}
	/**
	 * Draws one segment relative to highlightIndex: below it, filled marks plus the bright
	 * outline; equal to it, the bright outline alone; above it, the dim outline. With
	 * highlightIndex -1 every segment is dim.
	 */
	private void drawTickSegment(int i) {
		if (highlightIndex > i) {
			tickMarks.draw(Primitive.TriangleStrip);
			tickRingAlt.draw(Primitive.LineLoop);
		}
		else if (highlightIndex == i) {
			tickRingAlt.draw(Primitive.LineLoop);
		}
		else {
			tickRing.draw(Primitive.LineLoop);
		}
	}

	/**
	 * Rebuilds everything that depends on size: the digit renderer, the starting highlight index,
	 * all meshes and textures, the viewport and the projection. Geometry is built in pixels around
	 * the origin, and onDrawFrame translates it into place. On a 1000 × 500 surface, x = -60,
	 * cornerX = 58, dialRadius = 190 and cornerY = 189.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		digits = new DigitRenderer(height, width, gl);

		Bitmap c = Bitmap.createBitmap(100,100, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setColor(Color.RED);
		p.setTextSize(20);
		// Mode 4 starts at 14, above the largest segment index of 12, so all seven segments are
		// filled; other modes start at -1 with none filled.
		if (controller.getMode() == 4) {
			highlightIndex = 24-10;
		} else {
			highlightIndex = -1;
		}
		Canvas cv = new Canvas(c);
		cv.drawCircle(50,50,30,p);

		this.width = width;
		this.height = height;

		// background instruments
		float x = -(0.06F * width);	// flips sign with every dial vertex
		float cornerX = -(x + 2.0F);
		float dialRadius = 0.38F * height;
		float cornerY = dialRadius - 1.0F;

		// highlight ring: rectangle with rounded corners
		float cr = 5; // corner radius

		// Holds 368 vertices: four corner arcs of 91 points, each followed by one edge end point,
		// traced counterclockwise from the top-left corner. With cr = 5 the outline reaches
		// ±(cornerX + 5) across and ±(cornerY + 5) vertically.
		ringOutline = new Mesh(368, false);
		for (int ax = 90; ax <= 180; ax++) {
			float[] p1 = polarToXY(cr, ax);
			ringOutline.setColor(1, 1, 1, 1);
			ringOutline.addVertex(p1[1] - cornerX, p1[0] + cornerY, 0);
		}
		ringOutline.setColor(1, 1, 1, 1);
		ringOutline.addVertex(-cornerX - cr, -cornerY, 0);

		for (int ax = 180; ax <= 270; ax++) {
			float[] p1 = polarToXY(cr, ax);
			ringOutline.setColor(1, 1, 1, 1);
			ringOutline.addVertex(p1[1] - cornerX, p1[0] - cornerY, 0);
		}
		ringOutline.setColor(1, 1, 1, 1);
		ringOutline.addVertex(cornerX, -cornerY - cr, 0);

		for (int ax = 270; ax <= 360; ax++) {
			float[] p1 = polarToXY(cr, ax);
			ringOutline.setColor(1, 1, 1, 1);
			ringOutline.addVertex(p1[1] + cornerX, p1[0] - cornerY, 0);
		}
		ringOutline.setColor(1, 1, 1, 1);
		ringOutline.addVertex(cornerX + cr, cornerY, 0);

		for (int ax = 0; ax<=90; ax++) {
			float[] p1 = polarToXY(cr, ax);
			ringOutline.setColor(1, 1, 1, 1);
			ringOutline.addVertex(p1[1] + cornerX, p1[0] + cornerY, 0);
		}
		ringOutline.setColor(1, 1, 1, 1);
		ringOutline.addVertex(-cornerX, cornerY + cr, 0);

		radius = dialRadius;
		// Holds 363 vertices: a start point, 361 from the loop and a closing point, with five
		// texture layers.
		dial = new Mesh(363, true, true, false, true, false, 363, 5);
		dial.setColor(0.8f,0.8f,0.8f,1);
		dial.setTexCoord(0,1);
		dial.addVertex(x, 0, dialRadius);
		float u = 1;

		// Each degree adds a point on the dialRadius circle in the y-z plane while x alternates
		// between ±0.06 × width, so the strip zigzags between two rims into a drum along x. t
		// falls by 1/360 per step so the texture wraps once around the drum, and s is 0 or 1 by
		// side.
		for (int deg = 0; deg <= 360; deg++) {
			x *= -1;
			float[] ap = polarToXY(dialRadius,deg);
			u-=1f/360f;
			dial.setColor(0.8f,0.8f,0.8f,1);
			dial.setTexCoord(x < 0 ? 0 : 1, u);
			dial.addVertex(x, ap[0], ap[1]);
		}

		dial.setColor(0.8f,0.8f,0.8f,1);
		dial.setTexCoord(1,0);
		// After 361 flips x ends at +0.06 × width, so mirroredX is -0.06 × width; the frame quad
		// below reuses both.
		float mirroredX = -1.0F * x;
		dial.addVertex(mirroredX, 0, dialRadius);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		Resources res = context.getResources();

		// Five textures are loaded, matching the layer count of 5 given to the constructor and the
		// layer values 0 to 4 chosen in onDrawFrame.
		dial.loadTexture(  ScaleLabels.renderScale(ScaleLabels.blankMarks),
						   	Mesh.Filter.Linear,
						   Mesh.Filter.Linear,
						   Mesh.WrapMode.ClampToEdge,
						   Mesh.WrapMode.ClampToEdge);
		dial.loadTexture(  ScaleLabels.renderScale(ScaleLabels.speedMarks),
				Mesh.Filter.Linear,
				Mesh.Filter.Linear,
				Mesh.WrapMode.ClampToEdge,
				Mesh.WrapMode.ClampToEdge);
		dial.loadTexture(  ScaleLabels.renderScale(ScaleLabels.timeMarks),
				Mesh.Filter.Linear,
				Mesh.Filter.Linear,
				Mesh.WrapMode.ClampToEdge,
				Mesh.WrapMode.ClampToEdge);
 		dial.loadTexture(  ScaleLabels.renderScale(ScaleLabels.distanceMarksM),
				Mesh.Filter.Linear,
				Mesh.Filter.Linear,
				Mesh.WrapMode.ClampToEdge,
				Mesh.WrapMode.ClampToEdge);
		dial.loadTexture(  ScaleLabels.renderScale(ScaleLabels.distanceMarksFt),
				Mesh.Filter.Linear,
				Mesh.Filter.Linear,
				Mesh.WrapMode.ClampToEdge,
				Mesh.WrapMode.ClampToEdge);

		float waterRadius = 0.34f * height;
		// water
		waterFill = new Mesh(362, true);
		// These colours match setFaceColors(false), whose arrays are sized for the 362 fill and
		// 361 rim vertices built here.
		waterFill.setColor(0,0.36f, 0.49f,1f);
		waterFill.addVertex(mirroredX, 0, 1 );
		for (int deg = 0; deg <= 360; deg++) {
			float ap[] = polarToXY(waterRadius, deg);
			waterFill.setColor(0,0.25f,0.35f,1f);
			waterFill.addVertex(ap[1], ap[0], 1);
		}

		waterRim = new Mesh(361, true);
		for (int deg = 0; deg <= 360; deg++) {
			float ap[] = polarToXY(waterRadius, deg);
			waterRim.setColor(0,0.25f,0.35f,1);
			waterRim.addVertex(ap[1], ap[0], 0);
		}

		// more markers
		tickRing = new Mesh(65, true);
		// Outline of one segment from 2° to 34°: 33 points on dialRadius going out and 32 on the
		// outer radius 0.48 × height coming back, 65 in all.
		for (int j = 2; j <= 34; j++) {
			float[] p1 = polarToXY(dialRadius, j);
			tickRing.setColor(1, 1, 1, 1f);
			tickRing.addVertex(p1[1], p1[0], 0);
		}
		float rr = 0.48f * height;
		for (int j = 34; j > 2; j--) {
			float[] p2 = polarToXY(rr, j);
			tickRing.setColor(0.8f, 0.8f, 0.8f, 0.8f);
			tickRing.addVertex(p2[1], p2[0], 0);
		}
		// A strip alternating inner and outer points fills the segment, one pair per degree.
		tickMarks = new Mesh(67, true);
		for (int j = 2; j <= 34; j++) {
			int d = j;
			float[] p1 = polarToXY(dialRadius,d);
			tickMarks.setColor(1,1,1,1);
			tickMarks.addVertex(p1[1], p1[0], 0);
			if (j != 2) {
				float[] p2 = polarToXY(rr,d);
				tickMarks.setColor(0.3f,0.3f,0.3f,1);
				tickMarks.addVertex(p2[1], p2[0], 0);
			} else {
				// At 2° the outer point is taken at 3°.
				float[] p2 = polarToXY(rr,3);
				tickMarks.setColor(0.3f,0.3f,0.3f,1);
				tickMarks.addVertex(p2[1], p2[0], 0);
			}
		}
		// alt
		tickRingAlt = new Mesh(65, true);
		for (int j = 2; j <= 34; j++) {
			float[] p1 = polarToXY(dialRadius, j);
			tickRingAlt.setColor(1, 1, 1, 1f);
			tickRingAlt.addVertex(p1[1], p1[0], 0);
		}
		for (int j = 34; j > 2; j--) {
			float[] p2 = polarToXY(rr, j);
			tickRingAlt.setColor(1f,1f,1f,1);
			tickRingAlt.addVertex(p2[1], p2[0], 0);
		}

		// frame and glass
		frame = new Mesh(4, true, true, false, true, false,4,1);
		// The quad spans the drum width (x to mirroredX) and ±dialRadius.
		frame.setTexCoord(0, 1);
		frame.setColor(0,0,0,1f);
		frame.addVertex(x, -dialRadius, 0);
		frame.setTexCoord(1, 1);
		frame.setColor(0,0,0,1f);
		frame.addVertex(mirroredX, -dialRadius, 0);
		frame.setTexCoord(0, 0);
		frame.setColor(0,0,0,1f);
		frame.addVertex(x, dialRadius, 0);
		frame.setTexCoord(1, 0);
		frame.setColor(0,0,0,1f);
		frame.addVertex(mirroredX, dialRadius, 0);
		Bitmap b2 = BitmapFactory.decodeStream(res.openRawResource(IconIds.frameIcon), null, opt);
		 	frame.loadTexture(b2, Mesh.Filter.Linear,Mesh.Filter.Linear, Mesh.WrapMode.ClampToEdge, Mesh.WrapMode.ClampToEdge);


		// glass
		float glassX = cornerX + 3;
		// The glass quad spans ±(cornerX + 3) across and ±0.07 × height vertically.
		double glassY = height * 0.07;
		glassOverlay = new Mesh(4, true);
		glassOverlay.setColor(1, 1, 1, .1f);
		glassOverlay.addVertex(-glassX, (float) glassY, 0);
		glassOverlay.setColor(1, 1, 1, .1f);
		glassOverlay.addVertex(-glassX, (float) -glassY, 0);
		glassOverlay.setColor(1, 1, 1, .1f);
		glassOverlay.addVertex( glassX, (float) -glassY, 0);
		glassOverlay.setColor(1, 1, 1, .1f);
		glassOverlay.addVertex( glassX, (float) glassY, 0);

		// Badges measure twice waterRadius, which is 340 pixels on a surface 500 pixels high.
		int badgeSize = (int) (waterRadius * 2.0F);
		onlineBadge = createBadge(width, badgeSize, IconIds.onlineIcon);
		offlineBadge = createBadge(width, badgeSize, IconIds.offlineIcon);

		GLES10.glViewport(0, 0, width, height);
		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadIdentity();

		// Puts the origin at the bottom-left with one unit per pixel; a depth of ±2 × radius keeps
		// the turning drums, whose z stays within ±radius, from being clipped.
		GLES10.glOrthof(0, width, 0, height,
				-radius * 2, radius * 2);
 		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);

		// When the surface is rebuilt in FINISHED, the face colours and highlight are restored: 14
		// fills every segment, and -1 clears them for VERZOEGERUNG.
		if (controller.getMeasureState() == TestDriveState.MeasureState.FINISHED) {
			setFaceColors(true);
			if (controller.getTestType() != TestDriveState.TestType.VERZOEGERUNG)
				controller.getGauge().setHighlightIndex(14);
			else
				controller.getGauge().setHighlightIndex(-1);
		}
	}

	/**
	 * Runs first for each new GL context: fetches the controller, registers this renderer with it,
	 * and sets GL state that lasts for the context's life.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		controller = TestDriveState.getInstance();
		controller.addGauge(this);
		highlightIndex = -1;
		// Alpha blending is what lets the 10 % glass quads show the dials through them.
		GLES10.glEnable(GLES10.GL_BLEND);
		GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		GLES10.glHint(GLES10.GL_PERSPECTIVE_CORRECTION_HINT, GLES10.GL_NICEST);
		GLES10.glEnable(GLES10.GL_LINE_SMOOTH);
		GLES10.glShadeModel(GLES10.GL_SMOOTH);
		GLES10.glClearColor(0, 0, 0, 1);

		// clockwise
		GLES10.glFrontFace(GLES10.GL_CW);
		// cull front faces
		GLES10.glCullFace(GLES10.GL_FRONT);
		// enable culling
		GLES10.glEnable(GLES10.GL_CULL_FACE);

	}
}
