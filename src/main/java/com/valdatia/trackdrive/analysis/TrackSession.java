package com.valdatia.trackdrive.analysis;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.VideoView;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.ViewIds;
import com.valdatia.trackdrive.tracking.location.TrackRecorder;
import com.valdatia.trackdrive.map.peaks.PeakMarker;
import com.valdatia.trackdrive.map.peaks.PeakTracker;
import com.valdatia.trackdrive.archiv.TrackFileUtil;
import com.valdatia.trackdrive.export.ReverseGeocodeTask;
import com.valdatia.trackdrive.export.TrackExportTask;
import com.valdatia.trackdrive.export.TrackLoadTask;
import com.valdatia.trackdrive.n.PlaybackControls;
import com.valdatia.trackdrive.n.StatusListener;
import com.valdatia.trackdrive.n.TrackPosition;
import com.valdatia.trackdrive.n.TrackTimer;
import com.valdatia.trackdrive.video.VideoController;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui2.DialogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds all data of a loaded or live-recorded track: container arrays for each
 * sample field, the route, and the video/playback controls.
 */
public class TrackSession implements ReverseGeocodeTask.LocalityListener, StatusListener, TrackLoadTask.LoadListener {

	/** the connected car */
	public CarObject car;

	/** is the track saved? */
	public boolean saved;

	/** Is true, if a video exists for this track */
	public final boolean hasVideo;
	/** File of the video. Can be null */
	public File videoFile;

	public String title = "";
	private String fin;

	/*
	 * data container
	 */

	private final long startMillis;

	/**
	 * All per-sample arrays share this fixed capacity of 36000 entries. Slots past the recorded
	 * samples keep their defaults, so unfilled positions stay null.
	 */
	public float[] accelX = new float[36000];

	/** Latitude/ Longitude */
	public LatLng[] positions = new LatLng[36000];

	public int[] flags = new int[36000];

	/** time is the time from the GPS-Device in ms since 1970 */
	public long[] times = new long[36000];

	public short[] rpms = new short[36000];

	public float[] accelY = new float[36000];
	public float[] altitudes = new float[36000];
	public float[] bearings = new float[36000];
	public float[] speeds = new float[36000];
	public float[] distances = new float[36000];

	public float minValue = -1000;
	public float[] fuelFlows = new float[36000];
	public float[] consumptions = new float[36000];
	public short[] powers = new short[36000];

	public short[] torques = new short[36000];

	public byte[] throttles = new byte[36000];

	public byte[] gears = new byte[36000];

	public String info = "";

	/** Is set once the track has been loaded */
	public boolean finished = false;

	public long elapsedTime = 0;

	/** Route instance */
	public Route route = new Route();
	/**
	 * Only read by getSampleCount when no recorder exists. It is filled through setSampleCount.
	 */
	private int sampleCount = 0;

	public TrackRecorder locator;
	VideoController videoPlayer;
	public final boolean stored;
	boolean saving = false;
	Activity activity;
	SessionListener listener;
	TDMapView mapView;

	public TripStats worker;

	/** The range tracker */
	public RangeStats tracker;
	public PeakTracker overlay;

	/** Interface for play of the video and track (timing) */
	public PlaybackControls playback;

	/** Interface for play of the video and track (timing) */
	public TrackTimer videoController;

	/** The same controls as playback, under the name the replay screens use. */
	public PlaybackControls player;

	/** The car was recorded over GPS only, without OBD values. */
	public boolean gpsOnly;

	/** The map can be switched off for the video: set when the track has a video. */
	public boolean mapToggle;

	/**
	 * Constructor for a stored track, which is loaded asynchronously.
	 */
	public TrackSession(Activity activity, TDMapView mapView, ContentValues object, TrackPosition trackPosition,
			SessionListener finishedLoadingListener) {
		this.activity = activity;
		stored = true;
		this.listener = finishedLoadingListener;
		this.mapView = mapView;

		// The start time comes from the record's "timestamp" field, not from the clock.
		startMillis = TrackLoadTask.getLong(object, "timestamp");

		String videoName = TrackFileUtil.getVideoName(object);
		String path = TrackLoadTask.buildTrackDir(object);
		File video = null;
		if (videoName != null) {
			// Path and name are joined without a separator, so the track directory string must
			// already end with one.
			video = new File(path + videoName + ".mp4");
			// A video name whose file is absent counts as no video: videoFile stays null, hasVideo
			// is false and no player is built.
			if (!video.exists()) {
				video = null;
			}
		}
		videoFile = video;
		hasVideo = videoFile != null;
		mapToggle = hasVideo;

		if (hasVideo) {
			VideoView v = (VideoView) activity.findViewById(ViewIds.video_view);
			videoPlayer = new VideoController(v, videoFile, trackPosition);
			// For a stored track the controller is exposed as playback.
			playback = videoPlayer;
			player = playback;
		}

		// Stats and peak tracker are created before loading starts, because the load task reports
		// back into this session.
		worker = new TripStats(this);
		tracker = new RangeStats(this);
		overlay = new PeakTracker(this, mapView);

		TrackLoadTask task = new TrackLoadTask(activity, object, this);
		task.start(this);
	}

