package com.valdatia.trackdrive.tracking.location;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.MainController;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.export.ReverseGeocodeTask;
import com.valdatia.trackdrive.map.peaks.PeakTracker;
import com.valdatia.trackdrive.n.StatusListener;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.command.BusyDialog;
import app.lifecycle.AppBase;
import obd.connection.ConnectionController;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;
import com.valdatia.trackdrive.tracking.location.OrientationSensors.OrientationListener;
import com.valdatia.trackdrive.tracking.location.OrientationSensors;

/**
 * Records positions, accelerations and vehicle values into the arrays of a TrackSession.
 */
public class TrackRecorder implements DeviceListener, Extrapolator.Sink {
	
	/**
	 * Parent Activity
	 */
	Activity activity;

	/**
	 * Listener called when new recording data is available
	 */
	RecorderListener listener;
	
	/**
	 * Listener passed to the reverse geocoding task
	 */
	ReverseGeocodeTask.LocalityListener taskListener;
	
	/**
	 * Notifier for Status-Messages 
	 */
	StatusListener notifier;
	
	/**
	 * Processes incoming locations
	 */
	private GapFiller calculator;
	
	// The arrays that will contain the data:
	private int[] flags;
	/**
	 * Each array is indexed by a 200 ms sample slot counted from timestamps[0], and writes stop at
	 * 36000 entries.
	 */
	private LatLng[] positions;
	long[] timestamps;
	private float[] bearings,speeds,distances,
		altitudes,accelX,accelY,fuelFlows,consumption;
	private short[] rpms,powers,torques;
	private byte[] throttles,gears;
	
	/** Number of stored positions */
	private int positionCount;
	/** Number of samples for which all arrays are filled */
	private int syncedCount;
	
	/** Whether recording has been started */
	private boolean firstFixDone;
	/** Boolean to react to onFirstLocation only once */
	private boolean firstLocationSeen;
	
	private final PeakTracker peakTracker;
	private LocationSource writer;
	private int speedCount;
	int extraCount;
	
	/**
	 * Connection to the vehicle interface
	 */
	private ConnectionController sensorManager;
	/**
	 * If movement was detected by sensors-listener
	 */
	boolean movementDetected;
	/**
	 * Reverse Geo-Coding Task
	 */
	private ReverseGeocodeTask locationTask;
	/**
	 * Last datapacket from sensor (for interpolation)
	 */
	BtPacket previousPacket;
	
	/**
	 * Timer to stop collecting data if the connection takes too long 
	 */
	SampleTimer timer = new SampleTimer();
	/**
	 * BusyDialog 
	 */
	BusyDialog dialog;
	
	/**
	 * if collecting data has stopped
	 */
	boolean stopped = false; 
	/**
	 * If recording has begun
	 */ 
	boolean started = false; 
	/**
	 * If buffer is full 
	 */
	boolean extraBufferFull;
	boolean speedBufferFull;
	
	/**
	 * Listener for orientation
	 */
	private OrientationListener orientationListener = new OrientationListener() {
		
		@Override
		public void onOrientation(double rotation, double tilt) {
			if(stopped) return;
			
			// Accelerations are sampled only after movement was seen or while replayTimer is set.
			// The sign of rotation is flipped for the second axis.
			if(movementDetected || replayTimer != null) catchUpAccel((float)tilt, (float)-rotation);
		}
	};
	
	
	/**
	 * Callback-object for sensor-measures
	 */
	private ObdCallback sensorListener = new ObdCallback() {

		@Override
		public void onUpdate(BtPacket packet) {
			if(stopped) return;
			// did the user already move?
			if(movementDetected == false && packet.getSpeedKmh() > 1 ){
				// The first packet above 1 km/h only marks movement. Standstill and moving events
				// come from later packets, once recording has started.
				movementDetected = true;
			}
			else if(started){
				// if recording started
				if( packet.getSpeedKmh() <= 1 ){
					// The listener hears only transitions. aboveThreshold starts true, so the
					// first slow packet already reports onStandstill.
					if(aboveThreshold) listener.onStandstill();
					aboveThreshold = false;
				}
				else {
					if(!aboveThreshold)  listener.onMoving();
					aboveThreshold = true;
				}
			} 
		}
		
		@Override
		public void onSnapshot(BtPacket packet) {
			if(stopped) return;
			// if recording not started yet
			if( timestamps[0] == 0 ) return;
			// Vehicle samples fill slots 200 ms apart from the start time. For example, with
			// extraCount 5 the next slot is timestamps[0] + 1000.
			final long time = packet.getTimestamp();
			final long slot = timestamps[0] + 200*extraCount;
			
			// The first packet only becomes previousPacket. A slot is filled only once a later
			// packet reaches or passes it.
			if(previousPacket != null ){
				if( time >= slot ){
					// Values are interpolated only if the previous packet lies within 200 ms
					// before the slot. Otherwise the current packet's values are stored as they
					// are.
					if( slot - previousPacket.getTimestamp() <= 200){
						// interpolate between previous and current packet at the slot time
						
						float factor = (float)(slot-previousPacket.getTimestamp()) /
								(time-previousPacket.getTimestamp());
						// factor is the slot's share of the gap between the packets. For example,
						// previous at 900, slot 1000 and current 1100 give 0.5.
						float speed = interpolate( previousPacket.getSpeedKmh(), packet.getSpeedKmh(), factor);
						float rpm = interpolate( previousPacket.getRpm(), packet.getRpm(), factor);
						addExtraSample(speed, rpm, packet.getConsumptionLph(), packet.getConsumptionL100km(), 
								packet.getPowerKw(), packet.getTorque(), packet.getThrottle(), packet.getGear(),
								packet.getOverrun() );
					}
					else addExtraSample( packet.getSpeedKmh(), packet.getRpm(), packet.getConsumptionLph(), packet.getConsumptionL100km(), 
							packet.getPowerKw(), packet.getTorque(), packet.getThrottle(), packet.getGear(),packet.getOverrun() );
				}
			}
			// Kept even when no slot was filled, so the next packet can interpolate from it.
			previousPacket = packet;
		}
	};
	
