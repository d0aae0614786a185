/*
 * Restores a recorded drive from a database row and its binary .dat file into a TrackSession,
 * either on an AsyncTask with a progress dialog or synchronously through load(). The constructor
 * takes the file name, folder, sample count, timestamp and position offsets from the row. loadData
 * first copies the row's summary figures into the track, then readTrackFile reads every per-sample
 * column in a fixed order and post-processes gears and turns. Asynchronous runs must go through
 * start(), since onPreExecute rejects a missing listener. onPostExecute reports the result and
 * drops its references.
 */
package com.valdatia.trackdrive.export;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import app.prefs.Prefs;
import app.lifecycle.StorageManager;
import app.ui2.ViewUtils;
import app.ui.ThemedProgressDialog;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.archiv.TrackFileUtil;
import com.valdatia.trackdrive.analysis.CurveDetector;
import com.valdatia.trackdrive.analysis.TrackSession;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidParameterException;

/**
 * Loads a track file from internal or external storage into a track
 * and applies the summary values from the database.
 */
public class TrackLoadTask extends AsyncTask<Void,Integer,Boolean> {

	/**
	 * For callback when loaded
	 */
	public static interface LoadListener {
        /**
         * Track has been loaded
         */
        void onLoaded(boolean success);
    }

	private String fileName;
	private String trackDir;

	/**
	 * Sample count from the "filelength" column; every column array is sized from it. A missing
	 * value (-1) makes the first array allocation throw, which readTrackFile turns into false.
	 */
	private int fileLength;
	/**
	 * Micro-degree offsets read from the preferences, added to each stored latitude and longitude
	 * integer before scaling.
	 */
	private int offsetLat=0, offsetLng=0;

	private TrackSession track;
	private ContentValues values;
	private Context context;
	private ProgressDialog progressDialog;
	private LoadListener listener; // for callback
	/**
	 * Row timestamp that identifies the track's markers; -1 (column absent) skips loading them.
	 */
	private final long timestamp;

	public TrackLoadTask(Context context, ContentValues values, TrackSession track){
		this.context = context;
		this.track = track;
		fileName = TrackFileUtil.getFilename(values);
		// Because the folder is resolved here, construction throws InvalidParameterException when
		// the file is absent from external storage and no SD card is ready.
		trackDir = buildTrackDir(values);
		fileLength = getInt(values, "filelength");
		this.values = values;
		this.timestamp = getLong(values, "timestamp");

		// loc offset
		offsetLat = Prefs.TdPrefs.latOffset.getValue();
		offsetLng = Prefs.TdPrefs.lonOffset.getValue();
	}

	/**
	 * The get helpers return -1, or "" for getString, when a key is missing or its value is null,
	 * so absent summary columns show up as -1 in the track.
	 */
	private static double getDouble(ContentValues values, String key){
		if( values.getAsDouble(key)!=null ) return values.getAsDouble(key);
		return -1;
	}

	private static float getFloat(ContentValues values, String key){
		if( values.getAsFloat(key)!=null ) return values.getAsFloat(key);
		return -1;
	}

	private static int getInt(ContentValues values, String key){
		if( values.getAsInteger(key)!=null ) return values.getAsInteger(key);
		return -1;
	}
	public static long getLong(ContentValues values, String key){
		if( values.getAsLong(key)!=null ) return values.getAsLong(key);
		return -1;
	}
	private static String getString(ContentValues values, String key){
		if( values.getAsString(key)!=null ) return values.getAsString(key);
		return "";
	}

	/**
	 * Returns the track's folder with a trailing separator. It is the external-storage folder if
	 * that already holds <filename>.dat, otherwise the SD card's current folder, which is not
	 * checked for the file.
	 */
	public static String buildTrackDir(ContentValues values){
		String dir = TrackFileUtil.getFilename(values);
		String dirOnSDCard = Environment.getExternalStorageDirectory() + StorageManager.getFolderName()+dir+File.separator;
		String name = dir+".dat";
		String fz="";
		// for loading, the dat file is looked up on internal storage first
		if( new File(dirOnSDCard,name).exists() ){
			fz = Environment.getExternalStorageDirectory() + StorageManager.getFolderName()+dir+File.separator;
		}
		// secondary on external SD card
		else if( StorageManager.isSdReady() ){
			fz = StorageManager.getCurrentDir() + StorageManager.getFolderName()+dir+File.separator;
		}
		else throw new InvalidParameterException("LoadTask wurde gestartet mit File auf SD aber ohne SDmount");
		return fz;
	}

