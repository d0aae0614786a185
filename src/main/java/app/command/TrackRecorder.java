/*
 * Turns single sensor readings into BtPacket messages for an Android Handler, so a consumer gets
 * either one-value updates or time-aligned snapshots. configure must run first: it builds the
 * series and sets both masks. Until then both masks are zero, so only the methods without a mask
 * check send anything, and they pass a null session config. A tracked sample is appended to its
 * series. nextDueTime then picks the earliest positive latest-time across the tracked series, and
 * emitSnapshot reads every tracked series at that time. All packets carry the CarObject given to
 * configure and go out through the one Handler.
 */
package app.command;

import android.os.Handler;
import app.car.BtPacket;
import app.car.BtPacket.BtPacketBuilder;
import app.car.model.CarObject;

/**
 * Forwards sensor samples to a Handler in two ways. When a sample's recordingFlags bit is set, it
 * is sent at once as message 1. When its trackingFlags bit is set, it is added to that bit's
 * series and a combined snapshot follows as message 0. Bits: 1 rpm, 2 speed, 4 O2 voltage, 8
 * load, 16 absolute load, 32 lambda, 64 MAF, 128 throttle, 256 power, 512 MAP, 1024 intake
 * temperature.
 */
public class TrackRecorder {
   /**
    * Target of every message. obtainMessage plus sendToTarget queues the packet for this Handler's
    * thread, so record calls return without waiting for the consumer.
    */
   private final Handler handler;
   /**
    * Each series is null until configure calls createTracks. It is read only when its
    * trackingFlags bit is set, and configure assigns that mask right after creating the series.
    */
   private TimedIntSeries rpmTrack;
   private TimedFloatSeries mapTrack;
   private TimedFloatSeries throttleTrack;
   private TimedFloatSeries lambdaTrack;
   private TimedFloatSeries o2VoltageTrack;
   private TimedFloatSeries loadTrack;
   private TimedFloatSeries absoluteLoadTrack;
   private TimedIntSeries powerKwTrack;
   private TimedFloatSeries intakeTempTrack;
   private TimedIntSeries speedKmhTrack;
   private TimedFloatSeries mafTrack;
   /**
    * Passed unchanged into every BtPacketBuilder; null until configure runs.
    */
   private CarObject sessionConfig;
   /**
    * Both masks start at zero, so before configure no masked sample is sent or stored.
    */
   int recordingFlags = 0;
   int trackingFlags = 0;

   public TrackRecorder(Handler handler) {
      this.handler = handler;
   }

   /**
    * Message 1 carries a packet holding only the one value just recorded.
    */
   private void sendUpdate(BtPacket packet) {
      this.handler.obtainMessage(1, packet).sendToTarget();
   }

   /**
    * Message 0 carries a packet with the values of every tracked series at one time.
    */
   private void sendSnapshot(BtPacket packet) {
      this.handler.obtainMessage(0, packet).sendToTarget();
   }

   /**
    * Runs after each series append. It emits one snapshot at the computed time, or nothing when no
    * tracked series has a positive time yet, so each storing record call yields at most one
    * message 0.
    */
   private void rescheduleNextFlush() {
      long due = this.nextDueTime();
      if (due != -1L) {
         this.emitSnapshot(due);
      }

   }

   /**
    * Replaces every series with a new empty one built with the argument 80, so earlier samples are
    * dropped whenever configure runs again.
    */
   private void createTracks() {
      this.rpmTrack = new TimedIntSeries(80);
      this.speedKmhTrack = new TimedIntSeries(80);
      this.o2VoltageTrack = new TimedFloatSeries(80);
      this.loadTrack = new TimedFloatSeries(80);
      this.absoluteLoadTrack = new TimedFloatSeries(80);
      this.lambdaTrack = new TimedFloatSeries(80);
      this.mafTrack = new TimedFloatSeries(80);
      this.throttleTrack = new TimedFloatSeries(80);
      this.powerKwTrack = new TimedIntSeries(80);
      this.mapTrack = new TimedFloatSeries(80);
      this.intakeTempTrack = new TimedFloatSeries(80);
   }

   /**
    * True only when all bits of flag are set; callers pass a single bit, for which this equals a
    * nonzero test.
    */
   private boolean isRecording(int flag) {
      return (this.recordingFlags & flag) == flag;
   }

