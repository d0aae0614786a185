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
    public float maxK = 0.0f;
    /** Minimum von speeds */
    public float minK = 0.0f;
    /** Maximum von accelY (mindestens 0) */
    public float maxN = 0.0f;
    /** Minimum von accelY (hoechstens 0) */
    public float minN = 0.0f;
    /** Maximaler Betrag von accelX */
    public float maxAbs = 0.0f;
    /** Maximum von rpms */
    public float maxL = 0.0f;
    /** Maximum von powers */
    public float maxQ = 0.0f;
    /** Maximum von torques */
    public float maxR = 0.0f;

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
        maxK = baseSpeed;
        minK = baseSpeed;
        // Starting at zero means maxN is never below 0 and minN is never above 0.
        maxN = 0;
        minN = 0;
        maxAbs = baseAbs;
        maxL = baseRpm;
        maxQ = basePower;
        maxR = baseTorque;

        sum = 0;

        for (int i = fromIndex; i <= toIndex; i++) {
            float speed = routeData.speeds[i];
            float accelY = routeData.accelY[i];
            float absAccelX = Math.abs(routeData.accelX[i]);
            if (absAccelX > 20) absAccelX = 0.0f; // Ausreisser ignorieren

            float rpm = routeData.rpms[i];
            float power = routeData.powers[i];
            float torque = routeData.torques[i];

            if (speed > maxK) maxK = speed;
            if (speed < minK) minK = speed;
            if (accelY > maxN) maxN = accelY;
            if (accelY < minN) minN = accelY;
            if (absAccelX > maxAbs) maxAbs = absAccelX;
            if (rpm > maxL) maxL = rpm;
            if (power > maxQ) maxQ = power;
            if (torque > maxR) maxR = torque;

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
