/*
 * Turns a TrackSession's telemetry samples into values for one video position. setPosition finds
 * the pair of samples around the position and blends all seven channels linearly between them. It
 * then derives the normalized and needle-angle values that gauge drawing reads from the public
 * fields. Each call overwrites every field, so readers see the state of the last position set.
 */
package com.valdatia.trackdrive.gl;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public class DataInterpolator {
    TrackSession source;
    /**
     * Milliseconds added to every requested position before the sample lookup.
     */
    int offsetMs;

    float accelY;
    float throttle;
    public float speedKmh;
    public float torqueNormalized;
    float accelX;
    public float rpmNormalized;
    public float powerNormalized;
    public float torque;
    public float rpm;
    public float power;
    public float needleAngle;

    int segmentIndex;
    double requestedPosition;

    public DataInterpolator(TrackSession track) {
        this.source = track;
        // The session's elapsed time minus its first sample time, clamped to 0..5000; for example
        // 7000 and 1000 give 6000, which is cut to 5000, and a first sample time after elapsedTime
        // gives 0.
        offsetMs = (int) Math.min(Math.max(0L, track.elapsedTime - track.times[0]), 5000L);
    }

    public void setPosition(double position) {
        requestedPosition = position;
        // samples are 200 ms apart
        int relative = (int) ((long) (requestedPosition + offsetMs) / 200L);
        segmentIndex = relative;
        // With position 1050 and offset 300 the sum is 1350 ms, giving segment 6 and blend 150/200
        // = 0.75, so each channel lies three quarters of the way from sample 6 to sample 7.
        double blend = ((long) (requestedPosition + offsetMs) % 200L) / 200.0;
        // Beyond the second-to-last sample the index is held at count-2 and blend is reset to 0,
        // so the values freeze at that sample instead of indexing past the arrays.
        if (relative > source.getSampleCount() - 2) {
            // a track of a single sample holds at that sample
            segmentIndex = Math.max(source.getSampleCount() - 2, 0);
            blend = 0;
        }
        speedKmh = speedAt(blend, segmentIndex);
        // get angle

        float angle = 0;
        // Below the knee the dial spans 165 degrees, for 0..120 mph or 0..180 km/h; above it, a
        // further 55 degrees per 80 mph or per 140 km/h. For example 90 km/h gives 82.5 degrees
        // and 250 km/h gives 165 + 70/140 * 55 = 192.5.
        if (!AppBase.getPrefs().speedUnits.isMetric()) {
            float speed = (float) AppBase.getPrefs().speedUnits.kmToMiles(speedKmh);

            if (speed < 120) {
                angle = (speed / 120) * 165;
            } else {
                angle = ((speed - 120) / 80f) * 55 + 165;
            }
        } else {
            if (speedKmh < 180) {
                angle = (speedKmh / 180) * 165;
            } else {
                angle = ((speedKmh - 180) / 140f) * 55 + 165;
            }
        }
        needleAngle = angle;

        torque = torqueAt(blend, segmentIndex);
        // Torque and power are both divided by the value of source.car.getKw(), while rpm is
        // divided by 8000, so 4000 rpm gives 0.5.
        torqueNormalized = torque / source.car.getKw();
        rpm = rpmAt(blend, segmentIndex);
        rpmNormalized = rpm / 8000;
        power = powerAt(blend, segmentIndex);
        powerNormalized = power / source.car.getKw();
        accelY = accelYAt(blend, segmentIndex);
        // The blended throttle sample is scaled down by 100.
        throttle = throttleAt(blend, segmentIndex) / 100;
        accelX = accelXAt(blend, segmentIndex);
    }

    float accelYAt(double requested, int m1) {
        float t1 = source.accelY[m1];
        float t2 = source.accelY[next(m1)];
        return interpolate(requested, t1, t2);
    }

    float accelXAt(double requested, int m1) {
        float t1 = source.accelX[m1];
        float t2 = source.accelX[next(m1)];
        return interpolate(requested, t1, t2);
    }

    float speedAt(double requested, int m1) {
        float t1 = source.speeds[m1];
        float t2 = source.speeds[next(m1)];
        return interpolate(requested, t1, t2);
    }

    float torqueAt(double requested, int m1) {
        float t1 = source.torques[m1];
        float t2 = source.torques[next(m1)];
        return interpolate(requested, t1, t2);
    }

    float powerAt(double requested, int m1) {
        float t1 = source.powers[m1];
        float t2 = source.powers[next(m1)];
        return interpolate(requested, t1, t2);
    }

    float rpmAt(double requested, int m1) {
        float t1 = source.rpms[m1];
        float t2 = source.rpms[next(m1)];
        return interpolate(requested, t1, t2);
    }

    float throttleAt(double requested, int m1) {
        float t1 = source.throttles[m1];
        float t2 = source.throttles[next(m1)];
        return interpolate(requested, t1, t2);
    }

    /** The sample after m1, or m1 itself at the last sample. */
    private int next(int m1) {
        return Math.min(m1 + 1, source.getSampleCount() - 1);
    }

    /**
     * Linear blend: requested 0 returns t1 and 1 returns t2; with t1 40 and t2 60, a blend of 0.75
     * gives 55.
     */
    float interpolate(double requested, float t1, float t2) {
        return (float) ((t2 - t1) * requested + t1);
    }
}
