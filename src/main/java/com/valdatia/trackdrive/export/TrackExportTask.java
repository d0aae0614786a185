/*
 * Exports a recorded track session to storage on a background thread while a horizontal progress
 * dialog counts up. onPreExecute refuses tracks with fewer than five samples. doInBackground then
 * creates a per-track folder, renders a PNG overview of the route, and stores the session's
 * overlay markers. It also writes the per-sample arrays as one binary .dat file, inserts a summary
 * row built from the session's worker statistics, and moves any video clip into the folder.
 * onPostExecute reports failure, closes the dialog and finishes the calling activity whatever the
 * result.
 */
package com.valdatia.trackdrive.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;

import app.prefs.Prefs;
import app.lifecycle.StorageManager;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.ThemedProgressDialog;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.MarkerDatabase;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TrackDriveV2;
import com.valdatia.trackdrive.TrackTable;
import com.valdatia.trackdrive.analysis.TrackSession;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Progress values are increments added to the bar, not absolute positions; the Boolean result is
 * false when any exception escapes doInBackground.
 */
public class TrackExportTask extends AsyncTask<Void, Integer, Boolean> {

  private final TrackSession track;
  private final Activity activity;
  private final String fileName;
  /**
   * Base folder in which the track's video clip is looked up before it is moved.
   */
  private final String tempFolder;
  /**
   * Per-track folder, tempFolder plus fileName plus a separator, holding the preview PNG, the .dat
   * file and the moved video.
   */
  private final String previewFolder;
  private ProgressDialog progressDialog;

  public TrackExportTask(Activity act, String fileName, TrackSession track) {
    this.track = track;
    activity = act;

    this.fileName = fileName;

    String tmpFol;
    // The storage manager's current directory is used only when the SD card preference is on and
    // the card is ready; otherwise the external storage root is used.
    if (Prefs.GeneralPrefs.driveSaveSdcard.isEnabled() && StorageManager.instance.isSdReady()) {
      tmpFol = StorageManager.instance.getCurrentDir();
    } else {
      tmpFol = String.valueOf(Environment.getExternalStorageDirectory());
    }
    // Paths are joined by plain concatenation, so any separator between the base directory, folder
    // name and file name comes from the strings themselves.
    tmpFol += StorageManager.instance.getFolderName();
    tempFolder = tmpFol;
    previewFolder = tmpFol + fileName + File.separator;
  }

  /*
   * speichert eine Übersichtsdarstellung der Strecke in das Verzeichnis dir.
   */
  private void savePreview(String dir, String fileName) {
    // The preview is 480x320; the route is fitted into 90% of each side (432x288) and shifted by a
    // border of 24 px, which is 5% of the width, on both axes.
    int resX = 480;
    int resY = 320;
    int imgMrgX = (int) (resX * 0.9);
    int imgMrgY = (int) (resY * 0.9);
    int border = (int) (resX * 0.05);
    Bitmap bmp;
    try {
      bmp = Bitmap.createBitmap(resX, resY, Bitmap.Config.ARGB_8888);
      Canvas cnv = new Canvas(bmp);

      Bitmap bgBmp;
      if (track.hasVideo) {
        bgBmp = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.preview_bg_video);
      } else {
        bgBmp = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.preview_bg);
      }
      bgBmp = Bitmap.createScaledBitmap(bgBmp, resX, resY, true);
      int s = track.getSampleCount();
      // With fewer than two samples there is no segment to draw, so no preview file is written.
      if (s < 2) return;
      int[] px = new int[2 * s];