	/** Whether the last measured speed was above 1 km/h */
	boolean aboveThreshold = true;
	
	public interface RecorderListener {
		void onFirstFix();
		void onRecordingStarted();
		void onTimeout();
		void onLocation(Location location);
		void onStandstill();
		void onMoving();
	}

	/**
	 *  TrackRecorder. 
	 * @param parentActivity		Parent activity
	 * @param peakTracker			PeakTracker 
	 * @param pbdd					Session whose arrays receive the data
	 * @param gmv					Map view
	 * @param listener
	 * @param taskListener
	 * @param notifier
	 * @param ld					Whether extended values are logged
	 */
	public TrackRecorder(Activity parentActivity, PeakTracker peakTracker, TrackSession pbdd,
			TDMapView gmv, RecorderListener listener,
			ReverseGeocodeTask.LocalityListener taskListener, final StatusListener notifier,
			boolean ld) {

		// Connect the data-containers:
		flags = pbdd.flags;
		// Array references are shared, not copied, so every write in this class lands directly in
		// the TrackSession.
		positions = pbdd.positions;
		bearings = pbdd.bearings;
		distances = pbdd.distances;
		timestamps = pbdd.times;
		altitudes = pbdd.altitudes;
		speeds = pbdd.speeds;
		this.rpms = pbdd.rpms;
		this.accelX = pbdd.accelX;
		this.accelY = pbdd.accelY;
		this.fuelFlows = pbdd.fuelFlows;
		this.consumption = pbdd.consumptions;
		this.powers = pbdd.powers;
		this.torques = pbdd.torques;
		this.throttles = pbdd.throttles;
		this.gears = pbdd.gears;
		
		// initialize:
		this.peakTracker = peakTracker;
		this.activity = parentActivity;
		this.listener = listener;
		this.taskListener = taskListener;
		this.notifier = notifier;
		
		// Connect to the vehicle interface:
		sensorManager = AppBase.getCallbacks();
		sensorManager.addListener(this);
		
		int[] wanted = new int[]{12,11,3,1,2};
		int[] included = new int[]{3};
		sensorManager.onPermissionResultWithFlag(sensorListener,wanted,included,true);
		
		writer = new LocationSource(this);
		
		// Orientation-sensors for rotation and tilt of phone:
		OrientationSensors.register(orientationListener);
		
		extendedLogging = ld;
	}

	/**
	 * Updates the number of samples for which all arrays are filled
	 */
	private void updateSyncedCount(){
		// syncedCount is the smallest of the counts in use. With replayTimer set, the vehicle
		// count is left out.
		int cnt = positionCount;
		if(speedCount < cnt) cnt = speedCount;
		if( replayTimer != null ) syncedCount = cnt;
		else syncedCount = extraCount < cnt ? extraCount : cnt;
	}
	
	@Override
	public void onDisconnected() {
		timer.cancel();
		if(dialog != null) dialog.dismiss();
		listener.onTimeout();
	}
	
	@Override
	public void onConnecting() {
		timer.start();
		dialog = new BusyDialog(activity,0.15f,0.2f);
	}
	
	@Override
	public void onReady() {
		if(dialog != null) dialog.dismiss();
		timer.cancel();
	}
	
	@Override
	public void onStatusChanged(ConnectionStatus status) {}
	@Override
	public void onProtocolSelected(CarObject co) {}
	
