package com.valdatia.trackdrive.videorender.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

/**
 * A bitmap texture drawn blended over what is drawn already: over the whole frame (draw), or as any
 * quad given in clip space (draw(vertices), as gl.TextureQuad does). Needs a current GL context.
 */
public class TextureRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /** x, y, u, v; the bitmap's top row (v 0) at the top of the frame */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final int width, height;
    private final FloatBuffer quad = GlProgram.floatBuffer(QUAD);
    private int program;
    private int textureId;
    private int aPosition, aTextureCoord;
    /** the texture holds storage of the frame size */
    private boolean allocated;

    public TextureRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void init() {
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
        GlProgram.checkGlError("TextureRenderer.init");
    }

    /** Loads the bitmap into the texture; a bitmap of the frame size reuses the texture storage. */
    public void setBitmap(Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        if (allocated && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            allocated = bitmap.getWidth() == width && bitmap.getHeight() == height;
        }
        GlProgram.checkGlError("TextureRenderer.setBitmap");
    }

    public void draw() {
        GLES20.glViewport(0, 0, width, height);
        draw(quad);
    }

    /** Draws the texture on a triangle strip of x, y, u, v vertices. */
    public void draw(FloatBuffer vertices) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // GLUtils uploads premultiplied alpha
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        vertices.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        vertices.position(2);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoord);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlProgram.checkGlError("TextureRenderer.draw");
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
