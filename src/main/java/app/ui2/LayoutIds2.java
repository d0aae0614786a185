package app.ui2;

/**
 * Sound resource ids that Analytics.loadSounds loads into the sound pool.
 */
public final class LayoutIds2 {
    public static final int firstSound = 2131492865;
    public static final int secondSound = 2131492864;
}
