/*
 * Stands in for the MP4 files of a phone's camera and for the phone's MP4 demuxer: write() makes
 * a clip as a camera leaves it (an ISO base media file: ftyp, mdat, moov with an H.264 video track
 * and an AAC audio track, samples interleaved by time, every video sample a key frame), each
 * sample a short placeholder ("video <µs>", "audio <µs>") instead of coded pictures and sound;
 * read() reads the tracks of any such file back from its sample tables (stts, stss, stsz, stsc,
 * stco/co64), as MediaExtractor reports them.
 */
package standin.video;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Mp4Clip {

    public static final class Sample {
        public final long offset;
        public final int size;
        public final long timeUs;
        public final boolean sync;

        Sample(long offset, int size, long timeUs, boolean sync) {
            this.offset = offset;
            this.size = size;
            this.timeUs = timeUs;
            this.sync = sync;
        }
    }

    public static final class Track {
        public final MediaFormat format;
        public final List<Sample> samples;

        Track(MediaFormat format, List<Sample> samples) {
            this.format = format;
            this.samples = samples;
        }
    }

    private Mp4Clip() {
    }

    // ---------------------------------------------------------------- writing

    /** A clip of the given length; no audio track when sampleRate or channels is 0. */
    public static void write(File file, int width, int height, int fps, int sampleRate, int channels, long durationUs)
            throws IOException {
        int frames = (int) (durationUs * fps / 1000000L);
        int aacFrames = sampleRate > 0 && channels > 0 ? (int) (durationUs * sampleRate / 1000000L / 1024) : 0;
        int videoScale = 90000, videoDelta = videoScale / fps;
        long[] vTimes = new long[frames], aTimes = new long[aacFrames];
        for (int i = 0; i < frames; i++) vTimes[i] = i * 1000000L / fps;
        for (int i = 0; i < aacFrames; i++) aTimes[i] = i * 1024 * 1000000L / sampleRate;

        // mdat: the samples in time order, as a recorder interleaves them
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        byte[] ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isomiso2avc1mp41"));
        long base = ftyp.length + 8;
        long[] vOff = new long[frames], aOff = new long[aacFrames];
        int[] vSize = new int[frames], aSize = new int[aacFrames];
        for (int v = 0, a = 0; v < frames || a < aacFrames; ) {
            boolean video = a >= aacFrames || (v < frames && vTimes[v] <= aTimes[a]);
            byte[] data = ascii((video ? "video " + vTimes[v] : "audio " + aTimes[a]) + "\n");
            if (video) { vOff[v] = base + mdat.size(); vSize[v++] = data.length; }
            else { aOff[a] = base + mdat.size(); aSize[a++] = data.length; }
            mdat.write(data);
        }

        long durationMs = durationUs / 1000;
        // The avc1 sample entry ends after its fixed fields with no avcC box, so the clip carries
        // no SPS or PPS; the avc1 entry in a camera's file holds an avcC box with them.
        byte[] videoEntry = cat(new byte[6], u16(1), new byte[16], u16(width), u16(height), u32(0x00480000),
                u32(0x00480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xffff));
        byte[] videoTrak = trak(1, durationMs, width, height, false, videoScale, (long) frames * videoDelta,
                box("avc1", videoEntry), frames, videoDelta, vSize, vOff);
        byte[] moov;
        if (aacFrames > 0) {
            // The mp4a entry likewise has no esds box, while a camera's mp4a entry holds one with
            // the AAC decoder configuration.
            byte[] audioEntry = cat(new byte[6], u16(1), new byte[8], u16(channels), u16(16), u32(0),
                    u32(sampleRate << 16));
            byte[] audioTrak = trak(2, durationMs, 0, 0, true, sampleRate, (long) aacFrames * 1024,
                    box("mp4a", audioEntry), aacFrames, 1024, aSize, aOff);
            moov = box("moov", mvhd(durationMs, 3), videoTrak, audioTrak);
        } else {
            moov = box("moov", mvhd(durationMs, 2), videoTrak);
        }
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(ftyp);
            out.write(u32(8 + mdat.size()));
            out.write(ascii("mdat"));
            out.write(mdat.toByteArray());
            out.write(moov);
        }
    }

    private static byte[] mvhd(long durationMs, int nextTrack) throws IOException {
        return box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32(durationMs), u32(0x00010000), u16(0x0100),
                new byte[10], matrix(), new byte[24], u32(nextTrack));
    }

    private static byte[] trak(int id, long durationMs, int width, int height, boolean audio, int scale,
            long duration, byte[] entry, int count, int delta, int[] sizes, long[] offsets) throws IOException {
        byte[] tkhd = box("tkhd", u32(3), u32(0), u32(0), u32(id), u32(0), u32(durationMs), new byte[8],
                u16(0), u16(0), u16(audio ? 0x0100 : 0), u16(0), matrix(), u32(width << 16), u32(height << 16));
        byte[] mdhd = box("mdhd", u32(0), u32(0), u32(0), u32(scale), u32(duration), u16(0x55c4), u16(0));
        byte[] hdlr = box("hdlr", u32(0), u32(0), ascii(audio ? "soun" : "vide"), new byte[12],
                ascii((audio ? "SoundHandle" : "VideoHandle") + "\0"));
        byte[] header = audio ? box("smhd", u32(0), u16(0), u16(0)) : box("vmhd", u32(1), new byte[8]);
        byte[] dinf = box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1))));
        ByteArrayOutputStream sz = new ByteArrayOutputStream(), co = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            sz.write(u32(sizes[i]));
            co.write(u32(offsets[i]));
        }
        // Each chunk holds a single sample (one stsc run of 1 sample per chunk, one stco entry per
        // sample), while a camera's muxer groups several samples into each chunk.
        byte[] stbl = box("stbl",
                box("stsd", u32(0), u32(1), entry),
                box("stts", u32(0), u32(1), u32(count), u32(delta)),
                box("stsc", u32(0), u32(1), u32(1), u32(1), u32(1)),
                box("stsz", u32(0), u32(0), u32(count), sz.toByteArray()),
                box("stco", u32(0), u32(count), co.toByteArray()));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", header, dinf, stbl)));
    }

    private static byte[] matrix() throws IOException {
        return cat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        byte[] body = cat(parts);
        return cat(u32(8 + body.length), ascii(type), body);
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    private static byte[] u32(long v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt((int) v);
        return b.toByteArray();
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- reading

    /** The tracks of an MP4 file in the order of its trak boxes. */
    public static List<Track> read(File file) throws IOException {
        List<Track> tracks = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0, end = in.length();
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                String type = type(in);
                long header = 8;
                if (size == 1) { size = in.readLong(); header = 16; }
                if (size == 0) size = end - pos;
                if (size < header) throw new IOException("broken box " + type + " in " + file);
                if (type.equals("moov")) readMoov(in, pos + header, pos + size, tracks);
                pos += size;
            }
        }
        if (tracks.isEmpty()) throw new IOException("no MP4 tracks in " + file);
        return tracks;
    }

    /** What one trak box tells, while it is read. */
    private static final class TrakInfo {
        String handler, entry;
        long scale, duration;
        int width, height, channels, sampleRate;
        long[] sttsCounts = {}, sttsDeltas = {}, chunkOffsets = {};
        int[] sizes = {};
        int fixedSize, sampleCount;
        long[] stscFirst = {}, stscPerChunk = {};
        List<Integer> sync;
    }

    private static void readMoov(RandomAccessFile in, long start, long end, List<Track> tracks) throws IOException {
        for (long pos = start; pos + 8 <= end; ) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = type(in);
            if (size < 8) break;
            if (type.equals("trak")) {
                TrakInfo t = new TrakInfo();
                readBoxes(in, pos + 8, pos + size, t);
                Track track = toTrack(t);
                if (track != null) tracks.add(track);
            }
            pos += size;
        }
    }

    private static void readBoxes(RandomAccessFile in, long start, long end, TrakInfo t) throws IOException {
        for (long pos = start; pos + 8 <= end; ) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = type(in);
            if (size < 8) break;
            long body = pos + 8;
            switch (type) {
                case "mdia": case "minf": case "stbl":
                    readBoxes(in, body, pos + size, t);
                    break;
                case "mdhd": {
                    int version = in.readInt() >>> 24;
                    if (version == 1) { in.readLong(); in.readLong(); t.scale = in.readInt() & 0xffffffffL; t.duration = in.readLong(); }
                    else { in.readInt(); in.readInt(); t.scale = in.readInt() & 0xffffffffL; t.duration = in.readInt() & 0xffffffffL; }
                    break;
                }
                case "hdlr":
                    in.readInt();
                    in.readInt();
                    t.handler = type(in);
                    break;
                case "stsd": {
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    t.entry = type(in);
                    in.skipBytes(6 + 2);
                    if ("vide".equals(t.handler)) {
                        in.skipBytes(16);
                        t.width = in.readUnsignedShort();
                        t.height = in.readUnsignedShort();
                    } else if ("soun".equals(t.handler)) {
                        in.skipBytes(8);
                        t.channels = in.readUnsignedShort();
                        in.skipBytes(6);
                        t.sampleRate = in.readInt() >>> 16;
                    }
                    break;
                }
                case "stts": {
                    in.readInt();
                    int n = in.readInt();
                    t.sttsCounts = new long[n];
                    t.sttsDeltas = new long[n];
                    for (int i = 0; i < n; i++) {
                        t.sttsCounts[i] = in.readInt() & 0xffffffffL;
                        t.sttsDeltas[i] = in.readInt() & 0xffffffffL;
                    }
                    break;
                }
                case "stss": {
                    in.readInt();
                    int n = in.readInt();
                    t.sync = new ArrayList<>();
                    for (int i = 0; i < n; i++) t.sync.add(in.readInt() - 1);
                    break;
                }
                case "stsz": {
                    in.readInt();
                    t.fixedSize = in.readInt();
                    t.sampleCount = in.readInt();
                    t.sizes = new int[t.fixedSize == 0 ? t.sampleCount : 0];
                    for (int i = 0; i < t.sizes.length; i++) t.sizes[i] = in.readInt();
                    break;
                }
                case "stsc": {
                    in.readInt();
                    int n = in.readInt();
                    t.stscFirst = new long[n];
                    t.stscPerChunk = new long[n];
                    for (int i = 0; i < n; i++) {
                        t.stscFirst[i] = in.readInt() & 0xffffffffL;
                        t.stscPerChunk[i] = in.readInt() & 0xffffffffL;
                        in.readInt();
                    }
                    break;
                }
                case "stco": case "co64": {
                    in.readInt();
                    int n = in.readInt();
                    t.chunkOffsets = new long[n];
                    for (int i = 0; i < n; i++)
                        t.chunkOffsets[i] = type.equals("co64") ? in.readLong() : in.readInt() & 0xffffffffL;
                    break;
                }
                default:
                    break;
            }
            pos += size;
        }
    }

    private static Track toTrack(TrakInfo t) {
        String mime = mime(t.handler, t.entry);
        // A track whose sample entry and handler map to no mime is left out, such as a tx3g
        // timed-text track, which MediaExtractor lists as text/3gpp.
        if (mime == null || t.scale == 0) return null;
        List<Sample> samples = new ArrayList<>();
        int sample = 0, stts = 0;
        long sttsLeft = t.sttsCounts.length > 0 ? t.sttsCounts[0] : 0, ticks = 0;
        for (int chunk = 0; chunk < t.chunkOffsets.length && sample < t.sampleCount; chunk++) {
            long perChunk = 0;
            for (int i = 0; i < t.stscFirst.length; i++)
                if (t.stscFirst[i] - 1 <= chunk) perChunk = t.stscPerChunk[i];
            long offset = t.chunkOffsets[chunk];
            for (long k = 0; k < perChunk && sample < t.sampleCount; k++, sample++) {
                int size = t.fixedSize != 0 ? t.fixedSize : t.sizes[sample];
                boolean sync = t.sync == null || t.sync.contains(sample);
                // Times come from stts alone, with no ctts offsets or edit list applied, so they
                // are decode times; MediaExtractor reports presentation times, which differ from
                // these in a track with B-frames.
                samples.add(new Sample(offset, size, ticks * 1000000L / t.scale, sync));
                offset += size;
                while (sttsLeft == 0 && stts + 1 < t.sttsCounts.length) sttsLeft = t.sttsCounts[++stts];
                if (stts < t.sttsDeltas.length) ticks += t.sttsDeltas[stts];
                sttsLeft--;
            }
        }
        long durationUs = t.duration * 1000000L / t.scale;
        MediaFormat format;
        if (mime.startsWith("video/")) {
            format = MediaFormat.createVideoFormat(mime, t.width, t.height);
            if (durationUs > 0) format.setInteger(MediaFormat.KEY_FRAME_RATE,
                    (int) Math.round(samples.size() * 1000000.0 / durationUs));
        } else {
            format = MediaFormat.createAudioFormat(mime, t.sampleRate, t.channels);
        }
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return new Track(format, samples);
    }

    private static String mime(String handler, String entry) {
        if (entry == null) return null;
        switch (entry) {
            case "avc1": case "avc3": return "video/avc";
            case "hvc1": case "hev1": return "video/hevc";
            case "mp4v": return "video/mp4v-es";
            case "s263": return "video/3gpp";
            case "mp4a": return "audio/mp4a-latm";
            case "samr": return "audio/3gpp";
            default:
                return "vide".equals(handler) ? "video/x-" + entry.trim() : "soun".equals(handler) ? "audio/x-" + entry.trim() : null;
        }
    }

    private static String type(RandomAccessFile in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
