/*
 * Loads a click sound and a beep sound into one shared SoundPool and plays them at full volume;
 * every tracking-named method here just plays the click. Sound ids stay -1 until loadSounds
 * succeeds, and the play methods skip silently while an id is -1, so calls made before loading do
 * nothing.
 */
package app.ui2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class Analytics {
    private static SoundPool soundPool = null;
    private static int clickSoundId = -1;
    private static int beepSoundId = -1;

    public static void playBeep() {
        if (beepSoundId != -1) {
            // The arguments are left and right volume 1.0, priority 1, no loop and normal rate.
            soundPool.play(beepSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    public static void playClick() {
        if (clickSoundId != -1) {
            soundPool.play(clickSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    public void loadSounds(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the pool is built through its builder; both paths allow two
            // simultaneous streams on the music stream type.
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        if (soundPool != null) {
            try {
                clickSoundId = soundPool.load(context, SoundIds.click, 1);
            } catch (Exception e) {
                clickSoundId = -1;
            }
            try {
                beepSoundId = soundPool.load(context, SoundIds.beep, 1);
                return;
            } catch (Exception e2) {
                beepSoundId = -1;
                return;
            }
        }
        clickSoundId = -1;
        beepSoundId = -1;
    }

    public static void trackClick() {
        playClick();
    }

    public static void logClick() {
        playClick();
    }

    public static void sendEvent() {
        playClick();
    }

    public static void trackScreenView() {
        playClick();
    }

    public static void trackEvent() {
        playClick();
    }

    public static void track() {
        playClick();
    }

    public static void trackInteraction() {
        playClick();
    }
}