	@Override
	public void accept(double latitude, double longitude, double altitude,
			double speed, int status) {
		// Positions past 36000 are dropped. The buffer-full message is sent on each further call
		// once both other buffers are full too.
		if(positionCount >= 36000 ){
			if(extraBufferFull && speedBufferFull)
				notifier.onMessage( AppBase.getAppContext().getString(StringRes.BUFFER_FULL));
			return;
		}
		
		
		final LatLng position = new LatLng(latitude, longitude);

		// Track the altitude range while recording:
		if(stopped == false ) peakTracker.updateRange((float)altitude);
		
		final int count = positionCount;
		
		if( count > 0 ) {
			// Calculate distance from the previous point:
			final float[] results = new float[2];
			// Distance and bearing to the new point are stored at the previous index. Index i
			// therefore describes the step from i to i+1, and the newest point has none yet.
			Location.distanceBetween(positions[count-1].latitude, positions[count-1].longitude, position.latitude, position.longitude, results);
			distances[count-1] = results[0];
			bearings[count-1] = results[1];	
		}
		
		// Current speed and its peaks:
		float speed_kph = (float)(speed * 3.6 /* m/s -> km/h */);
		
		if(replayTimer != null) {
			speeds[count] = speed_kph;
			if( MainController.isCurrentMode(2))
				peakTracker.detectPeaks(0,speed_kph,0,count);
		}
		// the GPS speed fills a slot the vehicle has no speed for (GPS-only drives) or an implausible one
		else if( speeds[count] > 254f || (flags[count] & 0x1000) == 0){
			speeds[count] = speed_kph;
		}
		
		// conversions 
		positions[count] = position;
		// Timestamps are index times 200 ms from the start, so index 10 gives timestamps[0] + 2000
		// and index 0 keeps the start time.
		timestamps[count] = timestamps[0] + 200*count;
		altitudes[count] = (float)altitude-45.0f;
		// OR keeps the bits already set at this index by the acceleration and vehicle paths.
		flags[count] |= status;
		positionCount++;
	}
	
	/** @return Highest index for which all the arrays are filled with data */
	public int getSyncedCount() {
		return syncedCount;
	}
	
	/**
	 * Adds a new sample to the acceleration arrays.
	 * @param ax
	 * @param ay
	 */
	public void addAccel(float ax, float ay) {
		if(stopped) return;
		// Same 36000 limit as the positions. speedBufferFull feeds the buffer-full check in
		// accept.
		if(speedCount >= 36000 ){
			speedBufferFull = true;
			return;
		}
		if( MainController.isCurrentMode(2))
			peakTracker.detectAccelPeaks(ax, ay, speedCount);
		
		accelX[speedCount] = ax;
		accelY[speedCount] = ay;
		flags[speedCount] |= 0x100;
		speedCount++;
	}
	
	/** 
	 * Adds a vehicle sample; negative values are skipped.
	 * @param speed
	 * @param rpm
	 * @param fuelFlow
	 * @param consumption
	 * @param power
	 * @param torque 
	 * @param tps 
	 * @param gear 
	 * @param overrun
	 */
	public void addExtraSample(float speed, float rpm, float fuelFlow,float consumption ,double power, double torque, float tps,int gear, int overrun) {
		
		// Samples arriving before onLocation starts recording, including the timer's empty ones,
		// are dropped without using an index.
		if(!started) return;
		if(extraCount >= 36000 ){
			extraBufferFull = true;
			return;
		}

		if( MainController.isCurrentMode(2))
			peakTracker.detectPeaks(rpm, speed,(int)power, extraCount);
		
		// Each flag bit marks a value present at this index
		if(speed >= 0) {
			// A value is present only when it is non-negative. An all -1 call therefore advances
			// extraCount with no value bits set.
			speeds[extraCount] = speed;
			flags[extraCount] |= 0x1000;
		}
		
		if(rpm >= 0) {
			// The cast drops the fraction, so 2499.7 rpm is stored as 2499.
			this.rpms[extraCount] = (short)rpm;
			flags[extraCount] |= 0x2000;
		}
		
		if(fuelFlow >= 0){
			fuelFlows[extraCount] = fuelFlow;
			flags[extraCount] |= 0x4000;
		}
		if(consumption >= 0 && consumption <= 999){
			this.consumption[extraCount] = consumption;
			flags[extraCount] |= 0x8000;
		}
		else if( consumption > 999 ){
			this.consumption[extraCount] = 999;
			flags[extraCount] |= 0x8000;
		}
		if( extendedLogging ){
			if(power >=0 ){
				powers[extraCount] = (short)power;
				flags[extraCount] |= 0x10000;
			}
			if(torque >= 0){
				torques[extraCount] = (short)torque;
				flags[extraCount] |= 0x20000;
			}
		}
		if(tps >= 0){
			throttles[extraCount] = (byte)tps;
			flags[extraCount] |= 0x40000;
		}
		if(extendedLogging && gear >= 0){
			gears[extraCount] = (byte) gear;
			flags[extraCount] |= 0x80000;
		}
		// 1 and -1 set separate bits. Any other value sets neither.
		if( overrun == 1) flags[extraCount] |= 0x100000;
		else if( overrun == -1) flags[extraCount] |= 0x200000;
		extraCount++;
	}
	/** Boolean to extend the logging */
	private final boolean extendedLogging;

