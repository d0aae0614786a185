/*
 * Holds one finished run as final summary fields plus its sample series and the per-sample g_quer
 * and g_laengst arrays, and converts it to and from DynamicDriveDb's row format. fromRows rebuilds
 * a run from a DynamicDrive_Messung row and its DynamicDrive_Verlauf rows, turning each sample
 * into a BtPacket via ResultFactory. toContentValues and toSampleValues go the other way,
 * producing rows for insertMeasurement and insertSamples, with the samples linked through datum.
 * Averages, maxima and the result time are computed from the stored samples on demand.
 */
package com.valdatia.testdrive;

import android.content.ContentValues;

import app.car.BtPacket;
import app.units.prefs.UnitSettings;

import java.util.ArrayList;

public final class MeasurementResult {

  private final MeasurementSeries result;
  private final float gQuer[];
  private final float gLaengst[];
  private final float height;
  private final float distanz;
  private final int borderLeft;
  private final int borderRight;
  private final long ampelStartTS;
  private final int modus;
  private final long datum;
  private final String locality;
  private final int driverName;
  private final String carName;
  private final String vin;

  public MeasurementResult(
        MeasurementSeries result, float []gQ, float []gL, float alt,
        float distance,int bLeft, int bRight, int modus, long datum,
        String locality, long ampelStartTS, String vin,
        String carname, int driverid) {
    this.result     = result;
    this.height     = alt;
    this.gQuer      = gQ;
    this.gLaengst   = gL;
    this.distanz    = distance;
    this.borderLeft = bLeft;
    this.borderRight= bRight;
    this.modus      = modus;
    this.datum      = datum;
    this.locality   = locality;
    this.ampelStartTS=ampelStartTS;
    this.vin        = vin;
    this.carName    = carname;
    this.driverName = driverid;
  }

  /**
   * baut ein Messergebnis aus den Rohdaten der Datenbank auf
   * @param list repr. ein Messzyklus
   * @param measuredData die Kerndaten der Messung
   * @return das Messergebnis
   */
  public static MeasurementResult fromRows(ArrayList<ContentValues> list,
                                           ContentValues measuredData) {
    MeasurementSeries result = new MeasurementSeries();
    float []gQuer    = new float[list.size()];
    float []gLaengst = new float[list.size()];
    ContentValues cv;
    // Each numeric summary column is unboxed from ContentValues, which also parses the string
    // values DynamicDriveDb's readers produce; a missing or NULL column among these throws a
    // NullPointerException.
    float height         = measuredData.getAsFloat("height");
    float distanz        = measuredData.getAsFloat("distanz");
    int modus            = measuredData.getAsInteger("modus");
    long ampelStartTS    = measuredData.getAsLong("ampelStartTS");
    int borderLeft       = measuredData.getAsInteger("borderLeft");
    int borderRight      = measuredData.getAsInteger("borderRight");
    long datum           = measuredData.getAsLong("datum");
    String locality      = measuredData.getAsString("locality");
    String vin           = measuredData.getAsString("VIN");
    String carname       = measuredData.getAsString("carName");
    int driverName       = measuredData.getAsInteger("driverName");

    // Each sample row adds one BtPacket and one entry to each g array in list order, so index k
    // matches the k-th row; lambda is passed as the O2 voltage and status as the last argument.
    for (int k=0; k<list.size(); k++) {
      cv = list.get(k);
      gQuer[k]    = cv.getAsFloat("g_quer");
      gLaengst[k] = cv.getAsFloat("g_laengst");
      BtPacket tp = ResultFactory.create(
          cv.getAsLong("timestamp"),
          cv.getAsFloat("rpm"),
          cv.getAsFloat("kmh"),
          cv.getAsFloat("maf"),
          cv.getAsFloat("lambda"),
          cv.getAsFloat("throttle"),
          cv.getAsInteger("status"));
      result.add(tp);
    }
    return new MeasurementResult(result, gQuer, gLaengst, height, distanz,
                                 borderLeft, borderRight, modus, datum,
                                 locality, ampelStartTS, vin, carname, driverName);
  }