	/**
	 * This constructor is for a live recorded track. You can specify, if a
	 * video must be recorded.
	 */
	public TrackSession(Activity activity, TrackRecorder.RecorderListener recorderListener, TDMapView mapView,
			boolean showVideo, boolean lockPortrait) {
		stored = false;
		this.activity = activity;
		this.hasVideo = showVideo;
		mapToggle = showVideo;
		this.startMillis = System.currentTimeMillis();

		worker = new TripStats(this);
		tracker = new RangeStats(this);
		overlay = new PeakTracker(this, mapView);

		if (showVideo) {
			VideoView v = (VideoView) activity.findViewById(ViewIds.video_view);
			// Recording controller. It is exposed as videoController so save() can stop it.
			videoPlayer = new VideoController(activity, this, v, startMillis, lockPortrait);
			videoController = videoPlayer;
		}

		car = AppBase.getCallbacks().initModules();
		fin = car.getName();
		gpsOnly = car.getConnectionMode() == CarObject.AdapterType.GPS;
		// logDemo is true only for the PRO adapter type.
		boolean logDemo = car.getConnectionMode() == CarObject.AdapterType.PRO;
		// overlay must already exist here, because the recorder receives it.
		locator = new TrackRecorder(activity, overlay, this, mapView, recorderListener, this, this, logDemo);
	}

	/**
	 * Constructor for a stored track without a map view, loaded directly.
	 */
	public TrackSession(Context context, ContentValues object) {
		stored = true;

		startMillis = TrackLoadTask.getLong(object, "timestamp");

		String videoName = TrackFileUtil.getVideoName(object);
		String path = TrackLoadTask.buildTrackDir(object);
		File video = null;
		if (videoName != null) {
			video = new File(path + videoName + ".mp4");
			if (!video.exists()) {
				video = null;
			}
		}
		videoFile = video;
		hasVideo = videoFile != null;

		worker = new TripStats(this);
		tracker = new RangeStats(this);
		// There is no map view, so the peak tracker gets null.
		overlay = new PeakTracker(this, null);

		// Uses load() instead of start(): it loads at once, with no onLoaded call.
		new TrackLoadTask(context, object, this).load();
	}

	/**
	 * The saving flag is set once and never reset, so a session starts at most one export. The
	 * recorder is stopped first so no samples arrive while exporting.
	 */
	private void save() {
		if (!saving) {
			saving = true;
			locator.stop();

			Date d = new Date(startMillis);
			// HH.mm turns a start at 14:07 into "14.07". Slashes in the date become dots, and line
			// breaks are removed from the car name. Without a car the title ends in " ()".
			SimpleDateFormat sdf = new SimpleDateFormat("HH.mm");
			String date = DateFormat.getDateFormat(AppBase.getAppContext()).format(d);
			String carName = car != null ? " (" + car.getDisplayName().replace("\n", "") + ")" : " ()";

			String trackTitle = activity.getString(StringRes.trackTitle) + date.replace("/", ".") + " "
					+ activity.getString(StringRes.timeLabel) + " " + sdf.format(d) + " " + carName;

			if (hasVideo) {
				videoController.stop();
			}

			TrackExportTask saveTask = new TrackExportTask(activity, trackTitle, this);
			saveTask.execute();
		}
	}

	// ********* ½½½½½½½½½½½½½ CALLBACKS ½½½½½½½½½½½½½ *********

	@Override
	public void onReady() {
		activity.finish();
	}

	/** Saves the track if it has enough samples, otherwise releases it */
	@Override
	public void onMessage(String msg) {
		// More than 5 samples are needed to save. With 5 or fewer the session is released and the
		// message is not stored.
		if (getSampleCount() > 5) {
			save();
			if (msg != null) {
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("tdautosave", msg).apply();
			}
		} else {
			release();
		}
	}

	/** Saves the track with msg as the autosave text, as onMessage does. */
	public void showMessage(String msg) {
		onMessage(msg);
	}

	/**
	 * Track loading finished. On failure a message is shown and the activity
	 * is finished.
	 */
	@Override
	public void onLoaded(boolean success) {
		if (!success) {
			DialogUtils.showMessage(activity, activity.getString(StringRes.loadFailed));
			activity.finish();
			return;
		}
		// With no non-null position the route is invalid, and getFirstPoint returns (0,0).
		route.load(positions);
		mapView.moveTo(route.getFirstPoint());
		// finished is set before the listener runs, so onFinished already sees it as true.
		finished = true;

		if (listener != null) {
			listener.onFinished();
		}
	}