	/**
	 * Callback when new fix is available
	 */
	protected void onLocation(Location location) {
		if(stopped) return;
		// The first fix only triggers onFirstFix and is not recorded.
		if(firstLocationSeen == false ){
			firstLocationSeen = true;
			listener.onFirstFix();
			return;
		}
		// Without replayTimer, fixes are ignored until a packet above 1 km/h has set
		// movementDetected.
		if(replayTimer == null){
			if( movementDetected == false) return;
		}
		
		// Only the first recorded fix sets timestamps[0], from which all slots and synthetic
		// timestamps count.
		if(firstFixDone == false) {
			started = true;
			listener.onRecordingStarted();
			firstFixDone = true;
			
			final long time = System.currentTimeMillis();
			
			timestamps[0] = time;
			
			location.getTime();
			
			calculator = new GapFiller(this);
			
			locationTask = new ReverseGeocodeTask(taskListener);
			locationTask.execute(location);
			listener.onMoving();
		}
		
		// Pending markers are placed before the new fix is processed. Markers whose index has no
		// position yet stay pending.
		peakTracker.flushPending();
		listener.onLocation(location);
		calculator.process(location);
		
		updateSyncedCount();
	}
	
	float interpolate(float first, float second, float fac){
		// At or beyond either end, the nearer value is returned unchanged.
		if( fac >= 1) return second;
		if( fac <= 0) return first;
		return first+( second-first)*fac;
	}

	/**
	 * Stop the data-collecting
	 */
	public void stop() {
		// stopped is set before release, so callbacks arriving in between return early.
		timer.cancel();
		stopped = true;
		release();
		if(calculator != null) calculator.disable();
		// Recomputed after stopping, so getSyncedCount reports the final counts.
		updateSyncedCount();
	}
	/**
	 * Release data-collectors and threads 
	 */
	public void release() {
		if(dialog != null) dialog.dismiss();
		// Each resource is nulled once released, so a second release call skips it.
		if( sensorManager != null ){
			sensorManager.connectDevice();
			sensorManager.removeListener(this);
			sensorManager = null;
		}
		if( locationTask != null){
			locationTask.cancel(true);
			locationTask = null;
		}
		OrientationSensors.unregister(orientationListener);
		if( writer != null ){
			writer.stop();
			writer = null;
		}
	}

	
	
	/**
	 * Feeds empty samples every 200 ms until one minute has passed, then reports a timeout
	 */
	class SampleTimer extends Handler {
		
		/** Time-stamp when collection was started */
		long startTime = -1;
		/** Time-stamp when collection will stop */
		long endTime = 0;
		
		/**
		 * All messages use what 0. cancel removes them, and startTime -1 turns an already queued
		 * message into a no-op.
		 */
		void start(){
			startTime = System.currentTimeMillis();
			endTime = startTime + 60*1000; // 1 minute
			// 10*20 = 200 ms, the same spacing as the sample slots.
			this.sendEmptyMessageDelayed(0,10*20);
		}
		void cancel(){
			this.removeMessages(0);
			startTime = -1;
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(startTime < 0) return;
			if( endTime > System.currentTimeMillis() ) {
				// as long as no timeout, add empty samples
				addExtraSample(-1,-1,-1,-1,-1,-1,-1,-1,-1);
				sendEmptyMessageDelayed(0, 20*10);
				return;
			}
			// After one minute onTimeout fires and no further message is queued.
			listener.onTimeout();
		}
	}
	
	LocationPlaceholder replayTimer;
	
	void catchUpAccel(float x,float y){
		if( timestamps[0] == 0 ) return; // starting procedure not finished yet
		final long time = System.currentTimeMillis();
		// Missed slots are filled with 0,0 so accelerations stay on the 200 ms grid. Being 650 ms
		// late adds three zero samples, then this reading.
		long nexttime = timestamps[0] + 200*speedCount;
		if( nexttime == 0 ) return;
		// A reading that arrives before the next slot is dropped.
		if( time >= nexttime ){
			while( time-nexttime >= 200 ){
				nexttime += 200;
				addAccel(0, 0);
			}
			addAccel(x, y);
		}
	}
}
