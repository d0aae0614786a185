/*
 * Declares control of a player with a current time and a total length: play, pause, rate, seeks to
 * start, end or a 0..1 fraction, and one listener.
 */
package com.valdatia.trackdrive.n;

import com.valdatia.trackdrive.video.VideoPlayer;

public interface PlaybackControls {
    long getTime();

    long getLength();

    void play();

    void pause();

    void setSpeed(float speed);

    void seekStart();

    void seekEnd();

    /** Jumps to a fraction (0..1) of the whole length. */
    void seek(float fraction);

    void stopPlayback();

    void setListener(VideoPlayer.PlaybackListener listener);
}