	/** Reverse geocoding successful. Language depends on system settings */
	@Override
	public void onLocalityFound(String out) {
		info = out;
	}

	public int getSampleCount() {
		// While a recorder exists its synced count is used. After release() nulls it, the stored
		// count applies.
		return locator != null ? locator.getSyncedCount() : sampleCount;
	}

	public String getFin() {
		return fin;
	}

	public ArrayList<PeakMarker> getOverlayItems() {
		return overlay.markers;
	}

	public long getStartTime() {
		return startMillis;
	}

	/**
	 * Offsets are in millionths of a degree: latOffset 1500 moves latitude by 0.0015. Null entries
	 * stay null. A new array replaces positions.
	 */
	public void shiftPositions(int latOffset, int lngOffset) {

		int mapSize = positions.length;

		LatLng[] positionsRelative = new LatLng[mapSize];

		for (int i = 0; i < mapSize; i++) {
			if (positions[i] != null) {
				// Dividing by the double 1000000.0 keeps the fraction that integer division would
				// drop.
				positionsRelative[i] = new LatLng(positions[i].latitude + latOffset / 1000000.0,
						positions[i].longitude + lngOffset / 1000000.0);
			}
		}

		positions = positionsRelative;
		// the map's route follows, and the offset is kept for the tracks loaded later
		route.load(positions);
		Prefs.TdPrefs.latOffset.setValue(Prefs.TdPrefs.latOffset.getValue() + latOffset);
		Prefs.TdPrefs.lonOffset.setValue(Prefs.TdPrefs.lonOffset.getValue() + lngOffset);
	}

	public void applyOffset(int latOffset, int lngOffset) {
		// Only the stats receive the offset; positions are left unchanged here.
		tracker.computeStats(latOffset, lngOffset);
	}

	public interface SessionListener {
		public void onFinished();
	}

	/**
	 * Route representation of positions array. Needed for path display and
	 * deviation calculation.
	 */
	public static class Route {

		/**
		 * -1 means no point was found. Every getter checks valid first, so an empty route gives
		 * index 0 or the origin (0,0).
		 */
		int firstIndex = -1;
		int lastIndex = -1;
		boolean valid = false;
		private LatLng[] points = null;

		final LatLng origin = new LatLng(0, 0);

		/**
		 * get the index of the first GeoPoint of positions
		 */
		public int getFirstIndex() {

			if (!valid) {
				return 0;
			}

			return firstIndex;
		}

		/**
		 * get the first GeoPoint
		 */
		public LatLng getFirstPoint() {

			if (!valid) {
				return origin;
			}

			return points[firstIndex];
		}

		/**
		 * get the index of the last GeoPoint of positions
		 */
		public int getLastIndex() {

			if (!valid) {
				return 0;
			}

			return lastIndex;
		}

		/**
		 * get the last GeoPoint
		 */
		public LatLng getLastPoint() {

			if (!valid) {
				return origin;
			}

			return points[lastIndex];
		}

		/**
		 * get the point at the index, clamped to the first and last point
		 */
		public LatLng getPointAt(int i) {

			if (!valid) {
				return origin;
			}

			// Clamping is to the found points: i at or past the last index gives the last point, and i
			// at or before the first index gives the first point.
			if (i >= lastIndex) {
				return getLastPoint();
			} else if (i <= firstIndex) {
				return getFirstPoint();
			}

			return points[i];
		}

		public LatLng getPoint(int i) {
			return getPointAt(i);
		}

		/**
		 * Is path valid. A path is invalid when no positions exists
		 */
		public boolean isValid() {
			return valid;
		}

		/**
		 * Initializes the route object with the positions and finds the first
		 * and the last waypoint.
		 */
		void load(LatLng[] positions) {

			// A null array leaves the route as it was.
			if (positions == null) {
				return;
			}

			points = positions;

			// In one pass firstIndex keeps the first non-null entry and lastIndex moves to each
			// later one. Null gaps in between do not split the route.
			for (int i = 0; i < positions.length; i++) {
				if (positions[i] != null) {
					if (firstIndex < 0) {
						firstIndex = i;
					}
					lastIndex = i;
				}
			}

			if (firstIndex < 0) {
				valid = false;
			} else {
				valid = true;
			}
		}

	}

	public void setFin(String fin) {
		this.fin = fin;
		this.car = AppBase.getCallbacks().findProtocol(this.fin);
		if (car == null) {
			// An unknown fin throws instead of leaving car null.
			throw new NullPointerException("FIN " + fin + " Null Car");
		}
		gpsOnly = car.getConnectionMode() == CarObject.AdapterType.GPS;
	}

	public void setSampleCount(int count) {
		this.sampleCount = count;
	}

	public void release() {
		// The recorder is nulled, so a second call skips it and getSampleCount falls back to the
		// stored count.
		if (locator != null) {
			locator.release();
			locator = null;
		}
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}
}
