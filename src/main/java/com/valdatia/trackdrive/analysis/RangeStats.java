package com.valdatia.trackdrive.analysis;

/**
 * Holds the results of the last call. Every field is overwritten in place, and fields keep their
 * values when a call returns early.
 */
public class RangeStats {

    /** Summe der Abschnittslaengen */
    public float sum = 0.0f;
    /** Gesamtzeit in Sekunden */
    public long duration = 0;
    /** Maximum von speeds */
    public float maxSpeed = 0.0f;
    /** Minimum von speeds */
    public float minSpeed = 0.0f;
    /** Maximum von accelY (mindestens 0) */
    public float maxAccelY = 0.0f;
    /** Minimum von accelY (hoechstens 0) */
    public float minAccelY = 0.0f;
    /** Maximaler Betrag von accelX */
    public float maxAbsAccelX = 0.0f;
    /** Maximum von rpms */
    public float maxRpm = 0.0f;
    /** Maximum von powers */
    public float maxPower = 0.0f;
    /** Maximum von torques */
    public float maxTorque = 0.0f;

    private TrackSession routeData;

    public RangeStats(TrackSession routeData) {
        this.routeData = routeData;
    }

    // ------------------------------------------------------------------

    /**
     * Einfache Summierung: aufaddieren aller Abschnittslaengen von fromIndex bis toIndex.
     *
     * @param fromIndex Startindex
     * @param toIndex   Endindex
     */
    private void sumRange(int fromIndex, int toIndex) {
        // Negative indices leave all fields unchanged.
        if (fromIndex >= 0 && toIndex >= 0) {
            int lastIndex = routeData.getSampleCount() - 1;
            if (toIndex > lastIndex) toIndex = lastIndex;
            // The end index is clamped to the last sample, and an end of 0 or below becomes 1.
            if (toIndex <= 0) toIndex = 1;

            sum = 0;

            for (int i = fromIndex; i <= toIndex; i++) {
                sum += routeData.distances[i];
            }
            sum = Math.round(sum);

            // Sum and duration are both forced to at least 1.
            if (sum <= 0) sum = 1;
            // The times difference is divided by 1000 and truncated: a difference of 65400 gives
            // 65.
            duration = (routeData.times[toIndex] - routeData.times[fromIndex]) / 1000;
            if (duration <= 0) duration = 1;
        }
    }

    // ------------------------------------------------------------------

    /**
     * Berechnet alle Statistiken für den Bereich zwischen zwei Indizes.
     *
     * @param idxA     Startindex (oder Endindex)
     * @param idxB     Endindex (oder Startindex)
     */
    public void computeStats(int idxA, int idxB) {
        int fromIndex, toIndex;

        // Argument order does not matter; the smaller index becomes the start.
        if (idxA <= idxB) {
            fromIndex = idxA;
            toIndex = idxB;
        } else {
            fromIndex = idxB;
            toIndex = idxA;
        }

        // Single-sample or out-of-bounds ranges return early and keep the previous values.
        if (fromIndex < 0 || fromIndex >= toIndex
                || toIndex > routeData.getSampleCount() - 1) {
            return;
        }

        // Startwerte als Baseline setzen
        float baseSpeed = routeData.speeds[fromIndex];
        float baseAbs = Math.abs(routeData.accelX[fromIndex]);
        float baseRpm = routeData.rpms[fromIndex];
        float basePower = routeData.powers[fromIndex];
        float baseTorque = routeData.torques[fromIndex];

        sum = 0;
        maxSpeed = baseSpeed;
        minSpeed = baseSpeed;
        // Starting at zero means maxAccelY is never below 0 and minAccelY is never above 0.
        maxAccelY = 0;
        minAccelY = 0;
        maxAbsAccelX = baseAbs;
        maxRpm = baseRpm;
        maxPower = basePower;
        maxTorque = baseTorque;

        sum = 0;

        for (int i = fromIndex; i <= toIndex; i++) {
            float speed = routeData.speeds[i];
            float accelY = routeData.accelY[i];
            float absAccelX = Math.abs(routeData.accelX[i]);
            if (absAccelX > 20) absAccelX = 0.0f; // Ausreisser ignorieren

            float rpm = routeData.rpms[i];
            float power = routeData.powers[i];
            float torque = routeData.torques[i];

            if (speed > maxSpeed) maxSpeed = speed;
            if (speed < minSpeed) minSpeed = speed;
            if (accelY > maxAccelY) maxAccelY = accelY;
            if (accelY < minAccelY) minAccelY = accelY;
            if (absAccelX > maxAbsAccelX) maxAbsAccelX = absAccelX;
            if (rpm > maxRpm) maxRpm = rpm;
            if (power > maxPower) maxPower = power;
            if (torque > maxTorque) maxTorque = torque;

            sum += routeData.distances[i];
        }

        // The result is truncated to whole seconds, and a zero result becomes 1.
        duration = (routeData.times[toIndex] - routeData.times[fromIndex]) / 1000;
        if (duration == 0) duration++;

        // Rounded to the nearest whole number after summing.
        sum = (float) Math.round(sum);
    }

    /**
     * Berechnet Summe und Dauer vom Anfang der Strecke bis zu einem bestimmten Index.
     *
     * @param increment Endindex für die Berechnung
     */
    public void computeStatsFrom(int increment) {
        // Only sum and duration change, computed from sample 0 to the given index.
        sumRange(0, increment);
    }
}
