/*
 * The two sound ids are fixed int literals rather than R references.
 */
package app.ui2;

/**
 * Sound resource ids that Analytics.loadSounds loads into the sound pool.
 */
public final class SoundIds {
    public static final int click = 2131492865;
    public static final int beep = 2131492864;
}
