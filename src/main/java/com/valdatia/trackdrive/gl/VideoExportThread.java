/*
 * Re-encodes a recorded video on its own thread with telemetry gauges drawn over every frame.
 * export opens the video track and configures an H.264 encoder whose input surface becomes the GL
 * target, then a decoder that renders into the GaugeRenderer's surface. The main loop feeds the
 * decoder, draws each decoded frame with the gauges, drains the encoder into an MP4 muxer and
 * interleaves the source audio. Progress goes to the handler as a percentage, with 100 on success,
 * a negative code for each early failure and the current stage when an exception escapes. run
 * calls releaseResources after export, which also cleans up after failures.
 */
package com.valdatia.trackdrive.gl;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.videorender.gl.EncoderInputSurface;
import app.lifecycle.StorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoExportThread extends Thread {
    /**
     * Presentation time of the last video sample written; while encoding runs, audio is copied
     * only up to this time.
     */
    long lastPresentationUs = 0;
    MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
    /**
     * Muxer track indices, -1 until added; audioTrackIndex goes back to -1 once the audio runs
     * out, which stops audio copying.
     */
    int videoTrackIndex = -1, audioTrackIndex = -1;
    /**
     * Video and audio bytes handed to the muxer so far, checked against the size limit on each
     * loop pass.
     */
    long bytesWritten = 0;
    int decodedFrames = 0;
    int encodedFrames = 0;
    int audioSamples = 0;
    boolean decoderInputDone = false;
    boolean decoderOutputDone = false;
    boolean encoderDone = false;
    /**
     * Set from another thread by cancel and read at the top of each loop pass.
     */
    volatile boolean cancelled = false;
    long durationUs = 0;
    /**
     * The step export has reached; when an exception escapes it is sent to the handler as the
     * message code, from -10 while loading the track up to -20 after the loop.
     */
    int stage = -10;
    int lastProgress = 0;
    Context context;
    MediaExtractor videoExtractor;
    MediaCodec decoder;
    MediaCodec encoder;
    EncoderInputSurface inputSurface;
    MediaMuxer muxer;
    GaugeRenderer renderer;
    File outputFile;
    ContentValues values;
    MediaExtractor audioExtractor;
    ByteBuffer audioBuffer;
    Handler handler;

    public VideoExportThread(Context context, ContentValues values, Handler handler) {
        setName("RenderThread");
        setPriority(MAX_PRIORITY);
        this.context = context;
        this.handler = handler;
        this.values = values;
    }

    private void export() {
        // buffer info for MediaCodec
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // data for gauges & map
        TrackSession session = new TrackSession(context, values);
        // a track whose data could not be read ends here (stage -10)
        if (!session.finished)
            throw new IllegalStateException("track data not loaded");

        // release memory
        values = null;

        stage = -11;
        // open video file for extractor
        File file = session.videoFile;

        // Failures before the loop send a fixed code and return: -3 for no readable video track,
        // -2 for too small a video, -4 for the encoder, -5 for the decoder and -7 for the muxer.
        MediaFormat inputFormat = openVideoTrack(file);
        if (inputFormat == null) {
            handler.sendEmptyMessage(-3);
            return;
        }

        stage = -12;
        // videos below a height of 720 are not exported
        if (inputFormat.getInteger(MediaFormat.KEY_HEIGHT) < 720) {
            handler.sendEmptyMessage(-2);
            return;
        }

        stage = -13;
        // Total duration in microseconds, used as the divisor in reportProgress.
        durationUs = inputFormat.getLong(MediaFormat.KEY_DURATION);

        // prepare encoder
        stage = -14;
        // The encoder is configured before the decoder because configureEncoder makes its input
        // surface current, and the GaugeRenderer built in configureDecoder sets up its textures on
        // that context.
        if (!configureEncoder(inputFormat)) {
            handler.sendEmptyMessage(-4);
            return;
        }

        // config decoder
        stage = -15;
        if (!configureDecoder(inputFormat, session)) {
            handler.sendEmptyMessage(-5);
            return;
        }

        // create muxer for export
        stage = -16;
        // Named after the folder that holds the video plus _export.mp4, in the app folder on
        // external storage; an earlier export with the same name is deleted.
        outputFile = new File(Environment.getExternalStorageDirectory()
                + StorageManager.getFolderName(), file.getParentFile().getName() + "_export.mp4");
        if (outputFile.exists())
            outputFile.delete();

        stage = -17;
        try {
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            handler.sendEmptyMessage(-7);
            return;
        }

        // add audio track to muxer
        stage = -18;
        // The audio track has to be added before the muxer starts, which happens later when the
        // encoder reports its format; one 10240-byte buffer is reused for every audio sample.
        inputFormat = openAudioTrack(file);
        if (inputFormat != null) {
            audioTrackIndex = muxer.addTrack(inputFormat);
            audioBuffer = ByteBuffer.allocate(10240);
        }

        stage = -19;
        try {
            sleep(100);
        } catch (InterruptedException e) {
        }

        // START EXPORT
        boolean mVideoDecoding = false;
        boolean saveTarget = false;
        // The first input dequeue waits up to 100 ms (100000 us); after that each codec call waits
        // only 100 us, so the loop keeps cycling through its stages.
        int wait = 100000;
        exportLoop:
        while (!cancelled) {

            // ============== VIDEO IN ==============
            int inIndex;
            int outIndex;

            // stop feeding the decoder once more than 4.2 GB have been written
            if (bytesWritten > 4200000000L)
                mVideoDecoding = true;

            if (!decoderInputDone) {
                inIndex = decoder.dequeueInputBuffer(wait);
                if (inIndex >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffers()[inIndex];
                    // read buffer and save to inputBuffer
                    int sampleSize = videoExtractor.readSampleData(inputBuffer, 0);
                    // Once the size limit is hit, an end-of-stream buffer goes in instead of the
                    // next sample, so the decoder and then the encoder wind down and the file ends
                    // at that point.
                    if (mVideoDecoding || sampleSize < 0) {
                        // signal end of stream
                        decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decoderInputDone = true;
                        videoExtractor.release();
                        videoExtractor = null;
                    } else {
                        long sampleTime = videoExtractor.getSampleTime();
                        int flags = videoExtractor.getSampleFlags(); // use same Flags
                        decoder.queueInputBuffer(inIndex, 0, sampleSize, sampleTime, flags);
                        videoExtractor.advance();
                    }
                }
                wait = 100; // increase loop speed
            }

            // ============= VIDEO OUT ==============
            if (!decoderOutputDone) {
                outIndex = decoder.dequeueOutputBuffer(info, wait);
                // A status code restarts the loop, which also skips draining the encoder and
                // copying audio on this pass.
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER ||
                        outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    continue;
                }
                // Counts every real output buffer, including an empty end-of-stream one.
                decodedFrames++;

                // the decoder delivered its last frame
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    saveTarget = true;
                }

                onDecodedFrame(info, outIndex);

                // only buffers with data are rendered to the surface
                boolean doRender = info.size != 0;
                if (doRender)
                    renderer.setPosition(info.presentationTimeUs / 1000f);
                // Releasing with render true sends the frame to the GaugeRenderer's
                // SurfaceTexture, whose callback awaitNewImage waits for; drawFrame then draws
                // onto the encoder's input surface.
                decoder.releaseOutputBuffer(outIndex, doRender);
                if (doRender) {
                    renderer.awaitNewImage();
                    renderer.drawFrame(info.presentationTimeUs / 1000f);

                    // presentation time in nanoseconds
                    inputSurface.setPresentationTime(info.presentationTimeUs * 1000);
                    // Submits the drawn frame to the encoder.
                    inputSurface.swapBuffers();
                }
                if (saveTarget) {
                    renderer.finish();
                    // With a surface as input, the encoder's end of stream is signalled by this
                    // call instead of by a queued buffer.
                    encoder.signalEndOfInputStream();
                    decoderOutputDone = true;
                    decoder.release();
                    decoder = null;
                }
            }

            // ============== ENCODER OUT ================
            // process what was written into our surface
            if (!encoderDone) {
                outIndex = encoder.dequeueOutputBuffer(info, wait);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER || outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    continue;
                }
                // The encoder reports its output format once, before its first data; this adds the
                // video track and starts the muxer, after which no more tracks can be added.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (videoTrackIndex >= 0) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    videoTrackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    continue;
                }
                if (outIndex < 0) {
                    Log.e("test", "unexpected result from encoder.dequeueOutputBuffer: " + outIndex);
                } else {
                    ByteBuffer data = encoder.getOutputBuffers()[outIndex];
                    if (data == null) {
                        throw new RuntimeException("encoder return null buffer");
                    }

                    // muxerStarted is true
                    if (videoTrackIndex < 0) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    onEncodedFrame(info, outIndex);

                    // write
                    encodedFrames++;
                    if (info.size != 0) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        bytesWritten += info.size;
                        muxer.writeSampleData(videoTrackIndex, data, info);
                        encoder.releaseOutputBuffer(outIndex, false);

                        // The time of the latest written video sample sets how far audio may be
                        // copied.
                        lastPresentationUs = info.presentationTimeUs;
                        reportProgress(lastPresentationUs);
                        // With no audio track the loop ends at the encoder's end of stream;
                        // otherwise the audio step below decides when to stop.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoderDone = true;
                            if (audioTrackIndex < 0)
                                break;
                        }
                    } else {
                        // An empty buffer is accepted only as the end-of-stream marker.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                            throw new RuntimeException("0 size buffer from enc out without EOS");
                        }
                        encoder.releaseOutputBuffer(outIndex, false);
                        encoderDone = true;
                        if (audioTrackIndex < 0)
                            break;
                    }
                }
            }

            // ============== AUDIO ================
            if (audioTrackIndex >= 0) {
                // read the sample
                audioInfo.presentationTimeUs = audioExtractor.getSampleTime();

                // Copies samples while they are earlier than the last video time: with video at
                // 2,000,000 us, a sample at 1,979,000 is written and one at 2,002,000 waits for a
                // later pass. Once encoderDone is set, the current sample is written and the
                // export loop ends.
                while (true) {
                    // write audio up to the last video timestamp, or once the encoder is done
                    if (audioInfo.presentationTimeUs < lastPresentationUs || encoderDone) {
                        audioSamples++;

                        // Size, time and flags are read before advance, so all three describe the
                        // same sample.
                        audioInfo.size = audioExtractor.readSampleData(audioBuffer, 0);
                        audioInfo.presentationTimeUs = audioExtractor.getSampleTime();
                        audioInfo.flags = audioExtractor.getSampleFlags();

                        if (audioInfo.size < 0) {// no more audio
                            // With no more audio, later passes skip this block and the loop ends
                            // at the encoder's end of stream.
                            audioTrackIndex = -1;
                        } else {
                            prepareAudioSample();
                            bytesWritten += audioInfo.size;
                            muxer.writeSampleData(audioTrackIndex, audioBuffer, audioInfo);
                            if (!encoderDone) {
                                audioExtractor.advance();
                                continue;
                            }
                        }
                    }
                    if (encoderDone)
                        break exportLoop;
                    break;
                }
            }
        }//End of thread loop

        stage = -20;
        renderer.getProfilingLog();

        // release resources
        try {
            // muxer.stop inside releaseResources finishes the MP4, so it runs before the file is
            // deleted on cancel or scanned on success.
            releaseResources();
        } catch (Exception scrw) {
        }

        // send the progress 100%, when finished and valid
        // remove file when cancelled by user
        if (cancelled)
            outputFile.delete();
        else {
            handler.sendEmptyMessage(100);

            // Registers the new file with the media scanner so media apps can list it.
            MediaScannerConnection.scanFile(context, new String[]{outputFile.getPath()}, null, null);
        }
        handler = null;
        context = null;
    }

    /**
     * Releases whatever is still open and nulls each field, so a second call, as run makes after a
     * finished export, does nothing.
     */
    private void releaseResources() {
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (encoder != null) {
            encoder.release();
            encoder = null;
        }

        // finish releases the map renderer before the renderer's GL objects are dropped.
        if (renderer != null) {
            renderer.finish();
            renderer.release();
            renderer = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (muxer != null) {
            // a muxer that never started (a failure before the encoder's format) cannot stop
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
            }
            muxer.release();
            muxer = null;
        }

        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
    }

    /**
     * Uses a separate extractor so audio is read independently of the video; if several audio
     * tracks exist the last one is chosen, and null means there is none.
     */
    private MediaFormat openAudioTrack(File file) {
        MediaFormat inputFormat;
        audioExtractor = new MediaExtractor();

        try {
            audioExtractor.setDataSource(file.toString());
        } catch (IOException e) {
            Log.e("test", "mExtractor.setDataSource", e);
        }

        int audioTrackIndex = -1;
        int trackCount = audioExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            inputFormat = audioExtractor.getTrackFormat(i);
            if (inputFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                audioTrackIndex = i;
            }
        }

        if (audioTrackIndex < 0) {
            return null;
        }

        // Selects the audio track from the media source.
        audioExtractor.selectTrack(audioTrackIndex);
        return audioExtractor.getTrackFormat(audioTrackIndex);
    }

    private boolean configureDecoder(MediaFormat format, TrackSession track) {
        int vWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        int vHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        String mime = format.getString(MediaFormat.KEY_MIME);

        // Create a MediaCodec for the decoder, based on the extractor's format.
        try {
            decoder = MediaCodec.createDecoderByType(mime);
        } catch (Exception e) {
            Log.e("test", "createDecoderByType ", e);
            return false;
        }

        // The renderer is sized to the decoded frame and draws from the session's telemetry.
        renderer = new GaugeRenderer(context, vWidth, vHeight, track);

        // below SDK 23 a rotation of 180 degrees is cleared and drawn mirrored instead
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (format.containsKey("rotation-degrees")
                    && format.getInteger("rotation-degrees") == 180) {
                format.setInteger("rotation-degrees", 0);
                renderer.setMirrored(true);
            } else if (format.containsKey("rotation")
                    && format.getInteger("rotation") == 180) {
                format.setInteger("rotation", 0);
                renderer.setMirrored(true);
            }
        }

        // Decoded frames go to the renderer's surface rather than to output byte buffers, which is
        // why the loop never reads decoder output data.
        decoder.configure(format, renderer.getSurface(), null, 0);
        decoder.start();
        return true;
    }

    private boolean configureEncoder(MediaFormat format) {
        // get properties to record in same format
        int mWidth = format.getInteger(MediaFormat.KEY_WIDTH);

        int mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

        // The output is H.264 at the source size, at 12.5 Mbit/s for 1920-wide video and 8 Mbit/s
        // otherwise, with a key frame every 3 seconds.
        MediaFormat outputFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mWidth == 1920 ? 12500000 : 8000000);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // default frame rate is 30fps
        int fps = 30;
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            fps = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);

        // Create a MediaCodec for the desired codec, then configure it as an encoder.
        try {
            String type = outputFormat.getString(MediaFormat.KEY_MIME);
            encoder = MediaCodec.createEncoderByType(type);
        } catch (Exception e) {
            Log.e("test", "createEncoderByType ", e);
            return false;
        }

        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 50000);
        try {
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalStateException e) {
            Log.e("test", "CONFIG", e);
            return false;
        }
        // The input surface is created after configure and before start; the encoder takes its
        // frames from what is drawn onto it.
        inputSurface = new EncoderInputSurface(encoder.createInputSurface());
        inputSurface.makeCurrent();
        encoder.start();
        return true;
    }

    private MediaFormat openVideoTrack(File file) {
        // extractor
        videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(file.toString());
        } catch (IOException e) {
            return null;
        }

        MediaFormat inputFormat;
        int trackIndex = -1;
        int trackCount = videoExtractor.getTrackCount();
        // If several video tracks exist, the last one is chosen.
        for (int i = 0; i < trackCount; i++) {
            inputFormat = videoExtractor.getTrackFormat(i);
            if (inputFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                trackIndex = i;
            }
        }

        if (trackIndex == -1) {
            return null;
        }

        // Selects the video track from the media source so that other tracks can be ignored.
        videoExtractor.selectTrack(trackIndex);
        return videoExtractor.getTrackFormat(trackIndex);
    }

    private void prepareAudioSample() {
    }

    /**
     * Called for every decoded frame.
     *
     * @param info
     * @param outIndex
     */
    private void onDecodedFrame(MediaCodec.BufferInfo info, int outIndex) {
    }

    private void onEncodedFrame(MediaCodec.BufferInfo info, int outIndex) {
    }

    /**
     * Sends a progress message only when the percentage changes.
     *
     * @param presentationTimeUs
     */
    private void reportProgress(long presentationTimeUs) {
        // For example, 30,300,000 us of a 60,000,000 us video gives 50; a message goes out only
        // when this whole percentage differs from the last one.
        int progress = (int) (presentationTimeUs * 100.0 / durationUs);
        if (lastProgress != progress)
            handler.sendEmptyMessage(progress);
        lastProgress = progress;
    }

    public void cancel() {
        // Only sets the flag; the export thread notices it on its next loop pass, then releases
        // everything and deletes the output file.
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();
        try {
            export();
        } catch (Exception s) {
            // no partial videos
            if (outputFile != null)
                outputFile.delete();
            Log.e("test", "VidRender ablauf() Ex", s);
            // The message code is the stage reached, so an exception while the encoder is being
            // set up reports -14.
            handler.sendEmptyMessage(stage);
        }
        // the early returns (-2 .. -7) and the failures above leave the extractors, codecs and
        // EGL surface open; after a finished export everything is released already
        try {
            releaseResources();
        } catch (Exception e) {
            Log.e("test", "VidRender release", e);
        }
    }
}