      // Each position is projected to pixels relative to the first sample and stored interleaved:
      // sample k sits at px[2k] and px[2k+1]. Because px[0..1] is 0,0 and the bounds start at 0,
      // the origin always lies inside the bounding box.
      Point p = new Point();
      TrackDriveV2.toPixel(track.positions[0], p);
      int orgX = p.x;
      int orgY = p.y;
      px[0] = 0;
      px[1] = 0;
      int maxX = 0;
      int maxY = 0;
      int minX = 0;
      int minY = 0;
      Paint paint = new Paint(DisplayStyles.orangeStrokePaint);
      paint.setColor(activity.getResources().getColor(ColorIds.track_line));
      for (int i = 2; i < 2 * s; i += 2) {
        TrackDriveV2.toPixel(track.positions[i / 2], p);
        px[i] = p.x - orgX;
        px[i + 1] = p.y - orgY;
        if (px[i] < minX) minX = px[i];
        else if (px[i] > maxX) maxX = px[i];
        if (px[i + 1] < minY) minY = px[i + 1];
        else if (px[i + 1] > maxY) maxY = px[i + 1];
      }
      float factor;
      float xOffset;
      float yOffset;
      // The axis whose range needs the larger shrink sets the scale, with 10% extra slack, and the
      // other axis is centred by its offset.
      if ((maxY - minY) / (float) (imgMrgY) >= (maxX - minX) / (float) (imgMrgX)) {
        // y-Achse gibt Maßstab vor
        factor = (maxY - minY) / (float) (imgMrgY) * 1.1f;
        xOffset = (factor * imgMrgX - (maxX - minX)) / 2f - minX;
        yOffset = -minY;
      } else {
        // x-Achse gibt Maßstab vor
        factor = (maxX - minX) / (float) (imgMrgX) * 1.1f;
        xOffset = -minX;
        // Example: x spans 0..864 and y spans 0..288, giving ratios 2.0 and 1.0, so x governs.
        // factor is 2.2, xOffset is 0 and yOffset is (2.2*288-288)/2 = 172.8. x then maps to
        // 24..about 416.7, and y maps to about 102.5..233.5.
        yOffset = (factor * imgMrgY - (maxY - minY)) / 2f - minY;
      }
      cnv.drawBitmap(bgBmp, 0, 0, DisplayStyles.antiAliasPaint);
      // One line is drawn per consecutive pair of samples, so s samples give s-1 segments; each
      // coordinate becomes (value + offset) / factor + border.
      for (int i = 2; i < 2 * s; i += 2) {
        cnv.drawLine(((px[i - 2] + xOffset) / factor) + border, ((px[i - 1] + yOffset) / factor) + border, ((px[i] + xOffset) / factor) + border, ((px[i + 1] + yOffset) / factor) + border, paint);
      }

