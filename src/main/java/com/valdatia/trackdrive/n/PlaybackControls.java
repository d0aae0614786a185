package com.valdatia.trackdrive.n;

import com.valdatia.trackdrive.video.VideoPlayer;

/**
 * Video playback controls; events go to the listener given by setListener.
 */
public interface PlaybackControls {
    long getTime();

    long getLength();

    void play();

    void pause();

    void setSpeed(float speed);

    void seekStart();

    void seekEnd();

    void stopPlayback();

    void setListener(VideoPlayer.PlaybackListener listener);
}
