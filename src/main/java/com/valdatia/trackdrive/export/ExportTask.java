/*
 * Converts one recorded track from a binary .dat file into up to three exports on a background
 * thread: a semicolon CSV, a comma-separated RaceRender CSV and a KML file. Afterwards it offers
 * to email them. doInBackground finds the input file and reads it block by block into the
 * per-point arrays held in fields. It then writes each output that does not exist yet.
 * formatElapsed, sumDistance and appendPlacemark read those same arrays, so they only give
 * meaningful results after the reading phase. onPreExecute creates the progress dialog that
 * onProgressUpdate increments and onPostExecute dismisses before showing either a send dialog or
 * an error message.
 */
package com.valdatia.trackdrive.export;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.ui2.DialogUtils;
import app.ui2.ViewUtils;

import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.map.peaks.PeakMarker;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.prefs.Prefs;
import app.ui.CustomDialog.DialogBuilder;
import app.ui.ThemedProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * exportiert 
 * 	- eine .kml-Datei, die man sich in GoogleEarth anschauen kann
 * 	- eine .csv-Datei mit den wichtigsten Daten
 * 	- eine _RaceRender.csv welche von RaceRender verwendet werden kann 
 */
public class ExportTask extends AsyncTask<ContentValues, Integer, File[]>{
	/**
	 * Used only for the CSV track angle column; an integer instance rounds to a whole number and
	 * applies the default locale's grouping, so 123.6 becomes "124".
	 */
	private static final NumberFormat integerFormat=NumberFormat.getIntegerInstance();

	/**
	 * Set by the constructor and used for localized strings, dialogs and the FileProvider URIs in
	 * the send dialog.
	 */
	Context context;
	/**
	 * Resolved from the "trackfin" parameter and handed to GearSmoother before any output is
	 * written.
	 */
	CarObject trackInfo;
	
	// Messdaten je Punkt
    long[] timestamps;
    /**
     * Coordinates are stored as whole millionths of a degree and divided by 1e6 on every output,
     * so 48123456 becomes 48.123456.
     */
    int[] latitudes, longitudes;
    /**
     * distances holds the step to each point, not a running total; sumDistance and the RaceRender
     * loop add the steps up themselves.
     */
    float[] altitudes, accelX, accelY, distances, speeds, fuelConsumptions, fuelRates;
    // Daten für OBD
    short[] rpms, powers, torques;
    byte[] throttles, gears;
    
    // Dauer vom Start bis zum Punkt i berechnen
	private String formatElapsed(int i) {
		// Elapsed time is truncated to whole seconds and split into h:mm:ss, e.g. a difference of
		// 3725000 ms gives 3725 s and "1:02:05"; the hour part is not limited to two digits.
		long duration=(timestamps[i]-timestamps[0])/1000;
		return String.format("%d:%02d:%02d", duration/3600,
				(duration%3600)/60, (duration)%60);
	}
	
    // Summe der Strecke bis zum Zeitpunkt i berechnen
    private float sumDistance(int i){
    	// Adds the steps of points 0 to i-1 only, so sumDistance(0) is 0 and the step of point i
    	// itself is left out; each call loops from the start, and appendPlacemark calls it twice
    	// per placemark.
    	float s=0;
    	for (int f=0;f<i;f++) s+=distances[f];
    	return s;
    }
 