      FileOutputStream out;
      // The PNG is named after the export and is lossless, so the quality argument has no effect.
      // Any exception in this method is caught, and the export goes on without a preview.
      out = new FileOutputStream(new File(dir, fileName + ".png"));
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
    } catch (Exception e) {
    }
  }


  @Override
  protected Boolean doInBackground(Void... arg0) {
    try {
      // Verzeichnis anlegen:
      new File(previewFolder).mkdirs();
      savePreview(previewFolder, fileName);
      // Markers are stored before the data file is written, so they stay in the marker database
      // even when a later step fails.
      MarkerDatabase.insertMarkers(activity, track.getOverlayItems());
      // The method makes 21 calls of publishProgress(5), 105 in total.
      this.publishProgress(5);
      // Datei erstellen
      File file = new File(previewFolder, fileName + ".dat");
      FileOutputStream fout = new FileOutputStream(file);
      BufferedOutputStream bout = new BufferedOutputStream(fout);
      DataOutputStream stream = new DataOutputStream(bout);

      int sampleCount = track.getSampleCount();
      // Worker statistics are recomputed from the whole session here, and the summary row below
      // reads them.
      track.worker.update(track);
      this.publishProgress(5);

      LatLng[] pos = track.positions;
      for (int i = 0; i < sampleCount; i++) {
        // Coordinates are stored as integer micro-degrees and truncated toward zero by the cast,
        // so 48.1371549 becomes 48137154.
        stream.writeInt((int) (pos[i].latitude * 1e6));
        stream.writeInt((int) (pos[i].longitude * 1e6));
      }
      this.publishProgress(5);
      int[] flags = track.flags;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeInt(flags[i]);
      }
      this.publishProgress(5);
      byte[] throttles = track.throttles;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeByte(throttles[i]);
      }
      this.publishProgress(5);
      byte[] gears = track.gears;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeByte(gears[i]);
      }
      this.publishProgress(5);
      short[] rpms = track.rpms;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeShort(rpms[i]);
      }
      this.publishProgress(5);
      short[] powers = track.powers;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeShort(powers[i]);
      }
      this.publishProgress(5);
      short[] torques = track.torques;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeShort(torques[i]);
      }
      this.publishProgress(5);
      float[] bearings = track.bearings;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(bearings[i]);
      }
      this.publishProgress(5);
      float[] distances = track.distances;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(distances[i]);
      }
      this.publishProgress(5);
      float[] altitudes = track.altitudes;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(altitudes[i]);
      }
      this.publishProgress(5);
      float[] speeds = track.speeds;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(speeds[i]);
      }
      this.publishProgress(5);
      float[] accelX = track.accelX;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(accelX[i]);
      }
      this.publishProgress(5);
      float[] accelY = track.accelY;
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(accelY[i]);
      }
      this.publishProgress(5);
      // 5 Punkte Mittelung:

      float[] tmp = new float[sampleCount];
      float[] fuelFlows = track.fuelFlows;
      // Five-point moving average: the first two and last two samples are copied unchanged, and
      // each inner value is the mean of itself and two neighbours on each side. For example,
      // 1,2,3,4,5 centred on 3 gives 15/5 = 3. The four fixed indices need at least four samples,
      // which the five-sample check in onPreExecute covers.
      tmp[0] = fuelFlows[0];
      tmp[1] = fuelFlows[1];
      // s1 is the index of the second-to-last sample; the loop runs i = 2 to s1-1, so i+2 reaches
      // at most sampleCount-1.
      int s1 = sampleCount - 2;
      tmp[s1] = fuelFlows[s1];
      tmp[s1 + 1] = fuelFlows[s1 + 1];
      for (int i = 2; i < s1; i++) {
        tmp[i] = (fuelFlows[i - 2] + fuelFlows[i - 1] + fuelFlows[i] + fuelFlows[i + 1] + fuelFlows[i + 2]) / 5;
      }
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(tmp[i]);
      }
      this.publishProgress(5);
      // 5 Punkte Mittelung:
      float[] consumptions = track.consumptions;
      // tmp is reused, but every index is overwritten here, so no fuel flow value ends up in the
      // consumption block.
      tmp[0] = consumptions[0];
      tmp[1] = consumptions[1];
      tmp[s1] = consumptions[s1];
      tmp[s1 + 1] = consumptions[s1 + 1];
      for (int i = 2; i < s1; i++) {
        tmp[i] = (consumptions[i - 2] + consumptions[i - 1] + consumptions[i] + consumptions[i + 1] + consumptions[i + 2]) / 5;
      }
      for (int i = 0; i < sampleCount; i++) {
        stream.writeFloat(tmp[i]);
      }
      this.publishProgress(5);
      long[] timestamp = track.times;

      for (int i = 0; i < sampleCount; i++) {
        stream.writeLong(timestamp[i]);
      }
      this.publishProgress(5);
      stream.flush();
      fout.close();
      stream.close();

      // The summary row is keyed by the track table's column names; filelength holds the sample
      // count needed to read the .dat file back.
      ContentValues val = new ContentValues();

      val.put("timestamp", track.getStartTime());
      val.put("filename", fileName);
      val.put("filelength", sampleCount);
      val.put("trackfin", track.getFin());

      val.put("strecke", track.worker.sampleCount);
      val.put("zeit", track.worker.durationSec);

      val.put("speedMax", track.worker.peakValue);
      val.put("speedAvg", track.worker.avgSpeed);
      val.put("rpmMax", track.worker.maxRpm);
      val.put("rpmAvg", track.worker.avgRpm);
      val.put("leistungMax", track.worker.maxPower);
      val.put("leistungAvg", track.worker.avgPower);
      val.put("drehmoMax", track.worker.maxTorque);
      val.put("drehmoAvg", track.worker.avgTorque);
      val.put("gquerMax", track.worker.maxAbsX);
      val.put("gquerAvg", track.worker.avgAbsX);
      val.put("gAccMax", track.worker.maxAccelPos);
      val.put("gAccAvg", track.worker.avgAccelPos);
      val.put("gBremsMax", track.worker.maxAccelNeg);
      val.put("gBremsAvg", track.worker.avgAccelNeg);
      val.put("vollgas", track.worker.highFraction);
      val.put("gangwechsel", track.worker.gearChanges);
      val.put("kurvenL", track.worker.maxNegCount);
      val.put("kurvenR", track.worker.maxPosCount);
      val.put("gerade", track.worker.reservedCount);

      val.put("hoheMin", track.worker.minAlt);
      val.put("hoheMax", track.worker.maxAlt);
      val.put("hoheSumme", track.worker.altGain);

      val.put("temperatur", track.minValue);

      val.put("wetter", track.title);
      val.put("benzinMax", track.worker.maxSpeedMs);
      val.put("benzinAvg", track.worker.consumptionPer100);
      val.put("benzinAbs", track.worker.fuelMl);

      val.put("co2Max", track.worker.costPower);
      val.put("co2Avg", track.worker.costPer100);
      val.put("co2Abs", track.worker.fuelCost);

      val.put("benzinKosten", track.worker.energyCost);
      val.put("energieVerbrauch", track.worker.fuelLiters);
      val.put("wirkungsgrad", track.worker.efficiency);
      val.put("motorenergie", track.worker.energyKwh);
      val.put("startpunkt", track.info);

      // The video columns are filled only for tracks with video; for other tracks they are absent
      // from the row.
      if (track.hasVideo) {
        val.put("videoName", track.videoController.getName());
        val.put("videoStart", track.videoController.getStartTime());
      }
      this.publishProgress(5);
      // schreibe track info in db
      TrackTable.insertTrack(val);
      this.publishProgress(5);

      if (track.hasVideo) {
        // video clip vom temp ordner in track ordner verschieben
        String videoname = track.videoController.getName() + ".mp4";
        File usbFile = new File(tempFolder, videoname);
        // The clip is moved by renaming it from tempFolder into the per-track folder; a missing
        // clip is skipped without failing the export.
        if (usbFile.exists()) usbFile.renameTo(new File(previewFolder, videoname));
      }
      val.clear();
      this.publishProgress(5);
    } catch (IOException ioException) {
      // Any exception ends the export with false; earlier steps such as the preview and the
      // markers are not undone.
      return false;
    } catch (SecurityException e) {
      return false;
    } catch (Exception e) {
      return false;
    }
    return true;
  }


  @Override
  protected void onPostExecute(Boolean res) {
    // The failure message comes first, and the activity is finished afterwards in both cases.
    if (!res) {
      DialogUtils.showMessage(activity, activity.getString(StringRes.export_failed));
    }
    // dismiss can throw IllegalArgumentException when the dialog's window is no longer attached;
    // it is caught so that finish still runs.
    try {
      progressDialog.dismiss();
    } catch (IllegalArgumentException e) {
      // View not attached.
    }
    this.activity.finish();
  }

  @Override
  protected void onProgressUpdate(Integer... add) {
    // Adds the increment rather than setting a position, so the bar shows the running sum of the
    // published steps.
    progressDialog.incrementProgressBy(add[0]);
  }

  @Override
  protected void onPreExecute() {
    // With fewer than five samples the task is cancelled before any background work, so AsyncTask
    // calls onCancelled instead of onPostExecute. The progress dialog is never created, and the
    // activity is not finished here.
    if (track.getSampleCount() < 5) {
      cancel(true);
      DialogUtils.showMessage(activity, activity.getString(StringRes.track_too_short));
      return;
    }
    progressDialog = new ThemedProgressDialog(activity);
    progressDialog.setMessage(activity.getString(StringRes.export_msg));

    progressDialog.setTitle(activity.getString(StringRes.export_title));

    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgressDrawable(activity.getResources().getDrawable(DrawableIds.progress_bar));

    progressDialog.setIndeterminate(false);
    // The dialog is not cancelable, so it stays up while the file is written until onPostExecute
    // dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
    ViewUtils.styleRegularText(progressDialog.findViewById(android.R.id.message), .05f);
  }
}
