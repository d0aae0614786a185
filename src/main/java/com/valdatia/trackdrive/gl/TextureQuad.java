/*
 * Keeps the quad's centre and half sizes in frame fractions. On each draw it rotates the four
 * corners, converts them to GL clip coordinates with y flipped, and interleaves them with fixed
 * texture coordinates in one 16-float array passed to TextureRenderer. The bitmap is uploaded once
 * in the constructor, after which draw can be called every frame with a new angle.
 */
package com.valdatia.trackdrive.gl;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.valdatia.trackdrive.videorender.gl.GlProgram;
import com.valdatia.trackdrive.videorender.gl.TextureRenderer;

import java.nio.FloatBuffer;

/**
 * A bitmap drawn as a quad into the video frame, turned about its centre. The rectangle is given in
 * fractions of the frame (0..1, y downwards); videoRatio (width / height) keeps the quad from being
 * sheared when it turns. The texture is loaded at construction, so a GL context must be current.
 */
public class TextureQuad {
	/** u, v of the corners in strip order: bottom left, bottom right, top left, top right */
	private static final float[] CORNER_UV = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final float videoRatio;
	private final float centerX, centerY, halfWidth, halfHeight;
	/**
	 * Four corners of four floats each: clip x, clip y, u, v.
	 */
	private final float[] vertices = new float[16];
	private final FloatBuffer buffer = GlProgram.floatBuffer(vertices);
	private final TextureRenderer texture;

	public TextureQuad(Bitmap bitmap, float videoRatio, RectF unitRect) {
		this.videoRatio = videoRatio;
		centerX = unitRect.centerX();
		centerY = unitRect.centerY();
		halfWidth = unitRect.width() / 2f;
		halfHeight = unitRect.height() / 2f;

		// The texture is sized to the bitmap before the bitmap is set into it.
		texture = new TextureRenderer(bitmap.getWidth(), bitmap.getHeight());
		texture.init();
		texture.setBitmap(bitmap);
	}

	/**
	 * Draws the quad turned clockwise by angleDeg about its centre.
	 */
	public void draw(float angleDeg) {
		final double rad = Math.toRadians(angleDeg);
		final float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		// Turned in frame-height units, where x counts videoRatio times as much, so the quad keeps
		// its shape on screen.
		final float[] dx = { -halfWidth, halfWidth, -halfWidth, halfWidth };
		// In frame fractions y grows downward, so +halfHeight is the lower edge, matching the
		// bottom-first order of CORNER_UV.
		final float[] dy = { halfHeight, halfHeight, -halfHeight, -halfHeight };
		for (int i = 0; i < 4; i++) {
			float x = dx[i] * videoRatio;
			float y = dy[i];
			// Dividing by videoRatio brings the rotated x back to frame fractions; with y pointing
			// down, a positive angle turns +x toward +y, which is clockwise on screen.
			float rx = (x * cos - y * sin) / videoRatio + centerX;
			float ry = x * sin + y * cos + centerY;
			// Maps 0..1 to clip space -1..1 and flips y; at angle 0, a rectangle from 0.4 to 0.6
			// puts its bottom left corner at (-0.2, -0.2).
			vertices[i * 4] = rx * 2f - 1f;
			vertices[i * 4 + 1] = 1f - ry * 2f;
			vertices[i * 4 + 2] = CORNER_UV[i * 2];
			vertices[i * 4 + 3] = CORNER_UV[i * 2 + 1];
		}
		// Rewinding first makes put overwrite the buffer from its start on every draw.
		buffer.position(0);
		buffer.put(vertices);
		texture.draw(buffer);
	}
}