   // Smallest positive time over all tracked series, or -1 if there is none.
   private long nextDueTime() {
      // Example: with rpm latest at 1500 and speed latest at 1200, both tracked, the result is
      // 1200. A series whose latest time is zero or negative is skipped, as is any untracked
      // series.
      long next = Long.MAX_VALUE;
      if ((this.trackingFlags & 1) == 1) {
         long t = this.rpmTrack.latestTime();
         // Equivalent to the later t < next tests, since next is still Long.MAX_VALUE here.
         if (t > 0L && t < 9223372036854775807L) {
            next = t;
         }
      }

      long t;
      if ((this.trackingFlags & 2) == 2) {
         t = this.speedKmhTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 4) == 4) {
         t = this.o2VoltageTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 8) == 8) {
         t = this.loadTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 16) == 16) {
         t = this.absoluteLoadTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 32) == 32) {
         t = this.lambdaTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 64) == 64) {
         t = this.mafTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 128) == 128) {
         t = this.throttleTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 256) == 256) {
         t = this.powerKwTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 512) == 512) {
         t = this.mapTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      if ((this.trackingFlags & 1024) == 1024) {
         t = this.intakeTempTrack.latestTime();
         if (t > 0L && t < next) {
            next = t;
         }
      }

      // MAX_VALUE left over means no tracked series had a usable time, which rescheduleNextFlush
      // treats as no snapshot.
      return next == Long.MAX_VALUE ? -1L : next;
   }

   /**
    * Reads each tracked series at the one shared time, so all values in the packet refer to the
    * same moment. Each bit is paired with the setter its record method uses.
    */
   private void emitSnapshot(long time) {
      // The time is the earliest latest-time, so series with newer samples are read at an earlier
      // point; what valueAt returns there is up to TimedIntSeries and TimedFloatSeries.
      BtPacketBuilder sb = new BtPacketBuilder(time, this.sessionConfig);
      if ((this.trackingFlags & 1) == 1) {
         sb.setRpm(this.rpmTrack.valueAt(time));
      }

      if ((this.trackingFlags & 2) == 2) {
         sb.setSpeedKmh(this.speedKmhTrack.valueAt(time));
      }

      if ((this.trackingFlags & 4) == 4) {
         sb.setO2Voltage(this.o2VoltageTrack.valueAt(time));
      }

      if ((this.trackingFlags & 8) == 8) {
         sb.setLoad(this.loadTrack.valueAt(time));
      }

      if ((this.trackingFlags & 16) == 16) {
         sb.checkValue(this.absoluteLoadTrack.valueAt(time));
      }

      if ((this.trackingFlags & 32) == 32) {
         sb.setLambda(this.lambdaTrack.valueAt(time));
      }

      if ((this.trackingFlags & 64) == 64) {
         sb.setMaf(this.mafTrack.valueAt(time));
      }

      if ((this.trackingFlags & 128) == 128) {
         sb.setThrottle(this.throttleTrack.valueAt(time));
      }

      if ((this.trackingFlags & 256) == 256) {
         sb.setPowerKw(this.powerKwTrack.valueAt(time));
      }

      if ((this.trackingFlags & 1024) == 1024) {
         sb.setIntakeTemp(this.intakeTempTrack.valueAt(time));
      }

      if ((this.trackingFlags & 512) == 512) {
         sb.setMap(this.mapTrack.valueAt(time));
      }

      // Built once after all tracked setters ran, so one message holds every tracked value.
      this.sendSnapshot(sb.build());
   }

   /**
    * Same all-bits test as isRecording, applied to trackingFlags.
    */
   private boolean isTracking(int flag) {
      return (this.trackingFlags & flag) == flag;
   }

   /**
    * The update and the series append are independent. With bit 16 set in both masks, a message 1
    * goes out first and then a message 0.
    */
   public void recordAbsoluteLoad(float absoluteLoad, long time) {
      if (this.isRecording(16)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.checkValue(absoluteLoad);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(16)) {
         this.absoluteLoadTrack.add(absoluteLoad, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * No mask check: like the other unmasked readings, fuel pressure is sent as message 1 on every
    * call and never stored in a series, even before configure.
    */
   public void recordFuelPressure(int fuelPressure, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setFuelPressure(fuelPressure);
      this.sendUpdate(update.build());
   }

   /**
    * Unmasked like recordFuelPressure; one message 1 per call.
    */
   public void recordCoolantTemp(int coolantTemp, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setCoolantTemp(coolantTemp);
      this.sendUpdate(update.build());
   }

   public void recordSpeedKmh(int speedKmh, long time) {
      if (this.isRecording(2)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setSpeedKmh(speedKmh);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(2)) {
         this.speedKmhTrack.add(speedKmh, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Unmasked; no bit and no series exist for this reading.
    */
   public void recordKatTemp(int katTemp, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setKatTemp(katTemp);
      this.sendUpdate(update.build());
   }

   public void recordLambda(float lambda, long time) {
      if (this.isRecording(32)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setLambda(lambda);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(32)) {
         this.lambdaTrack.add(lambda, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Unmasked; always sent, never tracked.
    */
   public void recordAirPressure(int airPressure, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setAirPressure(airPressure);
      this.sendUpdate(update.build());
   }

   public void recordThrottle(float throttle, long time) {
      if (this.isRecording(128)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setThrottle(throttle);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(128)) {
         this.throttleTrack.add(throttle, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Shares bit 1 and rpmTrack with recordPowerAndRpm, so samples from both methods interleave in
    * one series.
    */
   public void recordRpm(int rpm, long time) {
      if (this.isRecording(1)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setRpm(rpm);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(1)) {
         this.rpmTrack.add(rpm, time);
         this.rescheduleNextFlush();
      }

   }

   public void recordMaf(float maf, long time) {
      if (this.isRecording(64)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setMaf(maf);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(64)) {
         this.mafTrack.add(maf, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Unmasked; always sent, never tracked.
    */
   public void recordOilTemp(int oilTemp, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setOilTemp(oilTemp);
      this.sendUpdate(update.build());
   }

   public void recordVoltage(float voltage, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setVoltage(voltage);
      this.sendUpdate(update.build());
   }

   public void recordIntakeTemp(float intakeTemp, long time) {
      if (this.isRecording(1024)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setIntakeTemp(intakeTemp);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(1024)) {
         this.intakeTempTrack.add(intakeTemp, time);
         this.rescheduleNextFlush();
      }

   }

   public void recordMap(int map, long time) {
      if (this.isRecording(512)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setMap(map);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(512)) {
         this.mapTrack.add(map, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Only rpm is sent as an immediate update, and only under bit 1; power goes only into the 256
    * series.
    */
   public void recordPowerAndRpm(int powerKw, int rpm, long time) {
      if (this.isRecording(1)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setRpm(rpm);
         this.sendUpdate(update.build());
      }

      // Reschedule once if either of the two series received a value.
      boolean changed = false;
      if (this.isTracking(1)) {
         this.rpmTrack.add(rpm, time);
         changed = true;
      }

      if (this.isTracking(256)) {
         this.powerKwTrack.add(powerKw, time);
         changed = true;
      }

      // Example: with bits 1 and 256 tracked, both series get the sample and a single snapshot
      // follows instead of two.
      if (changed) {
         this.rescheduleNextFlush();
      }

   }

   public void recordLoad(float load, long time) {
      if (this.isRecording(8)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setLoad(load);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(8)) {
         this.loadTrack.add(load, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Unmasked, so sent as message 1 on every call.
    */
   public void recordZwinkel(float zwinkel, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setZwinkel(zwinkel);
      this.sendUpdate(update.build());
   }

   public void recordO2Voltage(float o2Voltage, long time) {
      if (this.isRecording(4)) {
         BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
         update.setO2Voltage(o2Voltage);
         this.sendUpdate(update.build());
      }

      if (this.isTracking(4)) {
         this.o2VoltageTrack.add(o2Voltage, time);
         this.rescheduleNextFlush();
      }

   }

   /**
    * Unmasked; boost pressure has no bit and no series.
    */
   public void recordBoostPressure(float boostPressure, long time) {
      BtPacketBuilder update = new BtPacketBuilder(time, this.sessionConfig);
      update.setBoostPressure(boostPressure);
      this.sendUpdate(update.build());
   }

   /**
    * Within this method the series are created before the masks change, so no new tracking bit
    * points at a null series. A repeat call clears all stored samples and switches later packets
    * to the new session config.
    */
   public void configure(int trackingFlags, int recordingFlags, CarObject sessionConfig) {
      this.createTracks();
      this.trackingFlags = trackingFlags;
      this.recordingFlags = recordingFlags;
      this.sessionConfig = sessionConfig;
   }
}
