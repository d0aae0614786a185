/*
 * Works in one of two modes, chosen by the constructor. In playback mode the player and position
 * are set and activity is null; in recording mode the activity, folder and surface holder are set
 * and player is null. Each PlaybackControls and TrackTimer method checks those fields, so a call
 * meant for the other mode does nothing or falls back; getTime, for example, reports the recorded
 * duration. In playback, player callbacks start and stop the follow runnable on the main looper.
 * In recording, the surface callback and startPending decide when startRecorder runs. release ends
 * either mode.
 */
package com.valdatia.trackdrive.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.VideoView;

import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.n.PlaybackControls;
import com.valdatia.trackdrive.n.TrackPosition;
import com.valdatia.trackdrive.n.TrackTimer;

import app.lifecycle.StorageManager;
import app.prefs.Prefs;

import java.io.File;
import java.io.IOException;

/**
 * Video einer Fahrt. Mit dem Wiedergabe-Konstruktor spielt er die Videodatei eines gespeicherten
 * Tracks ab und fuehrt den Positions-Cursor mit der Abspielzeit (ein Sample je 200 ms). Mit dem
 * Aufnahme-Konstruktor nimmt er mit der Kamera (MediaRecorder) in den Speicherordner auf, die Vorschau
 * liegt in der VideoView; von dort verschiebt TrackExportTask die Datei beim Speichern in den
 * Track-Ordner.
 */
public class VideoController implements PlaybackControls, TrackTimer {

	/** Abstand der Samples eines Tracks in ms */
	private static final int SAMPLE_MS = 200;
	/** Takt, in dem der Cursor der Wiedergabe folgt */
	private static final int FOLLOW_MS = 40;

	/**
	 * Used by both modes; release hides it.
	 */
	private final VideoView view;

	// Wiedergabe
	private VideoPlayer player;
	private TrackPosition position;
	private VideoPlayer.PlaybackListener listener;
	/**
	 * Bound to the main looper, so follow and its cursor updates run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	// Aufnahme
	private Activity activity;
	private String name;
	private File folder;
	private Camera camera;
	private MediaRecorder recorder;
	private SurfaceHolder holder;
	private boolean surfaceReady;
	/** start() wurde gerufen, die Aufnahme wartet aber noch auf die Vorschau-Flaeche */
	private boolean startPending;
	private boolean lockOrientation;
	private boolean orientationLocked;
	private int previousOrientation;
	/** Uhrzeit, zu der die laufende Aufnahme begann; 0 ohne Aufnahme */
	private long clipStart;
	/** Aufgenommene Zeit bis zum letzten stop() */
	private long stoppedElapsed;

	/**
	 * Wiedergabe des Videos eines gespeicherten Tracks.
	 *
	 * @param position der Cursor, der der Abspielzeit folgt (Ende des Bereichs), Start und Ende des
	 *                 Bereichs sind die Sprungziele von seekStart und seekEnd
	 */
	public VideoController(VideoView view, File file, TrackPosition position) {
		this.view = view;
		this.position = position;
		player = new VideoPlayer(view, file);
		player.setListener(new VideoPlayer.PlaybackListener() {
			@Override
			public void onPlay() {
				following = true;
				// Removing first keeps a single follow loop even if onPlay fires twice in a row.
				handler.removeCallbacks(follow);
				handler.post(follow);
				if (listener != null) listener.onPlay();
			}

			@Override
			public void onPause() {
				following = false;
				handler.removeCallbacks(follow);
				if (listener != null) listener.onPause();
			}
		});
	}