    private boolean appendPlacemark(StringBuilder sb, String date, String type, int i){
    	// An index outside the track makes the method add nothing and return false, which lets the
    	// saved-marker loop skip markers whose position does not map onto the track.
    	if (i<0 || i>=longitudes.length) return false;
    	// The description shows elapsed time and distance up to point i. The style is picked by
    	// comparing type with the localized start and stop labels, so any other label gets
    	// track_n, while a saved marker labelled exactly like start or stop gets that icon. KML
    	// wants longitude before latitude in coordinates.
    	sb.append("<Placemark><name>")
		.append(type).append(" ")
		.append(date).append("</name><description><![CDATA[<table width = 210>")
		.append("<tr><td>")
		.append(context.getString(StringRes.duration)).append(":</td><td>")
		.append(formatElapsed(i)).append("</td></tr>")
		.append("<tr><td>")
		.append(context.getString(StringRes.distance)).append(":</td><td>")
		.append(AppBase.get().distanceUnit.format(sumDistance(i)))
		.append(" ")
		.append(AppBase.get().distanceUnit.getUnit(sumDistance(i)))
		.append("</td></tr>")	
		.append("<tr><td></td></tr>")
		.append("<tr><td></td></tr>")
		.append("</table>]]></description>")
		.append("<LookAt><longitude>").append(longitudes[i]/1e6).append("</longitude><latitude>").append(latitudes[i]/1e6)
		.append("</latitude>").append("<altitude>").append(altitudes[i])
		.append("</altitude><heading>0</heading>")
		.append("<tilt>66</tilt><range>0.1</range></LookAt>")
		.append(type.equals(context.getString(StringRes.start)) ? "<styleUrl>#start</styleUrl>" : type.equals(context.getString(StringRes.stop)) ? "<styleUrl>#stop</styleUrl>" : "<styleUrl>#track_n</styleUrl>").append("<Point><coordinates>").append(longitudes[i]/1e6).append(", ").append(latitudes[i]/1e6)
		.append("</coordinates></Point></Placemark>");
		sb.append("\n");
		return true;
    }

	@Override
	protected File[] doInBackground(ContentValues... params) {
		// Holds the output file currently being written, so the catch block can delete a partly
		// written file; because outputs are only generated when absent, this lets the next run
		// rebuild it.
		File writing=null;
		try{
			// The order csv, RaceRender, kml is fixed; onPostExecute attaches the files in this
			// same order.
			File[] efs=new File[3];
			String filename=params[0].getAsString("filename");
			// The input is first looked for under the external storage directory, in a folder
			// named after the track that holds <filename>.dat.
			File inFile=new File(Environment.getExternalStorageDirectory()+ StorageManager.getFolderName() + filename + File.separator, filename + ".dat");
			String outFileBase=Environment.getExternalStorageDirectory()+ StorageManager.getFolderName();
			// detect filename depending on location
			if(!inFile.exists()){
				// Falls back to the current storage directory only when the SD card is ready;
				// otherwise the thrown exception ends in the catch block, and the task returns
				// null, which shows the export failure message.
				if(StorageManager.isSdReady()){
					inFile=new File(StorageManager.getCurrentDir()+ StorageManager.getFolderName() + filename + File.separator, filename + ".dat");
				}
				else{
					throw new InvalidParameterException("ExportTask wurde gestartet mit File auf SD aber ohne SDmount");
				}
			}
			// When this preference is enabled, the power and torque columns are left out of both
			// the headers and the rows of both CSV files.
			boolean noPower = Prefs.GeneralPrefs.elm.isEnabled();
			efs[0]=new File(outFileBase, filename+".csv");
			efs[1] = new File(outFileBase, filename + "_RaceRender.csv");
			efs[2] = new File(outFileBase, filename + ".kml");
			// The .dat file is only read if at least one output is missing. Existing outputs are
			// reused as they are, and when all three exist, efs is returned at once without any
			// progress updates.
			if (!efs[0].exists() || !efs[1].exists() || !efs[2].exists()){
					//Tracklänge
					int anzahl=params[0].getAsInteger("filelength");
					// The recording timestamp, used later to load the saved markers for the KML
					// file.
					long ms = params[0].getAsLong("timestamp");
					trackInfo = AppBase.getCallbacks().findProtocol(params[0].getAsString("trackfin"));

					// Datei öffnen
				    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile), 1024*4));
				    Date date=new Date();
				    StringBuilder sb = new StringBuilder(1024);
				    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			    	// Speicherplatz für Daten reservieren
			    	latitudes=new int[anzahl];
			    	longitudes=new int[anzahl];
			    	// wird eingelesen, aber nicht verwendet
			    	int[] unusedInts=new int[anzahl];
			    	altitudes=new float[anzahl];
			    	
