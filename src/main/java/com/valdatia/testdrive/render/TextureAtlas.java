package com.valdatia.testdrive.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/*
 * TextureAtlas can load Vector Graphics (Drawable's) and Text Strings into a alpha texture. 
 * These items are then organized in a format suitable for 2D based rendering. 
*/    
public class TextureAtlas {

	private Region currentMesh;

	/*
	 * Container for describing a single vector graphic or text in the texture atlas.
	 */
	private static class Region {
		/*
		 *  Bounds for GL_OES_draw_texture extension.
		 *  In pixel coordinates, crop offset_x, offset_y, crop_width, crop_height.
		 */
		public int[]        bounds;		
		public float        width;
		public float		height;

		public Region(GridMesh mesh, float width, float height, float ascender,
				int offset_x, int offset_y, int crop_width, int crop_height) {
			
			this.width       = width;
			this.height      = height;
			this.bounds = new int[] { offset_x, offset_y, crop_width,
					crop_height };
		}
	}

	private Canvas          canvas;				//Canvas associated with pixelbuffer
	private Bitmap          bitmap;				//The pixel buffer
	private Paint           paint;				//Pen associated with the canvas	
	private int             bitmapHeight;		//Height of pixelbuffer
	private int             bitmapWidth;		//Width of pixelbuffer
	private float           invWidth;			//Inverse width for computing UVs
	private float           invHeight;			//Inverse height for computing UVs	
	private int             cursorX;			//Cursor prepared to drawing in next available space (if any)
	private int             cursorY;
	private int             rowHeight;			//Max height of a row of items
	private int             textureId;			//Texture id for loading pixelbuffer in vram
	private int             state;				//Associated state of the texture
	private boolean         needsSetup = true;	//Set until the first drawItem call
	private ArrayList<Region> meshes = new ArrayList<Region>();
	private boolean         argbFormat;	

	public TextureAtlas(boolean fmtARGB, int texInternalWidth, int texInternalHeight)
	{
		argbFormat   = fmtARGB;			
		// Height and width always round up to a power of two (300 becomes 512).
		bitmapHeight = roundUpPow2(texInternalHeight);
		bitmapWidth  = roundUpPow2(texInternalWidth);
		invWidth     = (float)(1.0 / (double)bitmapWidth);
		invHeight    = (float)(1.0 / (double)bitmapHeight);
		paint        = new Paint();
		paint.setARGB(0, 0, 0, 0);		
		paint.setStyle(Paint.Style.FILL);
				
		state = 0;
	}	

	// Sets the state to newState; the expected state is not checked.
	private void setState(int expectedState, int newState) {
		state = newState;
	}
	
	// Rounds up to a power of two.
	private int roundUpPow2(int x) {
		// Subtracting one keeps exact powers unchanged: 256 stays 256, 257 becomes 512.
		x = x - 1;
		x |= (x >> 1);
		x |= (x >> 2);
		x |= (x >> 4);
		x |= (x >> 8);
		x |= (x >> 16);
		return x + 1;
	}	

	public int addText(GL10 gl, String string, Paint paint) {
		return addItem(gl, null, string, paint);
	}

	// Draw the drawable and left align the text with color.
	public int addItem  (GL10 gl, Drawable image, String string, Paint paint) {		
		return addItemSized(gl, image, string, paint, 0, 0);
	}