	/**
	 * Kamera-Aufnahme einer Fahrt. Die Aufnahme beginnt, sobald die Vorschau-Flaeche der VideoView
	 * bereit ist; reset() beginnt sie zum Start der Fahrt neu.
	 *
	 * @param startMillis     Startzeit der Sitzung, daraus wird der Dateiname
	 * @param lockOrientation haelt die Bildschirmausrichtung fest, solange aufgenommen wird
	 */
	public VideoController(Activity activity, TrackSession session, VideoView view, long startMillis,
			boolean lockOrientation) {
		this.activity = activity;
		this.view = view;
		this.lockOrientation = lockOrientation;
		// The file name is built from startMillis, e.g. 1000 gives "TD_1000.mp4" in folder.
		name = "TD_" + startMillis;
		folder = new File(storageRoot() + StorageManager.getFolderName());

		// Pending until a surface exists: a surface that is already valid starts recording at
		// once, otherwise surfaceCreated starts it.
		startPending = true;
		holder = view.getHolder();
		holder.addCallback(surfaceCallback);
		view.setVisibility(View.VISIBLE);
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			surfaceReady = true;
			startRecorder();
		}
	}

	/** Wie TrackExportTask: der gewaehlte SD-Ordner, wenn eingeschaltet und bereit, sonst der externe Speicher */
	private static String storageRoot() {
		if (Prefs.GeneralPrefs.driveSaveSdcard.getValue() && StorageManager.isSdReady())
			return StorageManager.getCurrentDir();
		return String.valueOf(Environment.getExternalStorageDirectory());
	}

	/** Zwischen play() und pause(): auch solange die Datei noch vorbereitet wird */
	private boolean following;

	/** Stellt den Positions-Cursor auf das Sample der Abspielzeit, solange abgespielt wird */
	private final Runnable follow = new Runnable() {
		@Override
		public void run() {
			if (player == null) return;
			// One sample per 200 ms, so 3400 ms of play time selects sample 17; the cursor moves
			// only while the player reports playing, but the loop keeps rescheduling every 40 ms
			// while following is set.
			if (player.isPlaying()) position.setEndIndex((int) (player.getTime() / SAMPLE_MS));
			if (following) handler.postDelayed(this, FOLLOW_MS);
		}
	};

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder h) {
			surfaceReady = true;
			if (startPending) startRecorder();
		}

		@Override
		public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder h) {
			surfaceReady = false;
			// Recording can't go on without the preview surface; stopping and setting startPending
			// lets surfaceCreated start a new recording, under the same file name, when the
			// surface returns.
			if (recorder != null) {
				stopRecorder();
				startPending = true;
			}
		}
	};

	// ------------------------------------------------------------------
	// Aufnahme (TrackTimer)
	// ------------------------------------------------------------------

	/** Qualitaet aus pref_video_res: high 1080p, med 720p, low 480p; fehlt sie, die beste der Kamera */
	private static CamcorderProfile chooseProfile() {
		String res = Prefs.TdPrefs.videoRes.getValue();
		int quality = CamcorderProfile.QUALITY_720P;
		// Substring checks, so any value without "high" or "low" gets 720p.
		if (res.contains("high")) quality = CamcorderProfile.QUALITY_1080P;
		else if (res.contains("low")) quality = CamcorderProfile.QUALITY_480P;
		if (!CamcorderProfile.hasProfile(quality)) quality = CamcorderProfile.QUALITY_HIGH;
		return CamcorderProfile.get(quality);
	}

	private File videoFile() {
		return new File(folder, name + ".mp4");
	}

	private void startRecorder() {
		// Cleared first, so a pending start counts as used even when a recorder already runs or
		// opening fails.
		startPending = false;
		if (recorder != null) return;
		try {
			folder.mkdirs();
			// The camera is opened, previewing and unlocked before setCamera; the recorder calls
			// then keep the order MediaRecorder requires: sources, profile, output file, preview,
			// prepare, start.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.unlock();

			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setProfile(chooseProfile());
			recorder.setOutputFile(videoFile().getPath());
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
			// Taken only after start succeeded; getElapsed and getStartTime read it.
			clipStart = System.currentTimeMillis();

			// The earlier orientation is saved only once, so a later start can't overwrite the
			// value releaseRecorder restores.
			if (lockOrientation && !orientationLocked) {
				previousOrientation = activity.getRequestedOrientation();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				orientationLocked = true;
			}
		} catch (IOException | RuntimeException e) {
			// Any failure releases whatever was opened and leaves recorder null, so a later start
			// can try again.
			Log.e("test", "video recording", e);
			releaseRecorder();
		}
	}

	private void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop direkt nach start hat keine Daten: die Datei ist unbrauchbar
				videoFile().delete();
			}
			// Freezes the clip length for getElapsed once the recorder is gone; clipStart 10000
			// and a stop at 70000 give 60000.
			stoppedElapsed = System.currentTimeMillis() - clipStart;
		}
		releaseRecorder();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			try {
				// Takes the camera back from the recorder; a failure here is ignored so
				// stopPreview and release still run.
				camera.lock();
			} catch (RuntimeException e) {
			}
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (orientationLocked) {
			activity.setRequestedOrientation(previousOrientation);
			orientationLocked = false;
		}
	}

	@Override
	public void start() {
		// Playback mode has no activity, so the TrackTimer start does nothing there; a running
		// recorder is never restarted.
		if (recorder != null || activity == null) return;
		if (surfaceReady) startRecorder();
		else startPending = true;
	}

	@Override
	public void stop() {
		// Clearing startPending stops a later surfaceCreated from starting a recording after stop.
		startPending = false;
		stopRecorder();
	}

	/** Verwirft die bisherige Aufnahme und beginnt sie neu */
	@Override
	public void reset() {
		if (activity == null) return;
		stopRecorder();
		// The discarded clip is deleted before the new recording reuses its file name, and both
		// counters go to 0, so getElapsed reports 0 until recording runs again.
		videoFile().delete();
		clipStart = 0;
		stoppedElapsed = 0;
		start();
	}

	@Override
	public long getElapsed() {
		if (recorder != null) return System.currentTimeMillis() - clipStart;
		return stoppedElapsed;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getStartTime() {
		return clipStart;
	}

	// ------------------------------------------------------------------
	// Wiedergabe (PlaybackControls)
	// ------------------------------------------------------------------

	@Override
	public long getTime() {
		// In recording mode player is null, so time and length both report the recorded duration.
		return player != null ? player.getTime() : getElapsed();
	}

	@Override
	public long getLength() {
		return player != null ? player.getLength() : getElapsed();
	}

	@Override
	public void play() {
		if (player != null) player.play();
	}

	@Override
	public void pause() {
		if (player != null) player.pause();
	}

	@Override
	public void setSpeed(float speed) {
		if (player != null) player.setSpeed(speed);
	}

	/** Springt zum Start des gewaehlten Bereichs */
	@Override
	public void seekStart() {
		seekToIndex(position.getStartRange().getIndex());
	}

	/** Springt zum Ende des gewaehlten Bereichs, der Cursor-Position */
	@Override
	public void seekEnd() {
		seekToIndex(position.getEndRange().getIndex());
	}

	private void seekToIndex(int index) {
		if (player == null) return;
		// Index to time is index × 200 ms, e.g. index 17 seeks to 3400 ms; the cursor is set
		// directly, so it moves even while paused.
		player.seekTo((long) index * SAMPLE_MS);
		position.setEndIndex(index);
	}

	@Override
	public void seek(float fraction) {
		if (player == null) return;
		// A 60000 ms video and fraction 0.25 give 15000 ms, which is sample 75.
		long ms = (long) (player.getLength() * fraction);
		player.seekTo(ms);
		position.setEndIndex((int) (ms / SAMPLE_MS));
	}

	@Override
	public void stopPlayback() {
		handler.removeCallbacks(follow);
		if (player != null) player.stop();
	}

	@Override
	public void setListener(VideoPlayer.PlaybackListener listener) {
		this.listener = listener;
	}

	/** Gibt Kamera, Rekorder und Wiedergabe frei */
	public void release() {
		// The order matters: stop the follow loop, drop the player, then remove the surface
		// callback before stop() so no surface event can start a recording again; finally hide the
		// view.
		handler.removeCallbacks(follow);
		if (player != null) {
			player.stop();
			player = null;
		}
		if (holder != null) holder.removeCallback(surfaceCallback);
		stop();
		view.setVisibility(View.GONE);
	}
}
