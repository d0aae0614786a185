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
        float baseSlope = routeData.speeds[fromIndex];
        float baseTemp = routeData.accelY[fromIndex];
        float baseAbs = Math.abs(routeData.accelX[fromIndex]);
        float baseL = routeData.rpms[fromIndex];
        float baseQ = routeData.powers[fromIndex];
        float baseR = routeData.torques[fromIndex];

        sum = 0;
        maxK = baseSlope;
        minK = baseSlope;
        // Starting at zero means maxN is never below 0 and minN is never above 0.
        maxN = 0;
        minN = 0;
        maxAbs = baseAbs;
        maxL = baseL;
        maxQ = baseQ;
        maxR = baseR;

        sum = 0;

        for (int i = fromIndex; i <= toIndex; i++) {
            float slope = routeData.speeds[i];
            float temp = routeData.accelY[i];
            float altDiff = Math.abs(routeData.accelX[i]);
            if (altDiff > 20) altDiff = 0.0f; // Ausreisser ignorieren

            float gpsQuality = routeData.rpms[i];
            float gear = routeData.powers[i];
            float throttle = routeData.torques[i];

            if (slope > maxK) maxK = slope;
            if (slope < minK) minK = slope;
            if (temp > maxN) maxN = temp;
            if (temp < minN) minN = temp;
            if (altDiff > maxAbs) maxAbs = altDiff;
            if (gpsQuality > maxL) maxL = gpsQuality;
            if (gear > maxQ) maxQ = gear;
            if (throttle > maxR) maxR = throttle;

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
