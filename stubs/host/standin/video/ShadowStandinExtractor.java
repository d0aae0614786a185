/*
 * Stands in for the phone's media extractor (MediaExtractor) under Robolectric, whose own shadow
 * only hands out bytes registered by a test, without sample times: it reads the tracks of an MP4
 * file (Mp4Clip.read) and hands out their samples in time order, with time, flags and size, the
 * buffer's position and limit set to the sample read, as MediaExtractor does since API 21.
 * Use with @Config(shadows = ShadowStandinExtractor.class).
 */
package standin.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MediaExtractor.class)
public class ShadowStandinExtractor {

    private List<Mp4Clip.Track> tracks = new ArrayList<>();
    private boolean[] selected = new boolean[0];
    private int[] next = new int[0];
    private RandomAccessFile file;
    /** extractors not released yet, for a test that checks the app lets go of them */
    private static final AtomicInteger open = new AtomicInteger();

    public static int openCount() {
        return open.get();
    }

    @Resetter
    public static void reset() {
        open.set(0);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try {
            tracks = Mp4Clip.read(new File(path));
        } catch (IOException e) {
            throw new IOException("Failed to instantiate extractor.", e);
        }
        selected = new boolean[tracks.size()];
        next = new int[tracks.size()];
        file = new RandomAccessFile(path, "r");
        open.incrementAndGet();
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Formats hold only the mime, the size or the sample rate and channels, the duration and,
        // for video, a frame rate; MediaExtractor also gives H.264 and AAC tracks their
        // codec-specific data (csd-0, csd-1) and a max input size.
        return new MediaFormat(tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int i = 0; i < tracks.size(); i++)
            if (selected[i] && next[i] < tracks.get(i).samples.size()
                    && (best < 0 || current(i).timeUs < current(best).timeUs))
                best = i;
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : current(t).timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : current(t).sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        return t < 0 ? -1 : current(t).size;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) throws IOException {
        int t = getSampleTrackIndex();
        if (t < 0) return -1;
        Mp4Clip.Sample s = current(t);
        if (buffer.capacity() - offset < s.size)
            throw new IllegalArgumentException("buffer of " + buffer.capacity() + " bytes too small for a sample of " + s.size);
        byte[] data = new byte[s.size];
        file.seek(s.offset);
        file.readFully(data);
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.position(offset);
        buffer.limit(offset + s.size);
        return s.size;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) return false;
        next[t]++;
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void release() throws IOException {
        if (file != null) {
            file.close();
            file = null;
            open.decrementAndGet();
        }
    }

    private Mp4Clip.Sample current(int track) {
        return tracks.get(track).samples.get(next[track]);
    }
}
