/*
 * Composites one export frame on the current GL context: the decoded video frame, then a
 * background bitmap, two large needles, two small gauges and the map bitmap drawn over it. The
 * decoder writes into getSurface(), and onFrameAvailable raises a flag under frameSyncObject that
 * awaitNewImage waits for and clears. Each frame is therefore consumed before drawFrame latches
 * it. setPosition feeds the DataInterpolator whose fields drawFrame turns into needle angles, and
 * it asks the TrackMapRenderer for the matching overlay.
 */
package com.valdatia.trackdrive.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.videorender.gl.OesTexture;
import com.valdatia.trackdrive.videorender.gl.TextureRenderer;
import graphics.bitmap.BitmapCache;
import app.lifecycle.AppBase;
import app.prefs.Prefs;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GaugeRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private TrackMapRenderer mapRenderer;

    private DataInterpolator interpolator;

    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private EGL10 egl;
    /**
     * Read from a preference in the constructor; when true, drawFrame leaves out both small
     * gauges.
     */
    private boolean skipSmallGauges = false;
    /**
     * Passed to the external texture draw so the video frame is drawn mirrored; set through
     * setMirrored before frames are drawn.
     */
    boolean mirrored = false;

    private OesTexture oesTex;
    private TextureRenderer frameBuffer;

    private TextureQuad background;
    private TextureQuad leftGauge;
    private TextureQuad rightGauge;
    private TextureQuad needleOne, needleTwo;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    //Synchronize on frameSyncObject to access the following fields.
    private Object frameSyncObject = new Object();     // guards frameAvailable
    private boolean frameAvailable;

    public GaugeRenderer(Context context, int width, int height, TrackSession session) {
        // small gauges are not drawn when this is set
        skipSmallGauges = Prefs.GeneralPrefs.HardwareInfo.get();
        // get video ratio
        float videoRatio = (float) width / (float) height;

        // load the session
        interpolator = new DataInterpolator(session);
        // The map renderer shares this interpolator, so both read the same position state.
        mapRenderer = new TrackMapRenderer(context, width, height, session, interpolator);

        // framebuffer needed for map (bitmap)
        frameBuffer = new TextureRenderer(width, height);
        frameBuffer.init();

        // background
        int background_id = AppBase.getPrefs().units.isMetric() ? DrawableIds.BACKGROUND_METRIC : DrawableIds.BACKGROUND_IMPERIAL;
        Bitmap backgroundBitmap = BitmapCache.getBitmap(context.getResources(), background_id, width, height, true);
        // The bitmap is copied into a mutable one so drawLabels can paint labels onto it.
        backgroundBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);

        mapRenderer.drawLabels(backgroundBitmap);

        // texture quad for background and gauges
        background = new TextureQuad(backgroundBitmap, videoRatio, new RectF(0.0F, 0.0F, 1.0F, 1.0F));

        int size_of_gauges_base = DrawableIds.NEEDLE;
        // Both gauge bitmaps are square and sized from the video width: 0.11 of it for the small
        // gauges and 0.18 for the large needles, so a 1920-wide video gives 211 and 345 pixels.
        Bitmap leftBmp = BitmapCache.getBitmap(context.getResources(), size_of_gauges_base,
                (int) (0.11 * (double) width), (int) (0.11 * (double) width), true);
        Bitmap rightBmp = BitmapCache.getBitmap(context.getResources(), size_of_gauges_base,
                (int) (0.18 * (double) width), (int) (0.18 * (double) width), true);

        // small gauges right/left
        float t = 0.8898148F - (0.11f / 2f) * videoRatio;
        float b = 0.8898148F + (0.11f / 2f) * videoRatio;
        float ms = 0.16166666F;
        float mg = 0.27166668F;
        // Rects use the same 0..1 space as the full-frame background; the half-height is scaled by
        // videoRatio so each quad stays square in pixels. Each small rect is 0.11 wide, matching
        // its bitmap, and at 16:9 the half-height is 0.0978, giving t about 0.792 and b about
        // 0.988.
        RectF leftFunnyPos = new RectF(ms, t, mg, b);
        float mge = 0.72833335F;
        float les = 0.83833337F;
        RectF rightFunnyPos = new RectF(mge, t, les, b);
        leftGauge = new TextureQuad(leftBmp, videoRatio, leftFunnyPos);
        rightGauge = new TextureQuad(leftBmp, videoRatio, rightFunnyPos);

        // big needles right/left
        float hoehe = 0.09F * videoRatio;
        float oben = 0.8277778F - hoehe;
        float unten = 0.8277778F + hoehe;
        float randLinks = 0.2771875F;
        float randRechts = 0.4571875F;
        // The large rects are 0.18 wide, and 2 * 0.09 * videoRatio of the height equals 0.18 of
        // the width, so these are square in pixels too.
        RectF needleLeftPos = new RectF(randLinks, oben, randRechts, unten);
        float randLinks2 = 0.54281247F;
        float randRechts2 = 0.72281253F;
        RectF needleRightPos = new RectF(randLinks2, oben, randRechts2, unten);

        needleOne = new TextureQuad(rightBmp, videoRatio, needleLeftPos);
        needleTwo = new TextureQuad(rightBmp, videoRatio, needleRightPos);

        // texture receiving the decoded video frames
        oesTex = new OesTexture();
        oesTex.init();

        // link SurfaceTexture <-> Texture
        surfaceTexture = new SurfaceTexture(oesTex.getTextureId());
        // Frames the decoder renders into surface arrive through onFrameAvailable on this object.
        surfaceTexture.setOnFrameAvailableListener(this);

        // outputSurface
        surface = new Surface(surfaceTexture);
    }

    /**
     * Waits until a new frame is available.
     * @throws RuntimeException if frame wait times out
     */
    public void awaitNewImage() {
        // Waits in a 500 ms slice, but a slice that ends without a frame throws, so a stalled
        // decoder ends the export instead of blocking it.
        synchronized (frameSyncObject) {
            while (!frameAvailable) {
                try {
                    frameSyncObject.wait(500);
                    if (!frameAvailable) {
                        throw new RuntimeException("Surface frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            // Clearing the flag lets onFrameAvailable accept the next frame without throwing.
            frameAvailable = false;
        }
    }

    public void finish() {
        mapRenderer.release();
    }

    /**
     * Draws the current video frame with gauges and map overlay.
     */
    public void drawFrame(float currentPosition) {
        oesTex.checkGlError("before updateTexImage");
        // Latches the newest frame into the external texture; it runs after awaitNewImage, so the
        // frame drawn is the one just released by the decoder.
        surfaceTexture.updateTexImage();
        oesTex.draw(surfaceTexture, mirrored);

        // Background
        background.draw(0f);

        // render Needles
        needleOne.draw(-110 + interpolator.needleAngle);
        // Angles start at -110 degrees: a normalized 0 points to -110 and 1 points to +110, so
        // 4000 rpm (0.5) points to 0; the speed needle adds needleAngle the same way, so 165
        // degrees lands at 55.
        needleTwo.draw(-110 + interpolator.rpmNormalized * 220);
        // render small gauges
        if (!skipSmallGauges)
            leftGauge.draw(-110 + (interpolator.torqueNormalized * 220));
        if (!skipSmallGauges)
            rightGauge.draw(-110 + (interpolator.powerNormalized * 220));

        // graphics overlay bitmap
        Bitmap outBitmap = mapRenderer.waitForBitmap();

        // The map overlay is drawn last, above the gauges, through the frame buffer texture.
        frameBuffer.setBitmap(outBitmap);
        frameBuffer.draw();
    }

    public String getProfilingLog() {
        return "'I' Logflag is false";
    }

    public Surface getSurface() {
        return surface;
    }

    public void release() {
        // EGL cleanup
        if (egl != null) {
            // If this context is current, it is unbound before the surface and context are
            // destroyed.
            if (egl.eglGetCurrentContext().equals(eglContext)) {
                // Clear the current context and surface to ensure they are discarded immediately.
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
        }

        // Every drawing field is null after this, so drawFrame must not be called again.
        surface.release();
        eglDisplay = null;
        eglContext = null;
        eglSurface = null;
        egl = null;

        // texture cleanup
        oesTex = null;

        // surface
        surface = null;
        surfaceTexture = null;

        // renderer
        background = null;
        leftGauge = null;
        rightGauge = null;
        needleOne = null;
        needleTwo = null;
        frameBuffer = null;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setPosition(float position) {
        // Updates the values drawFrame reads; the export loop calls this before releasing and
        // drawing the frame with the same timestamp.
        interpolator.setPosition(position);
        mapRenderer.requestRedraw(position);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameSyncObject) {
            // A second frame arriving before awaitNewImage has consumed the first is treated as an
            // error rather than passed over silently.
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameSyncObject.notifyAll();
        }
    }

}