	/**
	 * Copies the summary values stored in the database into the track.
	 */
	private boolean applyValues(ContentValues values){

		// The field-to-column mapping is fixed by key. Columns absent from the row leave -1 in the
		// numeric fields and "" in setFin, title and info.
		track.worker.sampleCount     = getInt(values, "strecke");
		track.worker.durationSec    = getLong(values, "zeit");
		track.setFin(getString(values,"trackfin"));
		track.worker.peakValue       = getFloat(values, "speedMax");
		track.worker.avgSpeed       = getFloat(values, "speedAvg");
		track.worker.maxRpm  = getInt(values, "rpmMax");
		track.worker.avgRpm  = getInt(values, "rpmAvg");
		track.worker.maxPower   = getInt(values, "leistungMax");
		track.worker.avgPower   = getInt(values, "leistungAvg");
		track.worker.maxTorque = getInt(values, "drehmoMax");
		track.worker.avgTorque = getInt(values, "drehmoAvg");
		track.worker.maxAbsX   = getFloat(values, "gquerMax");
		track.worker.avgAbsX   = getFloat(values, "gquerAvg");
		track.worker.maxAccelPos   = getFloat(values, "gAccMax");
		track.worker.avgAccelPos   = getFloat(values, "gAccAvg");
		track.worker.maxAccelNeg  = getFloat(values, "gBremsMax");
		track.worker.avgAccelNeg  = getFloat(values, "gBremsAvg");
		track.worker.highFraction      = getFloat(values, "vollgas");
		track.worker.gearChanges    = getInt(values, "gangwechsel");
		track.worker.maxNegCount    = getInt(values, "kurvenL");
		track.worker.maxPosCount   = getInt(values, "kurvenR");
		track.worker.reservedCount   = getInt(values, "gerade");
		track.worker.minAlt       = getInt(values, "hoheMin");
		track.worker.maxAlt       = getInt(values, "hoheMax");
		track.worker.altGain       = getInt(values, "hoheSumme");
		track.minValue   = getFloat(values, "temperatur");
		track.title      = getString(values, "wetter");
		
		track.worker.maxSpeedMs       = getDouble(values, "benzinMax");
		track.worker.consumptionPer100       = getDouble(values, "benzinAvg");
		track.worker.fuelMl       = getDouble(values, "benzinAbs");
		track.worker.costPower        = getDouble(values, "co2Max");
		track.worker.costPer100        = getDouble(values, "co2Avg");
		track.worker.fuelCost        = getDouble(values, "co2Abs");
		track.worker.energyCost      = getDouble(values, "benzinKosten");
		track.worker.fuelLiters     = getFloat(values, "energieVerbrauch");
		track.worker.efficiency    = getFloat(values, "wirkungsgrad");
		track.worker.energyKwh   = getDouble(values, "motorenergie");
		track.info       = getString(values, "startpunkt");

		// The overlay's speed scale takes the stored maximum, so it has to follow the peakValue
		// assignment above.
		track.overlay.maxSpeed    = track.worker.peakValue;
        // A missing videoStart column yields an elapsedTime of -1.
        track.elapsedTime = (long) getDouble(values,"videoStart");
        if (timestamp != -1) track.overlay.setMarkers(MarkerDatabase.loadMarkers(timestamp));
		
		return true;
	}