	// Draw the drawable and left-align the text with color.
	// When the drawable is too small, minWidth x minHeight will be preferred.
	public int addItemSized  (GL10 gl, Drawable image, String string, Paint paint, int minWidth, int minHeight) {
		setState(State2_Empty, State2_AddingItems);
		boolean hasImage    = image != null;
		boolean hasText     = string != null && paint != null;

		Rect imagePadding = new Rect();
		if (hasImage) {
			image.getPadding(imagePadding);
			minWidth        = Math.max(minWidth, image.getMinimumWidth());
			minHeight       = Math.max(minHeight, image.getMinimumHeight());
		}

		int ascender, descender, width;
		if (hasText) {
			ascender = (int) Math.ceil(-paint.ascent());
			descender = (int) Math.ceil(paint.descent());
			width = (int) Math.ceil(paint.measureText(string));
		} else {
			ascender = descender = width = 0;
		}
		int height = descender + ascender;
		// Text is clipped to the atlas width before the minimum sizes apply, so the width is
		// clamped again below.
		width       = Math.min(bitmapWidth, width);
		height      = Math.max(minHeight, height);
		width       = Math.max(minWidth, width);

		int startX  = cursorX;
		int startY  = cursorY;
		int h               = rowHeight;
		int w               = bitmapWidth;
		if (width > w)
			width = w;
		// An item that does not fit the rest of the row starts a new row below the tallest item so
		// far.
		if (startX + width > w) {
			startX = 0;
			startY += h;
			h = 0;
		}
		int maxH = Math.max(h, height);
		int endX = startX + width;
		// The baseline sits one ascender below the item's top.
		int textY = startY + ascender;
		int endY = startY + height;
		
		if (hasImage) {
			// Needs the canvas from beginBuild; after upload the canvas is null.
			image.setBounds(startX, startY, endX, endY);
			image.draw(canvas);
		}
		
		if (hasText) {
	        canvas.drawText(string, startX, textY, paint);
		}


		float u1 = startX * invWidth ;
		float u2 = endX * invWidth;
		// V runs from the bottom of the texture: with height 256, an item from row 0 to 32 spans v
		// 0.875 to 1.0.
		float v1 = 1.0f - (endY * invHeight);
		float v2 = 1.0f - (startY * invHeight);

		GridMesh mesh = new GridMesh(2, 2);
		mesh.setVertex(0, 0, 0f, 0f, 0f, u1, v1);
		mesh.setVertex(1, 0, width, 0f, 0f, u2, v1);
		mesh.setVertex(0, 1, 0f, height, 0f, u1, v2);
		mesh.setVertex(1, 1, width, height, 0f, u2, v2);

		cursorX = endX;
		cursorY = startY;
		rowHeight = maxH;

		// The crop starts at the bottom row endY with negative height, so rows are read from endY
		// back to startY.
		meshes.add(new Region(mesh, width, height, ascender, startX, endY, width, -height));
		// The index is the handle for drawItem; beginBuild clears the list.
		return meshes.size() - 1;
	}

	public void beginBuild(GL10 gl) {
		setState(State1_NotBegun, State2_Empty);
		meshes.clear();
		cursorX = 0;
		cursorY = 0;
		rowHeight = 0;

		Bitmap.Config fmt = argbFormat ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ALPHA_8;
		bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, fmt);
		canvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.TRANSPARENT);
	}

	// This is pre-draw, the actual draw is called after this with drawItem().
	public void beginDraw(GL10 gl, float width, float height) {
		setState(State1_NotBegun, State3_DrawingItems);
		// Setup draw_texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glShadeModel(GL10.GL_SMOOTH);					
		// Fixed point 16.16: 65536 is 1.0, so the color is opaque white.
		gl.glColor4x(65536, 65536, 65536, 65536);	
		
		// Modelview projection
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// Both matrices are pushed here and popped by endDraw, so the two calls must pair.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// Transformation matrix
		gl.glPushMatrix();
		gl.glLoadIdentity();
	}

	// Restores the matrices saved by beginDraw.
	public void endDraw(GL10 gl) {
		setState(State3_DrawingItems, State1_NotBegun);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	// Generates the texture and sets its parameters.
	public void createTexture(GL10 gl) {
		state = State1_NotBegun;

		// Construct texture handle
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int texture = textures[0];
		textureId = texture;

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

		// Configure texture and update texture image.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL11.GL_CLAMP_TO_EDGE);

		// Setup draw_texture
		gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);
	}

	// Upload bitmap to GL driver
	public void upload(GL10 gl) {
		setState(State2_AddingItems, State1_NotBegun);
		
		gl.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
		// Only level 0 is uploaded; the NEAREST minification filter set in createTexture needs no
		// other levels.
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
		// After this, adding items needs beginBuild again to get a new bitmap and canvas.
		bitmap.recycle();
		bitmap = null;
		canvas = null;
	}

	public void drawItem (GL10 gl, float x, float y, int item) {
		if (needsSetup) {
			needsSetup = false;
		}

		// item must come from addItem since the last beginBuild; other values throw
		// IndexOutOfBoundsException.
		currentMesh = meshes.get(item);
		gl.glEnable(GL11.GL_TEXTURE_2D);

		((GL11)gl).glTexParameteriv(GL11.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, currentMesh.bounds, 0);
		meshes.get(item);
		
		//If someone messed around without resetting state, reset it.
		if (state!=State3_DrawingItems)
			state=State3_DrawingItems;
		
		((GL11Ext) gl).glDrawTexiOES((int)(x - currentMesh.width / 2.0f), (int)(y - currentMesh.height / 2.0f), 0, 
				(int)currentMesh.width, (int)currentMesh.height);
	}

	private static final int State1_NotBegun = 1;
	private static final int State2_Empty = 2;
	/**
	 * Shares the value 2 with State2_Empty, so state cannot tell the two apart.
	 */
	private static final int State2_AddingItems = 2;
	private static final int State3_DrawingItems = 3;
	
}
