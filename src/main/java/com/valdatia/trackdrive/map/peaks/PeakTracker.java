package com.valdatia.trackdrive.map.peaks;

import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.analysis.TrackSession;

import java.util.ArrayList;

/**
 * Detects peaks in the recorded values and keeps them as markers
 */
public class PeakTracker {
	
	/** Listener forwarding added markers */
	private PeakListener listener;
	/** TrackData */
	private TrackSession trackData;
	/** Reference to Map*/
	private TDMapView mapView;
	/** Swing detector */
	private SwingDetector swingDetector;
	/** Rpm detector */
	private RpmDetector rpmDetector;
	/** Load detector */
	private LoadDetector loadDetector;
	/** Speed detector */
	private SpeedDetector speedDetector;
	
	// members:
	public double minValue = 10000;
	/**
	 * min starts high and max at 0, so the first heading sets both. A heading of 90 gives min 90
	 * and max 90.
	 */
	public double maxValue = 0;
	public float maxLoad = 1f,maxXAccel = 0.01f, maxYAccel = 0.01f, minYAccel = 0.01f,maxABSYAccel = 0.01f;
	public float maxRpm = 100;
	public ArrayList<PeakMarker> markers = new ArrayList<PeakMarker>();
	public float maxSpeed = 0f;
	private ArrayList<PeakMarker> pending = new ArrayList<PeakMarker>();

	/**
	 * Constructor 
	 * @param pbdd	Session to read positions from
	 * @param gmp	Map to plot on
	 */
	public PeakTracker(TrackSession pbdd,TDMapView gmp){
		// Connect things:
		trackData = pbdd;
		mapView = gmp;
		// Define detectors:
		final long startTime = pbdd.getStartTime();
		swingDetector = new SwingDetector(startTime);
		rpmDetector = new RpmDetector(startTime);
		loadDetector = new LoadDetector(startTime);
		speedDetector = new SpeedDetector(startTime);
	}
	
	/**
	 * Restarts the detectors for a track that started at the given time
	 * @param startTime	Start of the track, the id of its markers
	 */
	public void setStartTime(long startTime){
		swingDetector = new SwingDetector(startTime);
		rpmDetector = new RpmDetector(startTime);
		loadDetector = new LoadDetector(startTime);
		speedDetector = new SpeedDetector(startTime);
	}
	
	/**
	 * Detects a load peak - i.e. a new max value.
	 * @param load Load value.
	 * @param count Current index
	 */
	private void detectLoadPeak(float load, final int count){
		PeakMarker marker = loadDetector.detect(load, count);
		if( marker != null) addMarker(marker);
		if( load > maxLoad ) maxLoad = load;
	}
	
	/** 
	 * Detects a speed peak 
	 * @param spd
	 * @param count
	 */
	private void detectSpeedPeak(float spd, final int count){
		PeakMarker marker = speedDetector.detect(spd, count);
		if( marker != null)addMarker(marker);
		if( spd > maxSpeed) maxSpeed =  spd;
	}
	
	/**
	 * Detects a RPM peak - i.e. a new max value.
	 * @param rpm RPM value.
	 * @param count Current index
	 */
	private void detectRpmPeak(float rpm, final int count){
		PeakMarker marker = rpmDetector.detect(rpm, count);
		if( marker != null) addMarker(marker);
		if( rpm > maxRpm) maxRpm = rpm;
	}
	
	/**
	 * called from extra data to detect Peaks and markers
	 * @param rpm
	 * @param speed
	 * @param power
	 * @param count
	 */
	public void detectPeaks(float rpm, float speed, float power, int count) {
		// All three detectors run on every call. A negative value yields no marker and never
		// raises a maximum, because every maximum starts at 0 or above.
		detectRpmPeak(rpm,count);
		detectLoadPeak(speed,count);
		detectSpeedPeak(power,count);
	}
	
	/**
	 * Add a marker
	 * @param marker
	 */
	private void addMarker(PeakMarker marker) {
		markers.add(marker);
		// Every marker goes into both lists. The pending list is placed on the map later, by
		// flushPending.
		pending.add(marker);
		if(listener != null) listener.onMarkerAdded(marker);
	}
	
	/**
	 * Adds all markers to the map
	 */
	public void showMarkers(){
		if( mapView == null ) return; // no map 
		for( final PeakMarker marker : markers){
			mapView.addLayer(marker);
		}
	}
	
	/**
	 * Places pending markers on the map once their position is known
	 */
	public void flushPending() {
		// Pending markers are drained in insertion order. The loop stops at the first marker whose
		// index has no position yet, so later markers wait even if theirs exist.
		final int size = pending.size();
		if( size > 0) 
			for( int i=size; i>0;i--){
				PeakMarker marker = pending.get(0);
				final int pos = marker.getPos();
				if( trackData.positions[pos] == null) break;
				marker.setLatLng(trackData.positions[pos]);
				marker.setTime(trackData.times[pos]);
				marker.setPos(pos);
				mapView.addLayer(marker);
				pending.remove(0);
		}
	}
	
	
	/**
	 * Passes the current time to every marker
	 * @param currentGmt
	 */
	public void updateMarkers(final long currentGmt) {
		final int size = markers.size();
		if(size > 0)
			for(int i=0;i<size;i++)
				markers.get(i).updatePosIfSet(currentGmt);
	}

	/**
	 * Detect xy swings + Accel Peaks
	 * @param x
	 * @param y
	 * @param count
	 */
	public void detectAccelPeaks(float x, float y, final int count) {
		// Find and remember acceleration swings:
		final PeakMarker markerD = swingDetector.detectSwingOnD(x, count);
		if(markerD != null) addMarker(markerD);
		final PeakMarker markerF = swingDetector.detectSwingOnF(y, count);
		if(markerF != null) addMarker(markerF);
		
		//max peaks:
		if( x > maxXAccel ) maxXAccel = x;
		if( y > maxYAccel ) maxYAccel = y;
		if( y < minYAccel ) minYAccel = y;
		if( Math.abs(y) > maxABSYAccel) maxABSYAccel = Math.abs(y);
	}

	public void updateRange(float hed) {
		if( hed > maxValue ) maxValue = hed;
		if( hed < minValue ) minValue = hed;
	}
	
	// Some simple methods for controlling from outside:
	
	public interface PeakListener {
		void onMarkerAdded(PeakMarker marker);
	}
	public void setListener(PeakListener listener) {
		this.listener = listener;
	}
	/**
	 * Shows or hides the markers on the map
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		for( final PeakMarker marker : markers) marker.setShown(enabled);
	}
	public void setMarkers(ArrayList<PeakMarker> markers) {
		// Only the list reference is replaced. The pending list is left unchanged.
		this.markers = markers;
	}
}