  /**
   * Arithmetic mean of the g_laengst samples: 0.2, -0.1 and 0.5 give 0.6 / 3 = 0.2; with no
   * samples this is 0/0 and yields NaN.
   */
  public float getAvgAcc() {
    float sum = 0;
    for (float f : gLaengst) {
      sum += f;
    }
    return sum/gLaengst.length;
  }

  public int getBorderLeft() {
    return borderLeft;
  }
  public int getBorderRight() {
    return borderRight;
  }

  public MeasurementSeries getResult() {
    return result;
  }

  public MeasurementSeries getSummary() {
    return getResult();
  }

  /**
   * Returns a new widened copy, so changes to it do not reach the stored array.
   */
  public double[] getGLaengstArray() {
    double dat[] = new double[gLaengst.length];
    for (int k=0; k<gLaengst.length; k++) {
      dat[k] = gLaengst[k];
    }
    return dat;
  }

  /**
   * Largest magnitude of any g_laengst sample with the sign dropped: 0.3 and -0.7 give 0.7; with
   * no samples it is 0.
   */
  public float getMaxAcc() {
    float sum = 0;
    for (float f : gLaengst) {
      if (Math.abs(f) > sum) {
        sum = Math.abs(f);
      }
    }
    return sum;
  }

    public long getDatum() {
        return datum;
    }

    /**
     * Span between the series' end and start times, passed through UnitSettings.roundToHundreds;
     * toContentValues stores it as resultTime, which getBestMeasurement minimises.
     */
    public float getResultTime() {
    return UnitSettings.roundToHundreds(
            result.getEndTime() -
                    result.getStartTime());
  }

  public ContentValues toContentValues() {
      // _id is omitted so the database assigns it, and temperatur, Wind and WCondition are never
      // put, so they stay NULL in the inserted row.
      ContentValues values = new ContentValues();
      values.put("datum", datum);
      values.put("modus", modus);
      values.put("ampelStartTS",ampelStartTS);
      values.put("maxRPM", result.getMaxRpmPoint().getRpm());
      values.put("avgRPM", result.getAverageRpm());
      values.put("maxAcc", getMaxAcc());
      values.put("avgAcc", getAvgAcc());
      values.put("maxP", result.getMaxPowerPoint().getPowerKw());
      values.put("avgP", result.getAveragePower());
      values.put("maxTorque", result.getMaxTorquePoint().getTorque());
      values.put("avgTorque", result.getAverageTorque());

      // A NaN distance is stored as 100 in strecke instead of NaN.
      if (Double.isNaN(result.getDistance())) {
          values.put("strecke", 100);
      } else {
          values.put("strecke", result.getDistance());
      }

      values.put("resultTime", getResultTime());
      values.put("borderLeft", borderLeft);
      values.put("borderRight", borderRight);
      values.put("height", height);
      values.put("distanz", distanz);
      values.put("locality", locality);
      values.put("VIN", vin);
      values.put("carName", carName);
      values.put("driverName",driverName);

      return values;
  }

    public float getDuration() {
        // Time from ampelStartTS to the series start time, in the unit of both timestamps,
        // returned as a float.
        return getResult().getStartTime()-ampelStartTS;
    }

    public ArrayList<ContentValues> toSampleValues() {
      ArrayList<ContentValues> values = new ArrayList<ContentValues>();
      ContentValues samples;
      for (int i = 0; i<result.size() ; i++) {
          samples = new ContentValues();
          // Each point becomes one DynamicDrive_Verlauf row with messung_id set to datum, the key
          // getSamples and deleteMeasurement use. btModus is written as -1 and status and lambda
          // as -1000 rather than taken from the points, and delay and abfrageAnzahl are left
          // unset. gQuer and gLaengst must have at least result.size() entries.
          samples.put("messung_id",datum);
          samples.put("btModus",-1);
          samples.put("timestamp",result.getPoint(i).getTimestamp());
          samples.put("status",-1000);
          samples.put("lambda",-1000);
          samples.put("throttle",result.getPoint(i).getThrottle());
          samples.put("kmh",result.getPoint(i).getSpeedKmh());
          samples.put("rpm",result.getPoint(i).getRpm());
          samples.put("maf",result.getPoint(i).getMaf());
          samples.put("g_quer", gQuer[i]);
          samples.put("g_laengst", gLaengst[i]);
          values.add(samples);
      }
      return values;
    }



}
