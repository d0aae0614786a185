package app.ui2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

/**
 * Holds one shared SoundPool with two preloaded sounds. An id of -1 means that sound is
 * unavailable, and playing it does nothing.
 */
public class Analytics {
    private static SoundPool soundPool = null;
    private static int firstSoundId = -1;
    private static int secondSoundId = -1;

    public static void playSecondSound() {
        SoundPool soundPool2 = soundPool;
        int i = secondSoundId;
        if (i != -1) {
            // Plays at full volume on both channels, without looping, at normal rate.
            soundPool2.play(i, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    public static void playFirstSound() {
        SoundPool soundPool2 = soundPool;
        int i = firstSoundId;
        if (i != -1) {
            soundPool2.play(i, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    public void loadSounds(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Both branches allow at most two simultaneous streams.
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(3).build()).build();
        } else {
            soundPool = new SoundPool(2, 3, 0);
        }
        SoundPool soundPool2 = soundPool;
        if (soundPool2 != null) {
            // Each load is guarded separately, so a failure on the first sound still lets the
            // second one load.
            try {
                firstSoundId = soundPool2.load(context, SoundIds.click, 1);
            } catch (Exception e) {
                firstSoundId = -1;
            }
            try {
                secondSoundId = soundPool.load(context, SoundIds.beep, 1);
                return;
            } catch (Exception e2) {
                secondSoundId = -1;
                return;
            }
        }
        firstSoundId = -1;
        secondSoundId = -1;
    }

    public static void trackClick() {
        playFirstSound();
    }

    public static void logClick() {
        playFirstSound();
    }

    public static void sendEvent() {
        playFirstSound();
    }

    public static void trackScreenView() {
        playFirstSound();
    }

    public static void trackEvent() {
        playFirstSound();
    }

    public static void track() {
        playFirstSound();
    }

    public static void trackInteraction() {
        playFirstSound();
    }
}
