package com.valdatia.trackdrive.gl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.valdatia.trackdrive.videorender.gl.GlProgram;

import java.nio.FloatBuffer;

/**
 * A bitmap drawn as a quad into the video frame, turned about its centre. The rectangle is given in
 * fractions of the frame (0..1, y downwards); videoRatio (width / height) keeps the quad from being
 * sheared when it turns. The texture is loaded at construction, so a GL context must be current.
 */
public class TextureQuad {
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = aTextureCoord;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	/** u, v of the corners in strip order: bottom left, bottom right, top left, top right */
	private static final float[] CORNER_UV = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final float videoRatio;
	private final float centerX, centerY, halfWidth, halfHeight;
	private final float[] vertices = new float[16];
	private final FloatBuffer buffer = GlProgram.floatBuffer(vertices);
	private final int program, textureId, aPosition, aTextureCoord;

	public TextureQuad(Bitmap bitmap, float videoRatio, RectF unitRect) {
		this.videoRatio = videoRatio;
		centerX = unitRect.centerX();
		centerY = unitRect.centerY();
		halfWidth = unitRect.width() / 2f;
		halfHeight = unitRect.height() / 2f;

		program = GlProgram.create(VERTEX_SHADER, FRAGMENT_SHADER);
		aPosition = GLES20.glGetAttribLocation(program, "aPosition");
		aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");

		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureId = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GlProgram.checkGlError("TextureQuad");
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
		final float[] dy = { halfHeight, halfHeight, -halfHeight, -halfHeight };
		for (int i = 0; i < 4; i++) {
			float x = dx[i] * videoRatio;
			float y = dy[i];
			float rx = (x * cos - y * sin) / videoRatio + centerX;
			float ry = x * sin + y * cos + centerY;
			vertices[i * 4] = rx * 2f - 1f;
			vertices[i * 4 + 1] = 1f - ry * 2f;
			vertices[i * 4 + 2] = CORNER_UV[i * 2];
			vertices[i * 4 + 3] = CORNER_UV[i * 2 + 1];
		}
		buffer.position(0);
		buffer.put(vertices);

		GLES20.glEnable(GLES20.GL_BLEND);
		// GLUtils uploads premultiplied alpha
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		buffer.position(0);
		GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, buffer);
		GLES20.glEnableVertexAttribArray(aPosition);
		buffer.position(2);
		GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 16, buffer);
		GLES20.glEnableVertexAttribArray(aTextureCoord);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GlProgram.checkGlError("TextureQuad.draw");
		GLES20.glDisable(GLES20.GL_BLEND);
	}
}
