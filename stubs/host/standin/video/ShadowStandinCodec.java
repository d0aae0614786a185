/*
 * Stands in for the surface paths of the phone's video codecs (MediaCodec) under Robolectric,
 * whose own shadow passes buffers through but has no surfaces: a decoder configured with an
 * output Surface over a SurfaceTexture hands that texture a frame (its frame-available callback)
 * for every output buffer released with render=true; an encoder's createInputSurface() gives a
 * Surface whose frames (eglSwapBuffers on an EGL window surface over it, StandinGpu) arrive as
 * input buffers at the presentation time set; signalEndOfInputStream() queues the end of stream.
 * Use with @Config(shadows = {ShadowStandinCodec.class, ShadowStandinCodec.ShadowTexture.class}) and
 * StandinGpu's shadows.
 */
package standin.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class ShadowStandinCodec extends ShadowMediaCodec {

    /** the encoder each input surface feeds */
    private static final Map<Surface, MediaCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    /** codecs not released yet, for a test that checks the app lets go of them */
    private static final AtomicInteger open = new AtomicInteger();
    /** every SurfaceTexture by its name, as the native side holds it */
    private static final Map<String, WeakReference<SurfaceTexture>> textures = Collections.synchronizedMap(new HashMap<>());

    @RealObject
    private MediaCodec codec;
    private Surface output;
    private long lastInputUs;
    private boolean released;

    public static int openCount() {
        return open.get();
    }

    @Resetter
    public static void reset() {
        clearCodecs();
        inputSurfaces.clear();
        textures.clear();
        open.set(0);
    }

    /** Keeps each SurfaceTexture made, so that frames released to a Surface over it reach it. */
    @Implements(SurfaceTexture.class)
    public static class ShadowTexture extends ShadowSurfaceTexture {

        @Implementation
        protected void nativeInit(boolean detached, int texName, boolean singleBuffer, WeakReference<SurfaceTexture> self) {
            textures.put(self.get().toString(), self);
        }
    }

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        open.incrementAndGet();
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        output = surface;
    }

    @Implementation
    protected Surface createInputSurface() {
        // Only eglSwapBuffers on an EGL window surface from StandinGpu feeds this encoder; frames
        // drawn into the surface any other way, such as through a hardware canvas, reach a phone's
        // encoder but are lost here.
        Surface surface = new Surface(new SurfaceTexture(false));
        inputSurfaces.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], lastInputUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        // a Surface made over a SurfaceTexture keeps the texture's name
        WeakReference<SurfaceTexture> texture = output != null ? textures.get((String) ReflectionHelpers.getField(output, "mName")) : null;
        // A frame reaches only a Surface over a SurfaceTexture that ShadowTexture recorded; a
        // buffer rendered to any other output, such as a SurfaceView's surface, is dropped, where
        // MediaCodec would show it there.
        if (render && texture != null) {
            // what the texture's producer does on a new buffer: the callback on the texture's handler
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, texture));
        }
    }

    @Implementation
    protected void native_release() {
        if (!released) {
            released = true;
            open.decrementAndGet();
        }
    }

    /** A frame drawn into the surface reaches its encoder; false when the surface feeds none. */
    static boolean deliverFrame(Surface surface, byte[] frame, long timeUs) {
        MediaCodec encoder = inputSurfaces.get(surface);
        if (encoder == null) return false;
        ShadowStandinCodec shadow = Shadow.extract(encoder);
        shadow.queue(frame, timeUs, 0);
        return true;
    }

    private void queue(byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) throw new IllegalStateException("the encoder takes no more frames: its output is not drained");
        ByteBuffer in = codec.getInputBuffer(index);
        in.clear();
        in.put(data);
        codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
        lastInputUs = timeUs;
    }
}
