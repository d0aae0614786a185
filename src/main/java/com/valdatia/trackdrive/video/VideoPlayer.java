package com.valdatia.trackdrive.video;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

/**
 * Spielt eine Videodatei in einer VideoView ab. Start und Pause gehen an den PlaybackListener.
 */
public class VideoPlayer {

	/** Wird bei Start und Pause der Wiedergabe benachrichtigt */
	public interface PlaybackListener {
		void onPlay();

		void onPause();
	}

	private final VideoView view;
	private PlaybackListener listener;
	/** Gueltig ab onPrepared, fuer die Geschwindigkeit */
	private MediaPlayer mediaPlayer;
	private float speed = 1f;

	public VideoPlayer(VideoView view, File file) {
		this.view = view;
		view.setVisibility(View.VISIBLE);
		view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer = mp;
				applySpeed();
			}
		});
		view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (listener != null) listener.onPause();
			}
		});
		view.setVideoPath(file.getPath());
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void play() {
		view.start();
		if (listener != null) listener.onPlay();
	}

	public void pause() {
		view.pause();
		if (listener != null) listener.onPause();
	}

	public boolean isPlaying() {
		return view.isPlaying();
	}

	/** Position in ms */
	public long getTime() {
		return view.getCurrentPosition();
	}

	/** Laenge in ms, 0 solange die Datei nicht geladen ist */
	public long getLength() {
		return Math.max(0, view.getDuration());
	}

	/** Springt zur Position in ms */
	public void seekTo(long ms) {
		view.seekTo((int) Math.max(0, ms));
	}

	public void setSpeed(float speed) {
		this.speed = speed;
		applySpeed();
	}

	private void applySpeed() {
		// Geschwindigkeit gibt es erst ab API 23
		if (mediaPlayer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		boolean playing = view.isPlaying();
		PlaybackParams params = mediaPlayer.getPlaybackParams().setSpeed(speed);
		mediaPlayer.setPlaybackParams(params);
		// setPlaybackParams startet die Wiedergabe; eine Pause bleibt eine Pause
		if (!playing) mediaPlayer.pause();
	}

	public void stop() {
		view.stopPlayback();
		mediaPlayer = null;
		if (listener != null) listener.onPause();
	}
}
