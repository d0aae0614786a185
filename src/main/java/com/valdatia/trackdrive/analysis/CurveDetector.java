package com.valdatia.trackdrive.analysis;

/**
 * Erkennt Kurven auf einer Strecke aus den Richtungsdaten (bearings-Array).
 *
 * Algorithmus:
 * 1. Richtungsaenderungen zwischen aufeinanderfolgenden Punkten berechnen.
 * 2. Gleitender Mittelwert glaettet die Werte.
 * 3. Zusammenhaengende Blöcke mit negativer/positiver Krümmung werden als Kurve markiert.
 */
public class CurveDetector {

    /** Geglaettete Richtungsaenderungen pro Stichprobe */
    public static float[] smoothedCurve;

    /**
     * Erkennt Kurven im Routendatensatz und speichert das Ergebnis in {@code turnFlags}.
     * Werte: +1 = Rechtskurve, -1 = Linkskurve, 0 = gerade.
     *
     * @param data der geladene Routendatensatz
     */
    public static void detectTurns(TrackSession data) {
        // Results go into the static arrays smoothedCurve and turnFlags, which all callers share
        // and which are replaced on each run.
        int totalSamples = data.getSampleCount();
        int windowHalf = 30;

        // Routes with fewer than 70 samples are skipped, and the arrays from the previous run stay
        // as they are.
        if (totalSamples < windowHalf * 2 + 10) return;

        // New arrays start at 0, so samples outside the smoothed window stay unmarked.
        smoothedCurve = new float[totalSamples];
        turnFlags = new float[totalSamples];

        // 1. Richtungsaenderungen berechnen (zwischen aufeinanderfolgenden Stichproben)
        int rawBase = totalSamples - windowHalf * 2;
        // rawDeltas[idx] holds the change from sample windowHalf + idx - 1 to sample windowHalf +
        // idx.
        float[] rawDeltas = new float[rawBase];
        int idx = 0;
        for (int i = windowHalf; i < totalSamples - windowHalf; i++, idx++) {
            rawDeltas[idx] = data.bearings[i] - data.bearings[i - 1];
            // Wrap into -180..180 so that crossing 0/360 counts as a small turn: 350 followed by
            // 10 gives -340, corrected to +20.
            if (rawDeltas[idx] < -180) rawDeltas[idx] = rawDeltas[idx] + 360;
            if (rawDeltas[idx] > 180) rawDeltas[idx] = rawDeltas[idx] - 360;
        }

        // 2. Gleitender Mittelwert über 9 Punkte
        for (int i = 4; i < rawBase - 4; i++) {
            // A centred 9-point mean fills samples 34 to totalSamples - 35, so the first 34 and
            // last 34 entries stay 0.
            smoothedCurve[windowHalf + i] = (rawDeltas[i - 4] + rawDeltas[i - 3]
                    + rawDeltas[i - 2] + rawDeltas[i - 1] + rawDeltas[i]
                    + rawDeltas[i + 1] + rawDeltas[i + 2] + rawDeltas[i + 3]
                    + rawDeltas[i + 4]) / 9;
        }

        // 3. Zusammenhaengende Blöcke finden und als Kurve markieren
        int negStart = -1;
        int negCount = 0;
        int posStart = -1;
        int posCount = 0;
        int neutralCount = 0;
        int maxNeutral = 2;

        for (int i = 0; i < smoothedCurve.length; i++) {
            // Values from -0.5 to 0.5 count as straight.
            if (smoothedCurve[i] < -0.5f) {
                // Linkskurve
                if (negStart < 0) negStart = i;
                // A change of sign closes the opposite run, which is marked only if it had at
                // least 5 samples.
                if (posCount > 4) {
                    markRange(posStart, i - 1, false);
                }
                posCount = 0;
                posStart = -1;
                negCount++;
                neutralCount = 0;
            } else if (smoothedCurve[i] > 0.5f) {
                // Rechtskurve
                if (posStart < 0) posStart = i;
                if (negCount > 4) {
                    markRange(negStart, i - 1, true);
                }
                negCount = 0;
                negStart = -1;
                posCount++;
                neutralCount = 0;
            } else if (neutralCount < maxNeutral) {
                neutralCount++;
            } else {
                // The closing straight sample is included in the marked range.
                if (negCount > 4) {
                    markRange(negStart, i, true);
                } else if (posCount > 4) {
                    markRange(posStart, i, false);
                }
                negCount = 0;
                negStart = -1;
                posCount = 0;
                posStart = -1;
            }
        }

        // A run still open at the end is marked up to the last sample.
        if (negCount > 4) {
            markRange(negStart, smoothedCurve.length, true);
        } else if (posCount > 4) {
            markRange(posStart, smoothedCurve.length, false);
        }
    }

    // ------------------------------------------------------------------