			    	// OBD-Daten
			    	throttles=new byte[anzahl];
			    	gears=new byte[anzahl];
			    	rpms=new short[anzahl];
			    	powers=new short[anzahl];
			    	torques=new short[anzahl];
			    	float[] trackAngle=new float[anzahl];
			    	distances=new float[anzahl];
			    	speeds=new float[anzahl];
			    	accelX=new float[anzahl];
			    	accelY=new float[anzahl];
			    	fuelRates=new float[anzahl];
			    	fuelConsumptions=new float[anzahl];
			    	timestamps=new long[anzahl];
	
			    	// Daten einlesen
			    	publishProgress(4);
			    	// The loops define the file layout: column-wise blocks, starting with
			    	// interleaved latitude and longitude pairs, then one int, two byte, three
			    	// short, eight float and one long block. That is 60 bytes per point, e.g.
			    	// 60000 bytes for 1000 points. Reordering any loop misreads every block after
			    	// it.
			    	for (int i=0;i<anzahl;i++){
			    		latitudes[i]=in.readInt();
			    		longitudes[i]=in.readInt();
			    	}
			    	publishProgress(1);

			    	// This block is read only to move the stream past it; dropping the loop would
			    	// shift every later block by 4 bytes per point.
			    	for (int i=0;i<anzahl;i++){unusedInts[i]=in.readInt();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){gears[i]=in.readByte(); 
			    		}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){throttles[i]=in.readByte(); }
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){rpms[i]=in.readShort();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){powers[i]=in.readShort();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){torques[i]=in.readShort();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){trackAngle[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){distances[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){altitudes[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){speeds[i]=in.readFloat();}
			    	publishProgress(1);
			    	// In the file, the lateral acceleration (X) comes before the longitudinal one (Y).
			    	for (int i=0;i<anzahl;i++){accelX[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){accelY[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){fuelRates[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){fuelConsumptions[i]=in.readFloat();}
			    	publishProgress(1);
			    	for (int i=0;i<anzahl;i++){timestamps[i]=in.readLong(); }
			    	in.close();
			    	publishProgress(1);

			    	// Runs after all blocks are read and before any output is written, so every
			    	// file sees the same arrays.
			    	GearSmoother.filterGears(speeds, rpms, throttles, anzahl, trackInfo);
			
			/**
			 * csv-Datei generieren
			 */
			if(!efs[0].exists()){
				writing=efs[0];
				// A 125 KB buffer keeps writes to the file few; the character written first is the
				// byte order mark.
				BufferedWriter out = new BufferedWriter(new FileWriter(efs[0]), 1024*125);
				
				// store UNICODE BOM to indicate UTF-8
				out.write(65279);
				
				// Header columns must stay in the same order and under the same noPower condition
				// as the values in the row loop below, or columns shift.
				sb.setLength(0);
				sb.append("Timestamp;Latitude(°);Longitude(°);");
				sb.append(AppBase.get().altitudeUnit.getLabel()).append("(").append(AppBase.get().altitudeUnit.getUnit()).append(")").append(";");
				sb.append(context.getString(StringRes.track_angle)).append("(").append(context.getString(StringRes.track_angle_unit)).append(")").append(";"); // Trackangle
				sb.append(AppBase.get().speedUnit.getTitle()).append("(").append(AppBase.get().speedUnit.getUnit()).append(")").append(";");
				sb.append(AppBase.get().rpmUnit.getLabel()).append("(").append(AppBase.get().rpmUnit.getUnit()).append(")").append(";");
				sb.append(AppBase.get().dataFlagUnit.getLabel()).append("(").append(AppBase.get().dataFlagUnit.getUnit()).append(")").append(";");
				sb.append(AppBase.get().slopeUnits.getLabel()).append("(").append(AppBase.get().slopeUnits.getUnit()).append(")").append(";");
				sb.append(AppBase.get().accelXUnit.getLabel()).append("(").append(AppBase.get().accelXUnit.getUnit()).append(")").append(";");
				sb.append(AppBase.get().accelYUnit.getLabel()).append("(").append(AppBase.get().accelYUnit.getUnit()).append(")").append(";");
				if (!noPower) {
					sb.append(AppBase.get().powerUnit.getLabel()).append("(").append(AppBase.get().powerUnit.getUnit()).append(")").append(";");
					sb.append(AppBase.get().torqueUnit.getLabel()).append("(").append(AppBase.get().torqueUnit.getUnit()).append(")").append(";");
				}
				sb.append(AppBase.get().fuelUnit.getDefaultFuelName()).append("(").append(AppBase.get().fuelUnit.getSymbol()).append(")").append(";");
				out.append(sb.toString());
				out.append("\n");
				out.flush();
				
		    	// Daten schreiben
		    	int progress=(anzahl-1)/8;
				// Progress is reported about eight times, e.g. 801 points give a step of 100 and
				// updates at i = 100 to 800. With fewer than 9 points the step is 0 and no updates
				// are sent.
				for (int i=0; i<anzahl; i++){
					date.setTime(timestamps[i]);
					sb.setLength(0);
					// Each row starts with a millisecond timestamp whose pattern contains no dots.
					// For negative accelX a minus sign is placed in front of accelXUnit's
					// formatted text.
					sb.append(sdf.format(date)).append(";")
					.append(latitudes[i]/1e6).append(";")
					.append(longitudes[i]/1e6).append(";")
					.append(AppBase.get().altitudeUnit.format(altitudes[i])).append(";")
					.append(integerFormat.format(trackAngle[i])).append(";")
					.append(AppBase.get().speedUnit.format(speeds[i])).append(";")
					.append(AppBase.get().rpmUnit.format(rpms[i])).append(";")
					// the first byte block (read into gears) is the throttle, the second the gear
					.append(AppBase.get().dataFlagUnit.format(throttles[i])).append(";")
					.append(AppBase.get().slopeUnits.format(gears[i])).append(";")
					.append(accelX[i] < 0 ? "-" : "").append(AppBase.get().accelXUnit.format(accelX[i])).append(";")
					.append(AppBase.get().accelYUnit.format(accelY[i])).append(";");
					if (!noPower) {
						sb.append(AppBase.get().powerUnit.format(powers[i])).append(";")
							.append(AppBase.get().torqueUnit.format(torques[i])).append(";");
					}
					// formatEfficiency receives both the consumption and the rate of the point and
					// produces the last column, ending the row.
					sb.append(AppBase.get().fuelUnit.formatEfficiency(fuelConsumptions[i], fuelRates[i])).append("\n");
					// Every dot in the row is replaced with a comma, which turns decimal points
					// into decimal commas for semicolon-separated spreadsheets; a dot inside any
					// unit's formatted text changes too.
					out.append(sb.toString().replace(".", ","));
					// Update Progressbar
					if (i>0 && progress>0 && i%progress==0) publishProgress(3);
				}

				out.flush();
				out.close();
			}
			
			
			/**
			 * _RaceRender.csv für RaceRender generieren
			 */
			if (!efs[1].exists()) {
				writing=efs[1];
				BufferedWriter out = new BufferedWriter(new FileWriter(efs[1]), 1024 * 125);

				// UNICODE BOM nicht verwenden!

				sb.setLength(0);
				// Quoted, comma-separated headers with fixed units. No byte order mark is written
				// here, and the values below are plain Java number text with dots.
				sb.append("\"Time\"").append(",");
				sb.append("\"Latitude\"").append(",");
				sb.append("\"Longitude\"").append(",");
				sb.append("\"Altitude (m)\"").append(",");
				sb.append("\"Heading\"").append(",");
				sb.append("\"GPS_Update\"").append(",");
				sb.append("\"KPH\"").append(",");
				sb.append("\"X\"").append(",");
				sb.append("\"Y\"").append(",");
				sb.append("\"RPM\"").append(",");
				sb.append("\"Gear\"").append(",");
				if(!noPower) {
					sb.append("\"Power (kW)\"").append(",");
					sb.append("\"Torque (Nm)\"").append(",");
				}
				sb.append("\"Fuel (l/100km)\"").append(",");
				sb.append("\"Fuel (l/h)\"").append(",");
				sb.append("\"Distance (m)\"").append(",");
				sb.append("\"Throttle\"").append("\n");
				out.append(sb.toString());
				out.flush();

				// Daten schreiben
				float d = 0;
				// Same step scheme as the first CSV, but each step adds 2 to the bar.
				int progress = (anzahl - 1) / 8;
				for (int i = 0; i < anzahl; i++) {
					sb.setLength(0);
					// d is a running total that includes point i's own step, unlike sumDistance,
					// which stops before i.
					d += distances[i];
					// Time is seconds since the first point as a float (1500 ms gives 1.5);
					// heading is the track angle plus 180; GPS_Update is always 1; accelerations
					// are divided by standard gravity (about 9.81), so 4.9 becomes roughly 0.5 g.
					sb.append((timestamps[i] - timestamps[0]) / 1000f).append(",")
							.append(latitudes[i] / 1e6).append(",")
							.append(longitudes[i] / 1e6).append(",")
							.append(altitudes[i]).append(",")
							.append(trackAngle[i] + 180).append(",")
							.append("1").append(",")
							.append(speeds[i]).append(",")
							.append(accelX[i] / SensorManager.GRAVITY_EARTH).append(",")
							.append(accelY[i] / SensorManager.GRAVITY_EARTH).append(",")
							.append(rpms[i]).append(",")
							.append(throttles[i]).append(",");
					if(!noPower) {
						sb.append(powers[i]).append(",")
								.append(torques[i]).append(",");
					}
					// The cast truncates the running distance to whole units, e.g. 123.9 becomes
					// 123.
					sb.append(fuelConsumptions[i]).append(",")
							.append(fuelRates[i]).append(",")
							.append((int) d).append(",")
							.append(gears[i]).append("\n");
					out.append(sb.toString());
					// Update Progressbar
					if (i > 0 && progress > 0 && i % progress == 0) publishProgress(2);
				}

				out.flush();
				out.close();
			}

			/**
			 * .kml-Datei für GoogleEarth generieren
			 */
			if (!efs[2].exists()) {
				writing=efs[2];
				BufferedWriter out = new BufferedWriter(new FileWriter(efs[2]), 1024 * 125);
				// Three formats are used: a long one for segment names, a date-and-time one for
				// placemarks and the time span, and a time-only one for the start and stop rows of
				// the info table.
				SimpleDateFormat kmlDateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS'Z'");
				SimpleDateFormat kmlDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				SimpleDateFormat kmlTimeFormat = new SimpleDateFormat("HH:mm:ss");
				
				Date d=new Date();
				// Dauer des Tracks berechnen
				long duration=(timestamps[timestamps.length-1]-timestamps[0])/1000;
				String durationString=String.format("%d:%02d:%02d", duration/3600,
						(duration%3600)/60, (duration)%60);
				// Index des letzten Punktes
				int j0=anzahl-1;
				publishProgress(4);
				
				// The peak speed passed in by the caller sets the scale of the colour buckets in
				// the segment loop.
				float maxSpeed = params[0].getAsFloat("speedMax");
				
				out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
				out.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" >");
				// Dokument beginnt
				out.append("<Document>").append("\n");
				
				// Name des Documents
				out.append("<name>"+filename+"</name>").append("\n");
				
			    // Die Spur wird gemalt (Style)
					out.append("<Style id=\"100\"><LineStyle><color>ff0000ff</color><width>10</width></LineStyle></Style>").append("\n");
					// Style ids "0" to "100" match the buckets chosen in the segment switch; "nA"
					// covers speeds outside that range.
					out.append("<Style id=\"90\"><LineStyle><color>ff0059ff</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"80\"><LineStyle><color>ff0048ff</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"70\"><LineStyle><color>ff0088ff</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"60\"><LineStyle><color>ff00bfff</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"50\"><LineStyle><color>ff00eaff</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"40\"><LineStyle><color>ff00fff2</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"30\"><LineStyle><color>ff00ffa2</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"20\"><LineStyle><color>ff00ff09</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"10\"><LineStyle><color>ff03ab09</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"0\"><LineStyle><color>ff027d07</color><width>10</width></LineStyle></Style>").append("\n");
					out.append("<Style id=\"nA\"><LineStyle><color>ffe6e6e6</color><width>10</width></LineStyle></Style>").append("\n");
			    // Stil des Gesamtpfades
			    out.append("<Style id=\"Path\"><LineStyle><color>44f0f0f0</color><width>10</width></LineStyle></Style>").append("\n");
			    // Aussehen des gelben Punktes
			    out.append("<Style id=\"track_n\">").append("<IconStyle><Icon>");
			    out.append("<href>http://maps.google.com/mapfiles/kml/paddle/ylw-circle.png</href>");
			    out.append("</Icon>").append("<hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>");
			    out.append("</IconStyle></Style>").append("\n");
			    // Aussehen des "Start" Punktes
			    out.append("<Style id=\"start\">").append("<IconStyle><Icon>");
			    out.append("<href>http://maps.google.com/mapfiles/kml/paddle/go.png</href>");
			    out.append("</Icon>").append("<hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>");
			    out.append("</IconStyle></Style>").append("\n");
			    // Aussehen des "Stop" Punktes
			    out.append("<Style id=\"stop\">").append("<IconStyle><Icon>");
			    out.append("<href>http://maps.google.com/mapfiles/kml/paddle/stop.png</href>");
			    out.append("</Icon>").append("<hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>");
			    out.append("</IconStyle></Style>").append("\n");
			    
			    out.flush();
			    publishProgress(1);
			    
			    // Informationen zur gefahrenen Strecke
			    String[] pos=filename.split("\\(", 2);
			    // Text in parentheses in the filename becomes the position row, e.g. "run(North)"
			    // gives "North"; without "(" the row stays empty.
			    String car = context.getString(StringRes.position);
			    String tpos="";
			    if(pos.length>1) tpos=pos[1].replace(")", "");
			    out.append("<Folder><name>Track Info</name><open>1</open>")
			    .append("<description><![CDATA[<table width = 250>")
				.append("<tr><td>").append(car)
				.append(":</td><td>").append(tpos).append("</td></tr>");
			    d.setTime(timestamps[0]);
			    out.append("<tr><td>").append(context.getString(StringRes.start)).append(":</td><td>")
				.append(kmlTimeFormat.format(d)).append("</td></tr>");
			    d.setTime(timestamps[anzahl-1]);
			    out.append("<tr><td>").append(context.getString(StringRes.stop)).append(":</td><td>")
				.append(kmlTimeFormat.format(d)).append("</td></tr>");
			    out.append("<tr><td>").append(context.getString(StringRes.duration)).append(":</td><td>")
				.append(durationString).append("</td></tr>");
				// The total leaves out the last point's step because sumDistance stops before
				// index j0.
				out.append("<tr><td>").append(context.getString(StringRes.distance)).append(":</td><td>")
				.append(AppBase.get().distanceUnit.format(sumDistance(j0)))
				.append(AppBase.get().distanceUnit.getUnit(sumDistance(j0)))
				.append("</td></tr></table>]]></description>")
				.append("<TimeSpan><begin>");
				// Start und Endzeit
			    d.setTime(timestamps[0]);
			    out.append(kmlDateFormat.format(d)).append("</begin>");
				d.setTime(timestamps[anzahl-1]);
				out.append("<end>").append(kmlDateFormat.format(d)).append("</end></TimeSpan>").append("\n");
				out.flush();
			    // Informationen zur gefahrenen Strecke ende

				publishProgress(1);

				// Markierungen
				out.append("<Folder><name>Points</name><open>1</open>");
				out.flush();
				// Startmarker
				d.setTime(timestamps[0]);
				sb.setLength(0);
				// The start placemark always uses point 0; the index is in range whenever the
				// track has at least one point.
				appendPlacemark(sb, kmlDateFormat.format(d), context.getString(StringRes.start), 0);
			    out.append(sb.toString());
			    out.flush();
			    publishProgress(1);
				// Gespeicherte Markierungen
				for(PeakMarker m : MarkerDatabase.loadMarkers(ms)) {
					sb.setLength(0);
					// computePos turns the marker's time into a point index relative to the first
					// timestamp; markers outside the track are skipped because appendPlacemark
					// then returns false.
					if(appendPlacemark(sb, kmlDateFormat.format(new Date(m.getTime())), m.getLabel(), m.computePos(timestamps[0]))) {
						out.append(sb.toString());
						out.flush();
					}
				}
			    publishProgress(8);
				// Stopmarker
				d.setTime(timestamps[anzahl - 1]);
				sb.setLength(0);
				// The stop placemark uses the last point, index anzahl - 1.
				appendPlacemark(sb, kmlDateFormat.format(d), context.getString(StringRes.stop), anzahl - 1);
			    out.append(sb.toString());
			    out.flush();
			    out.append("</Folder>").append("\n");
			    out.flush();
			    
			    /**
			     * Kleine Segmente der Spur
			     */
				// Den Pfad in kleine Segmente unterteilen
			    out.append("<Folder><name>Lines</name>");
			    out.append("\n");
				// Daten schreiben
				int progress=(anzahl-2)/4;
				// The loop stops at j0 so that i + 1 stays in range; a one-point track produces no
				// segments. The progress step is about a quarter of the segment count.
				for (int i=0; i<j0; i++){
					sb.setLength(0);
					d.setTime(timestamps[i]);
					sb.append("<Placemark><name>");
					sb.append(kmlDateFormatLong.format(d));
					sb.append("</name>");
					
					// Speed is bucketed in tenths of maxSpeed after subtracting 1, e.g. maxSpeed
					// 200 and speed 101 give 100 / 20 = 5, which is style "#50"; the int cast
					// truncates toward zero, so small negatives also land in bucket 0.
					float f= (speeds[i]-1) ;
					float f1 = maxSpeed;
					f1 *= 0.1f;
					f /= f1;
				    // Results of 11 or more, and of -1 or less (a speed at or below 1 minus a
				    // tenth of maxSpeed), fall to the default "#nA" style.
				    switch (((int) f)) {
				        case 0:	sb.append("<styleUrl>#0</styleUrl>");	break;
				        case 1:	sb.append("<styleUrl>#10</styleUrl>");	break;
				        case 2:	sb.append("<styleUrl>#20</styleUrl>");	break;
				        case 3:	sb.append("<styleUrl>#30</styleUrl>");	break;
				        case 4:	sb.append("<styleUrl>#40</styleUrl>");	break;
				        case 5:	sb.append("<styleUrl>#50</styleUrl>");	break;
				        case 6:	sb.append("<styleUrl>#60</styleUrl>");	break;
				        case 7:	sb.append("<styleUrl>#70</styleUrl>");	break;
				        case 8:	sb.append("<styleUrl>#80</styleUrl>");	break;
				        case 9:	sb.append("<styleUrl>#90</styleUrl>");	break;
				        case 10:sb.append("<styleUrl>#100</styleUrl>"); break;
				        default:sb.append("<styleUrl>#nA</styleUrl>"); break;
					}
					sb.append("<LineString><extrude>1</extrude><tessellate>1</tessellate><coordinates>");
					sb.append(longitudes[i]/1e6).append(",").append(latitudes[i]/1e6).append(" ")
					.append(longitudes[i+1]/1e6).append(",").append(latitudes[i+1]/1e6);
					sb.append("</coordinates></LineString></Placemark>");
				    sb.append("\n");
				    out.append(sb.toString());
					// Update Progressbar
					if (i>0 && progress>0 && i%progress==0) publishProgress(5);
				}
				
				// Closes the Lines folder and starts one Path line through all points, which,
				// unlike the segments, also carries altitude.
				sb.setLength(0);
				sb.append("</Folder><Placemark><name>Path</name>")
				.append("<styleUrl>#Path</styleUrl>")
				.append("<LineString><tessellate>1</tessellate><coordinates>");
				out.append(sb.toString());
				// Daten schreiben
				for (int i=0; i<anzahl; i++){
					sb.setLength(0);
					sb.append(longitudes[i]/1e6).append(",")
					.append(latitudes[i]/1e6).append(",")
					.append(altitudes[i]).append(" ");
					out.append(sb.toString());
				}
				// This last </Folder> closes the Track Info folder opened before the points, so
				// Points, Lines and Path all sit inside it.
				out.append("</coordinates></LineString></Placemark></Folder></Document></kml>");
				out.append("\n");
				out.flush();
				publishProgress(4);
				out.close();
			}
			// Cleared once every output is finished, so only a failure during writing deletes a
			// file; the final increment of 100 is enough to fill a bar whose maximum is 100.
			writing=null;
			publishProgress(100);
		}//for filename if Prüfung
			return efs;
		}
		catch (Exception e)
		{
			// Removes the partial output so its absence triggers a fresh write next time; the task
			// returns null, so onPostExecute shows the failure message.
			if (writing!=null) writing.delete();
			return null;
		}
	}
	
	// Man erstelle eine Email über Dateien
	@Override
	protected void onPostExecute(final File result[]) {
		// The dialog is dismissed first on both the success and the failure path.
		progressDialog.dismiss();
		//result == null wenn fehler
		//result != null wenn ok
		if (result!=null) {
			DialogBuilder builder = new DialogBuilder(context);
			builder.setMessageText(context.getString(StringRes.export_message));
			builder.setTitleText(context.getString(StringRes.export_title));
			builder.setPositiveButtonText(context.getString(StringRes.send), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// ACTION_SEND_MULTIPLE carries the files as a URI list in EXTRA_STREAM;
					// FileProvider only builds these URIs if a provider with the package name plus
					// ".fileprovider" as authority is declared.
					Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Track Data");
					ArrayList<Uri> uris = new ArrayList<Uri>();
					if (result[0]!=null) {
						uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", result[0]));
					}
					if (result[1]!=null) {
						uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", result[1]));
					}
					if (result[2]!=null) {
						uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", result[2]));
					}
					// Lets the app picked in the chooser read the shared URIs; setFlags replaces
					// any flags set earlier on the intent.
					emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					context.startActivity(Intent.createChooser(emailIntent , context.getString(StringRes.send_chooser_title)));
				}
			});
			builder.setNegativeButtonText(context.getString(StringRes.close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing shows a short message before the dialog goes away; the exported
					// files stay on storage.
					DialogUtils.showMessage(context, context.getString(StringRes.close_message));
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else {
			DialogUtils.showMessage(context, context.getString(StringRes.export_failed));
		}
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Values are increments, not absolute positions, so every publishProgress call in
		// doInBackground adds to the bar.
		progressDialog.incrementProgressBy(values[0]);
	}
	/**
	 * Created in onPreExecute, which runs before doInBackground, so onProgressUpdate and
	 * onPostExecute always find it set.
	 */
	private ProgressDialog progressDialog;
	public ExportTask(Context context) {
		this.context=context;
	}
	@Override
	protected void onPreExecute() {
		// The dialog has a horizontal bar with a maximum of 100 and cannot be cancelled by the
		// user while the export runs.
		progressDialog=new ThemedProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressDrawable(context.getResources().getDrawable(DrawableIds.progress_drawable));
		progressDialog.setTitle(context.getString(StringRes.progress_title));
		progressDialog.setMessage(context.getString(StringRes.progress_message));
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// scale the message text
		ViewUtils.scaleText(progressDialog.findViewById(android.R.id.message), 0.05f);
	}
}
