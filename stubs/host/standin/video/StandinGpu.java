/*
 * Stands in for the phone's GPU and its EGL driver under Robolectric, which has neither: shadows
 * of EGL14, EGLExt, GLES20 and GLUtils for the calls the app's video render makes. Nothing is
 * drawn. It keeps what a test can check: the EGL contexts and window surfaces alive, the bitmap
 * last loaded into each texture, and for every frame swapped its presentation time and its draw
 * calls (the texture bound and the corners of aPosition). eglSwapBuffers on a window surface over
 * an encoder's input surface hands that encoder the frame (ShadowStandinCodec) as the driver does,
 * its bytes a line "frame <µs> <n> draws". Use with @Config(shadows = {StandinGpu.ShadowEgl.class,
 * StandinGpu.ShadowEglExt.class, StandinGpu.ShadowGles.class, StandinGpu.ShadowGlUtils.class}).
 * The display's part: surfaces(root, visible) gives the SurfaceViews shown in a window their
 * surface, and ShadowEglHelper (the EGL part of a GLSurfaceView's GL thread) lets that thread
 * make its context and window surface and draw on it, paced by the display's 60 Hz.
 */
package standin.video;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandinGpu {

    /** One draw call: the texture bound and the x, y of each vertex (clip space). */
    public static final class Draw {
        public final int texture;
        public final float[] corners;

        Draw(int texture, float[] corners) {
            this.texture = texture;
            this.corners = corners;
        }
    }

    /** A frame swapped to a window surface. */
    public static final class Frame {
        public final long timeNs;
        public final List<Draw> draws;

        Frame(long timeNs, List<Draw> draws) {
            this.timeNs = timeNs;
            this.draws = draws;
        }
    }

    private static final class Window {
        final Object target;
        long presentationNs;

        Window(Object target) {
            this.target = target;
        }
    }

    private static final AtomicLong handles = new AtomicLong(100);
    private static final Map<Long, Window> surfaces = Collections.synchronizedMap(new HashMap<>());
    private static final List<Long> contexts = Collections.synchronizedList(new ArrayList<>());
    private static final ThreadLocal<EGLContext> current = new ThreadLocal<>();
    private static final List<Frame> frames = Collections.synchronizedList(new ArrayList<>());
    private static final List<Draw> pending = new ArrayList<>();
    private static final Map<String, Integer> attributes = new HashMap<>();
    private static final Map<Integer, FloatBuffer> pointers = new HashMap<>();
    private static final Map<Integer, Integer> strides = new HashMap<>();
    private static final Map<Integer, Integer> bound = new HashMap<>();
    private static final Map<Integer, Bitmap> textures = Collections.synchronizedMap(new HashMap<>());
    private static int lastBound;
    /** The size ("w x h") of each SurfaceView's surface, while it has one. */
    private static final Map<SurfaceView, String> sized = new WeakHashMap<>();

    private StandinGpu() {
    }

    /** The frames swapped so far, in order. */
    public static List<Frame> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    public static int liveSurfaces() {
        return surfaces.size();
    }

    public static int liveContexts() {
        return contexts.size();
    }

    /** The bitmap last loaded into the texture, or null. */
    public static Bitmap texture(int id) {
        return textures.get(id);
    }

    /**
     * The display's part for the window of root, as the phone's compositor does it: each
     * SurfaceView shown in it gets its surface, created and sized (its holder's callbacks), and
     * again when its size changes; one no longer shown, or every one when the window is not
     * visible, loses it.
     */
    public static void surfaces(View root, boolean visible) {
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                surfaces(((ViewGroup) root).getChildAt(i), visible);
        if (!(root instanceof SurfaceView))
            return;
        SurfaceView v = (SurfaceView) root;
        String size = visible && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 ? v.getWidth() + "x" + v.getHeight() : null;
        String had = sized.get(v);
        if (Objects.equals(size, had))
            return;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            if (had == null)
                cb.surfaceCreated(holder);
            if (size == null)
                cb.surfaceDestroyed(holder);
            else
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
        }
        if (size == null)
            sized.remove(v);
        else
            sized.put(v, size);
    }

    private static <T> T handle(Class<T> type, long handle) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, handle));
    }

    private static long id(EGLObjectHandle h) {
        return h == null ? 0 : h.getNativeHandle();
    }

    @Implements(EGL14.class)
    public static class ShadowEgl {

        @Resetter
        public static void reset() {
            surfaces.clear();
            contexts.clear();
            frames.clear();
            synchronized (pending) {
                pending.clear();
                attributes.clear();
                pointers.clear();
                strides.clear();
                bound.clear();
                lastBound = 0;
            }
            textures.clear();
        }

        @Implementation
        protected static EGLDisplay eglGetDisplay(int displayId) {
            return handle(EGLDisplay.class, 1);
        }

        @Implementation
        protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
            major[majorOffset] = 1;
            minor[minorOffset] = 4;
            return true;
        }

        @Implementation
        protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribs, int attribsOffset, EGLConfig[] configs,
                int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
            // The attributes are ignored and exactly one config always comes back, while a driver
            // returns only the configs that match the attributes, which can be none.
            if (configs != null && configSize > 0) configs[configsOffset] = handle(EGLConfig.class, 1);
            numConfig[numConfigOffset] = 1;
            return true;
        }

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share, int[] attribs, int offset) {
            long h = handles.incrementAndGet();
            contexts.add(h);
            return handle(EGLContext.class, h);
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribs, int offset) {
            // Only a Surface is taken here; EGL14 also accepts a SurfaceView, SurfaceHolder or
            // SurfaceTexture and throws UnsupportedOperationException only for other objects.
            if (!(win instanceof Surface)) throw new UnsupportedOperationException("eglCreateWindowSurface: not a Surface: " + win);
            long h = handles.incrementAndGet();
            surfaces.put(h, new Window(win));
            return handle(EGLSurface.class, h);
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
            // The read surface is never checked, and unbinding (no context) succeeds whatever
            // surfaces are passed, while a driver fails with EGL_BAD_MATCH when surfaces come with
            // no context.
            if (id(ctx) != 0 && (!contexts.contains(id(ctx)) || !surfaces.containsKey(id(draw)))) return false;
            current.set(id(ctx) != 0 ? ctx : null);
            return true;
        }

        @Implementation
        protected static EGLContext eglGetCurrentContext() {
            EGLContext c = current.get();
            return c != null ? c : handle(EGLContext.class, 0);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
            Window w = surfaces.get(id(surface));
            if (w == null) return false;
            List<Draw> draws;
            // Draws are gathered across every context and thread, so a swap takes every draw made
            // anywhere since the last swap, not only those made on this surface's context.
            synchronized (pending) {
                draws = new ArrayList<>(pending);
                pending.clear();
            }
            frames.add(new Frame(w.presentationNs, draws));
            byte[] bytes = ("frame " + w.presentationNs / 1000 + " " + draws.size() + " draws\n").getBytes(StandardCharsets.US_ASCII);
            ShadowStandinCodec.deliverFrame((Surface) w.target, bytes, w.presentationNs / 1000);
            return true;
        }

        @Implementation
        protected static int eglGetError() {
            // This is always success, even right after a call returned false, while a driver
            // reports the error of the last failed call.
            return EGL14.EGL_SUCCESS;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
            // The surface goes at once, even while it is current; EGL puts off destroying a
            // current surface until it is no longer current.
            return surfaces.remove(id(surface)) != null;
        }

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
            return contexts.remove(Long.valueOf(id(ctx)));
        }

        @Implementation
        protected static boolean eglReleaseThread() {
            current.remove();
            return true;
        }

        @Implementation
        protected static boolean eglTerminate(EGLDisplay dpy) {
            return true;
        }
    }

    /**
     * The EGL part of a GLSurfaceView's GL thread (GLSurfaceView.EglHelper, over EGL 1.0, whose
     * driver classes Robolectric cannot load): its context and window surface are made on the
     * surface the view was given, its GL draws nothing, and a swap waits for the display's next
     * frame (60 Hz, real time).
     */
    @Implements(className = "android.opengl.GLSurfaceView$EglHelper")
    public static class ShadowEglHelper {

        @Implementation
        protected void start() {
        }

        @Implementation
        protected boolean createSurface() {
            return true;
        }

        /**
         * Every call on this GL does nothing: numeric results are 0 or false and object results
         * are null, so glGetString, for example, gives null where a driver gives a string.
         */
        @Implementation
        protected javax.microedition.khronos.opengles.GL createGL() {
            // the interfaces of a phone's GL (GL is the sandbox's, the others the ones the app takes)
            return (javax.microedition.khronos.opengles.GL) java.lang.reflect.Proxy.newProxyInstance(
                    ShadowEglHelper.class.getClassLoader(), new Class<?>[]{javax.microedition.khronos.opengles.GL.class,
                            javax.microedition.khronos.opengles.GL10.class, javax.microedition.khronos.opengles.GL10Ext.class,
                            javax.microedition.khronos.opengles.GL11.class, javax.microedition.khronos.opengles.GL11Ext.class,
                            javax.microedition.khronos.opengles.GL11ExtensionPack.class},
                    (gl, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                            ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.getReturnType(), 1), 0) : null);
        }

        @Implementation
        protected int swap() {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return EGL14.EGL_SUCCESS;
        }

        @Implementation
        protected void destroySurface() {
        }

        @Implementation
        protected void finish() {
        }
    }

    @Implements(EGLExt.class)
    public static class ShadowEglExt {

        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long timeNs) {
            Window w = surfaces.get(id(surface));
            if (w == null) return false;
            w.presentationNs = timeNs;
            return true;
        }
    }

    @Implements(GLES20.class)
    public static class ShadowGles extends ShadowGLES20 {

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            synchronized (pending) {
                Integer index = attributes.get(name);
                // The program is ignored: names are numbered in the order first asked, shared
                // across programs, and never get -1, while GL gives -1 for an attribute the
                // program lacks.
                if (index == null) attributes.put(name, index = attributes.size());
                return index;
            }
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            synchronized (pending) {
                bound.put(target, texture);
                // One texture is tracked for all targets and units, and binding 0 leaves lastBound
                // as it was, so a draw made after unbinding still records the texture bound
                // before.
                if (texture != 0) lastBound = texture;
            }
        }

        @Implementation
        protected static void glVertexAttribPointerBounds(int index, int size, int type, boolean normalized, int stride,
                Buffer ptr, int remaining) {
            synchronized (pending) {
                // Only a FloatBuffer is taken here (another Buffer throws ClassCastException),
                // while GLES20 takes any direct Buffer; the stride is kept in floats, so a 16-byte
                // stride with size 2 steps 4 floats per vertex.
                pointers.put(index, ((FloatBuffer) ptr).duplicate());
                strides.put(index, stride == 0 ? size : stride / 4);
            }
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            synchronized (pending) {
                Integer position = attributes.get("aPosition");
                FloatBuffer p = position != null ? pointers.get(position) : null;
                float[] corners = new float[count * 2];
                if (p != null) {
                    int stride = strides.get(position), start = p.position();
                    for (int i = 0; i < count; i++) {
                        corners[i * 2] = p.get(start + (first + i) * stride);
                        corners[i * 2 + 1] = p.get(start + (first + i) * stride + 1);
                    }
                }
                pending.add(new Draw(lastBound, corners));
            }
        }

        @Implementation
        protected static int glGetError() {
            return GLES20.GL_NO_ERROR;
        }
    }

    @Implements(GLUtils.class)
    public static class ShadowGlUtils {

        @Implementation
        protected static int native_texImage2D(int target, int level, int internalformat, Bitmap bitmap, int type, int border) {
            return load(target, bitmap);
        }

        @Implementation
        protected static int native_texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap,
                int format, int type) {
            // The whole recorded bitmap is replaced by the sub-image and the offsets are ignored,
            // while GL updates only that region of the texture.
            return load(target, bitmap);
        }

        private static int load(int target, Bitmap bitmap) {
            Integer texture;
            synchronized (pending) {
                texture = bound.get(target);
            }
            if (texture != null && texture != 0) textures.put(texture, bitmap);
            return 0;
        }
    }
}