	/**
	 * Reads all data columns of the track file into the track.
	 */
	private boolean readTrackFile(File file, int size){
		try {
			// The 100000-byte buffer keeps the many small primitive reads from going to the file
			// one by one.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file),100000));

			track.setSampleCount(size);

			int i=0;

			// LatLng
			LatLng[] loc = new LatLng[size];
			// The file is column-major: all positions, then flags, throttles, gears, rpms, powers,
			// torques, eight float columns and finally times, 60 bytes per sample in total.
			// Reading out of this order misaligns every later column.
			for( int j=0; j<size; j++ ){
				// stored as int (1e6)
				i = dis.readInt()+offsetLat;
				int i2 = dis.readInt()+offsetLng;
				// Example: a stored latitude of 48137000 with offset 0 becomes 48.137 degrees, and
				// an offset of 100 moves it by 0.0001 degrees.
				loc[j] = new LatLng((double)i/1e6,
						(double)i2/1e6
				);
			}
			track.positions = loc;
			// Fifteen columns each add STEP (6), so the bar advances by 90 of its maximum of 100.
			publishProgress(STEP);
			int[] ii = new int[size];
			for( int j=0; j<size; j++ ){
				ii[j] = dis.readInt();
			}
			track.flags = ii;
			publishProgress(STEP);
			byte[] b = new byte[size];
			for( int j=0; j<size; j++ ){
				b[j] = dis.readByte();
			}
			track.throttles = b;
			publishProgress(STEP);
			b = new byte[size];
			for( int j=0; j<size; j++ ){
				b[j] = dis.readByte();
			}
			track.gears = b;
			publishProgress(STEP);
			short[] s = new short[size];
			for( int j=0; j<size; j++ ){
				s[j] = dis.readShort();
			}
			track.rpms = s;
			publishProgress(STEP);
			s = new short[size];
			for( int j=0; j<size; j++ ){
				s[j] = dis.readShort();
			}
			track.powers = s;
			publishProgress(STEP);
			s = new short[size];
			for( int j=0; j<size; j++ ){
				s[j] = dis.readShort();
			}
			track.torques = s;
			publishProgress(STEP);
			float[] f = new float[size];
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.bearings = f;
			publishProgress(STEP);
			f = new float[size];
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.distances = f;
			publishProgress(STEP);
			f = new float[size];
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.altitudes = f;
			publishProgress(STEP);
			f = new float[size];
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.speeds = f;
			publishProgress(STEP);
			f = new float[size];				
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.accelX = f;
			publishProgress(STEP);
			f = new float[size];				
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.accelY = f;
			publishProgress(STEP);
			f = new float[size];				
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.fuelFlows = f;
			publishProgress(STEP);
			f = new float[size];				
			for( int j=0; j<size; j++ ){
				f[j] = dis.readFloat();
			}
			track.consumptions = f;
			publishProgress(STEP);
			
			long[] l = new long[size];
			for( int j=0; j<size; j++ ){
				l[j] = dis.readLong();
			}
			track.times = l;
			publishProgress(STEP);
			
			dis.close();

			// ------ post-processing: gear detection ---------
			GearSmoother.filterGears(track.speeds,track.rpms,track.gears,track.getSampleCount(),track.car);
			CurveDetector.detectTurns(track);
			// times[0] needs at least one sample; with zero samples this throws and the load
			// reports false.
			track.overlay.setStartTime(track.times[0]);
			return true;
		} catch (Exception e) {
			// Any failure, including a truncated file or a bad sample count, yields false. Arrays
			// already assigned to the track stay set.
			return false;
		}
	}


	private static final int STEP = 6;

	/**
	 * Summary values are applied before the file check, so a missing .dat still leaves the
	 * database figures in the track while the result is false.
	 */
	private Boolean loadData(){

		if( !applyValues(values) ) return false;

		// loads all columns from the track file
		File track_dat = new File(trackDir, fileName+".dat");
		if( !track_dat.exists() ) return false;

		return readTrackFile(track_dat, fileLength);
	}

	// ----------------------------------
	// ----------------------------------
	@Override protected Boolean doInBackground(Void... arg0) {
		// Runs on a worker thread; the publishProgress calls in readTrackFile reach
		// onProgressUpdate on the UI thread.
		return loadData();
	}

	/**
	 * The listener gets the result before the dialog closes. Clearing the fields afterwards
	 * releases the context, dialog and track.
	 */
	@Override protected void onPostExecute(final Boolean result) {
		listener.onLoaded(result);
		progressDialog.dismiss();
		progressDialog = null;
		context = null;
		listener = null;
		fileLength = 0;
		track=null;
		values = null;
	}

	/**
	 * The null check covers load(), which runs without onPreExecute and therefore without a
	 * dialog.
	 */
	@Override protected void onProgressUpdate(Integer... values) {
		if( progressDialog!=null ) progressDialog.incrementProgressBy(values[0]);
	}
	
	// -------------------------------------------------

	public void load(){
		// Runs synchronously on the calling thread with no listener callback; as onLoaded does,
		// finished tells the track whether it loaded.
		track.finished = loadData();
	}

	/**
	 * Sets the listener before execute(), as onPreExecute requires; AsyncTask allows execute()
	 * only once per instance.
	 */
	public void start(LoadListener listener) {
		this.listener = listener;
		this.execute();
	}

	@Override protected void onPreExecute() {
		if( listener==null ) throw new NullPointerException("no callback in loadtask");
		// A non-cancelable horizontal dialog with a range of 0..100, advanced by onProgressUpdate.
		progressDialog = new ThemedProgressDialog(context);
		progressDialog.setMessage(context.getString(StringRes.LOADING_MESSAGE));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressDrawable(context.getResources().getDrawable(DrawableIds.PROGRESS));
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setTitle(context.getString(StringRes.LOADING_TITLE));
		progressDialog.setCancelable(false); // cancel not supported
		progressDialog.show();
		ViewUtils.setTextScale(progressDialog.findViewById(android.R.id.message),0.05f);
	}
}