    /**
     * Markiert einen Bereich als Linkskurve (-1) oder Rechtskurve (+1).
     *
     * @param from  Startindex (inklusiv)
     * @param to    Endindex (exklusiv)
     * @param leftTurn true = Linkskurve, false = Rechtskurve
     */
    private static void markRange(int from, int to, boolean leftTurn) {
        if (leftTurn) {
            for (int i = from; i < to; i++) {
                turnFlags[i] = -1.0f;
            }
        } else {
            for (int i = from; i < to; i++) {
                turnFlags[i] = 1.0f;
            }
        }
    }

    // ------------------------------------------------------------------
    // Anzahl Links-/Rechts-Kurven in einem Bereich zaehlen
    // ------------------------------------------------------------------

    /** Kurvenmarkierung pro Stichprobe: -1, +1 oder 0 */
    public static float[] turnFlags;

    /** Anzahl Stichproben, die am Anfang und Ende der Strecke ausgelassen werden */
    private static final int SAMPLE_INTERVAL = 30;

    /** Mindestlaenge eines Segments in Stichproben */
    private static final int MIN_SEGMENT_LENGTH = 5;

    /**
     * Zaehlt die Links- und Rechtskurven in einem bestimmten Bereich und
     * uebertraegt das Ergebnis in {@code data.worker}.
     *
     * @param data  der geladene Routendatensatz
     * @param from  Startindex
     * @param to    Endindex
     * @param global true = Gesamtstrecke, false = Ausschnitt
     */
    public void countSegments(TrackSession data, int from, int to, boolean global) {
        int totalSamples = data.getSampleCount();

        // Bereich auf gueltigen Raum beschraenken
        if (to < SAMPLE_INTERVAL) return;
        if (from > totalSamples - SAMPLE_INTERVAL) return;
        if (from < SAMPLE_INTERVAL) from = SAMPLE_INTERVAL;
        if (to > totalSamples - SAMPLE_INTERVAL) to = totalSamples - SAMPLE_INTERVAL;

        int rangeLen = to - from;
        // Fewer than 10 samples after clipping returns early, and the earlier counts stay.
        if (rangeLen < MIN_SEGMENT_LENGTH * 2) return;

        // There is one delta per adjacent pair: from 30 to 40 gives 9 deltas, which leave 1
        // smoothed value.
        rangeLen -= 1;
        float[] rawDeltas = new float[rangeLen];
        int idx = 0;
        for (int i = from + 1; i < to; i++, idx++) {
            rawDeltas[idx] = data.bearings[i] - data.bearings[i - 1];
            if (rawDeltas[idx] < -180) rawDeltas[idx] = rawDeltas[idx] + 360;
            if (rawDeltas[idx] > 180) rawDeltas[idx] = rawDeltas[idx] - 360;
        }

        // Gleitender Mittelwert über 9 Punkte
        int smoothLen = rangeLen - 8;
        float[] smoothed = new float[smoothLen];
        idx = 0;
        for (int i = 4; i < rangeLen - 4; i++, idx++) {
            smoothed[idx] = (rawDeltas[i - 4] + rawDeltas[i - 3] + rawDeltas[i - 2]
                    + rawDeltas[i - 1] + rawDeltas[i] + rawDeltas[i + 1] + rawDeltas[i + 2]
                    + rawDeltas[i + 3] + rawDeltas[i + 4]) / 9;
        }

        int negCount = 0;
        int leftTurns = 0;
        int posCount = 0;
        int rightTurns = 0;
        int neutralCount = 0;
        int maxNeutral = 2;

        // The run rules match detectTurns: at least 5 samples per run, up to two straight samples
        // tolerated, and a dead band of ±0.5.
        for (int i = 0; i < smoothLen; i++) {
            if (smoothed[i] < -0.5f) {
                // Linkskurve
                if (posCount > MIN_SEGMENT_LENGTH - 1) rightTurns++;
                posCount = 0;
                negCount++;
                neutralCount = 0;
            } else if (smoothed[i] > 0.5f) {
                // Rechtskurve
                if (negCount > MIN_SEGMENT_LENGTH - 1) leftTurns++;
                negCount = 0;
                posCount++;
                neutralCount = 0;
            } else if (neutralCount < maxNeutral) {
                neutralCount++;
            } else {
                if (negCount > MIN_SEGMENT_LENGTH - 1) {
                    leftTurns++;
                } else if (posCount > MIN_SEGMENT_LENGTH - 1) {
                    rightTurns++;
                }
                posCount = 0;
                negCount = 0;
            }
        }

        // Count a run still open at the end; a right run is checked first.
        if (posCount > MIN_SEGMENT_LENGTH - 1) {
            rightTurns++;
        } else if (negCount > MIN_SEGMENT_LENGTH - 1) {
            leftTurns++;
        }

        // Negative runs count as left turns and positive runs as right turns. global selects which
        // pair of fields on data.worker is written.
        if (global) {
            data.worker.maxPosCount = rightTurns;
            data.worker.maxNegCount = leftTurns;
        } else {
            data.worker.maxPosCount2 = rightTurns;
            data.worker.maxNegCount2 = leftTurns;
        }
    }
}
