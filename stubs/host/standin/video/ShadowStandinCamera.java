/*
 * Stands in for the phone's camcorder behind MediaRecorder under Robolectric, whose own shadow
 * keeps the settings but writes no file: between start() and stop() it films, at the size, frame
 * rate and audio of the settings (setProfile sets them all), for as long as Robolectric's clock
 * runs, and stop() leaves the clip at the output path (Mp4Clip.write). Like the real one, stop()
 * right after start(), before a frame was filmed, throws and leaves no clip. backCamera() gives
 * the phone its back camera with the camcorder profile it films at (720p, a minute at most).
 * Use with @Config(shadows = ShadowStandinCamera.class).
 */
package standin.video;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowStandinCamera extends ShadowMediaRecorder {

    private long startedAt = -1;

    /** The phone's back camera, which films 720p (a minute at most). */
    public static void backCamera() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_720P,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(60, android.media.CamcorderProfile.QUALITY_720P,
                        android.media.MediaRecorder.OutputFormat.MPEG_4, android.media.MediaRecorder.VideoEncoder.H264,
                        8000000, 30, 1280, 720, android.media.MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long filmedUs = (SystemClock.uptimeMillis() - startedAt) * 1000L;
        startedAt = -1;
        int fps = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
        File clip = new File(getOutputPath());
        // Fails when less than one frame's time was filmed (at 30 fps, 33 ms of clock fails and 34
        // ms passes); this stub deletes the output file, while MediaRecorder leaves the broken
        // file for the app to delete.
        if (filmedUs * fps < 1000000L) {
            clip.delete();
            throw new RuntimeException("stop failed.");
        }
        try {
            Mp4Clip.write(clip, getVideoWidth(), getVideoHeight(), fps, getAudioSamplingRate(), getAudioChannels(), filmedUs);
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
    }
}
