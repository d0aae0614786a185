package com.valdatia.trackdrive.analysis;

import app.prefs.Prefs;

/**
 * Two result sets: fields without a suffix come from update() over the whole route, and fields
 * ending in 2, Y or b come from updateRange() over a section.
 */
public class TripStats {

    private TrackSession routeData;
    private CurveDetector detector;

    // Cache für Komplettstrecke
    private int lastIndex = 0;

    // Cache für ausgeschnittenen Bereich
    private int lastStart = 0;
    private int lastEnd = 0;

    // Komplettstrecke (global)
    /** aufsummierte Strecke */
    public int sampleCount = 0;
    /** Dauer in Sekunden */
    public long durationSec = 0;
    /** Maximum von speeds */
    public float peakValue = 0.0f;
    /** Durchschnittsgeschwindigkeit in km/h */
    public float avgSpeed = 0.0f;
    /**
     * Taken from rpms on samples with flag 0x2000.
     */
    public int maxRpm = 0;
    public int avgRpm = 0;
    /**
     * Taken from powers on samples with flag 0x10000.
     */
    public int maxPower = 0;
    public int avgPower = 0;
    /**
     * Taken from torques on samples with flag 0x20000.
     */
    public int maxTorque = 0;
    public int avgTorque = 0;
    /**
     * Taken from the absolute values of accelX.
     */
    public float maxAbsX = 0.0f;
    public float avgAbsX = 0.0f;
    /**
     * Taken from accelY, split by sign.
     */
    public float maxAccelPos = 0.0f;
    public float maxAccelNeg = 0.0f;
    public float avgAccelPos = 0.0f;
    public float avgAccelNeg = 0.0f;
    /** Anteil der Stichproben mit Status ueber 95 in Prozent */
    public float highFraction = 0.0f;
    /** Gangwechsel gesamt */
    public int gearChanges = 0;
    /** Rechtskurven gesamt */
    public int maxPosCount = 0;
    /** Linkskurven gesamt */
    public int maxNegCount = 0;
    public int reservedCount = 0;
    /**
     * Set from altitudes by computeAltitude.
     */
    public int minAlt = 10000;
    public int maxAlt = 0;
    public int altGain = 0;

    // Bereich (range)
    /** aufsummierte Strecke */
    public int sampleCount2 = 0;
    /** Dauer in Sekunden */
    public long durationSec2 = 0;
    /** Maximum von speeds */
    public float peakValue2 = 0.0f;
    /** Durchschnittsgeschwindigkeit in km/h */
    public float avgSpeed2 = 0.0f;
    public int maxRpm2 = 0;
    public int avgRpm2 = 0;
    public int maxPower2 = 0;
    public int avgPower2 = 0;
    public int maxTorque2 = 0;
    public int avgTorque2 = 0;
    public float maxAbsY = 0.0f;
    public float avgAbsY = 0.0f;
    public float maxAccelPos2 = 0.0f;
    public float maxAccelNeg2 = 0.0f;
    public float avgAccelPos2 = 0.0f;
    public float avgAccelNeg2 = 0.0f;
    /** Anteil der Stichproben mit Status ueber 95 in Prozent */
    public float highFraction2 = 0.0f;
    /** Gangwechsel gesamt */
    public int gearChanges2 = 0;
    /** Rechtskurven gesamt */
    public int maxPosCount2 = 0;
    /** Linkskurven gesamt */
    public int maxNegCount2 = 0;
    public int minAlt2 = 10000;
    public int maxAlt2 = 0;
    public int altGain2 = 0;

    // --- Werte aus computeEfficiency und computePower ---
    public double maxSpeedMs = 0.0;
    public double maxSpeedMs2 = 0.0;
    public double avgSpeedRatio = 0.0;
    public double avgSpeedRatio2 = 0.0;
    public double consumption = 0.0;
    public double consumption2 = 0.0;
    public double consumptionPer100 = 0.0;
    public double consumptionPer100b = 0.0;
    public double fuelMl = 0.0;
    public double fuelMl2 = 0.0;
    public double costPower = 0.0;
    public double costPower2 = 0.0;
    public double costPer100 = 0.0;
    public double costPer100b = 0.0;
    public double fuelCost = 0.0;
    public double fuelCost2 = 0.0;
    /** Kosten aus Verbrauch und Preis-Einstellung (Komplettstrecke) */
    public double energyCost = 0.0;
    public float fuelLiters = 0.0f;
    public float fuelLiters2 = 0.0f;
    public float efficiency = 0.0f;
    public float efficiency2 = 0.0f;
    public double energyKwh = 0.0;
    public double energyKwh2 = 0.0;

    // ------------------------------------------------------------------

    public TripStats(TrackSession routeData) {
        this.routeData = routeData;
        detector = new CurveDetector();
    }

    // ------------------------------------------------------------------
    // Rohdaten-Methoden (berechnen immer neu)
    // ------------------------------------------------------------------

    /**
     * Berechnet die Gesamtzeit für den Ausschnitt.
     */
    private long durationBetween(int fromIndex, int toIndex) {
        // The difference is divided by 1000 and truncated to whole seconds; a zero result is not
        // raised.
        return (routeData.times[toIndex] - routeData.times[fromIndex]) / 1000;
    }

    /**
     * Berechnet die Strecke über alle Stichproben des Bereichs.
     */
    private int sumDistance(int from, int to) {
        double total = 0;
        for (int i = from; i <= to; i++) {
            total += routeData.distances[i];
        }
        // Summed in double and rounded to the nearest int.
        return (int) Math.round(total);
    }

    /**
     * Findet das Maximum von speeds im Bereich.
     */
    private float maxSpeed(int from, int to) {
        // Starts at 0, so a range with only negative values returns 0.
        float best = 0.0f;
        for (int i = from; i <= to; i++) {
            float speed = routeData.speeds[i];
            if (speed > best) {
                best = speed;
            }
        }
        return best;
    }

    /**
     * Berechnet den Anteil der Stichproben mit einem Status über 95.
     */
    private float fractionHigh(int from, int to) {
        int count = 0;
        // The end index is inclusive, as in the other helpers.
        for (int i = from; i <= to; i++) {
            // A stored byte of -56 reads as 200 and counts.
            int status = routeData.throttles[i] & 0xff; // Unsigned
            if (status > 95) {
                count++;
            }
        }
        return (float) count / (to - from + 1);
    }

    /**
     * Zählt die Gangwechsel im Ausschnitt.
     */
    private int countGearChanges(int from, int to) {
        int lastGear = 0;
        int changeCount = 0;
        for (int i = from; i <= to; i++) {
            // Only samples with flag 0x80000 take part, and gear 0 is ignored. Because lastGear
            // starts at 0, the first nonzero gear already counts: gears 3, 3, 4 give 2.
            if ((routeData.flags[i] & 0x80000) != 0) {
                int currentGear = routeData.gears[i] & 0xff;
                if (currentGear != 0 && lastGear != currentGear) {
                    changeCount++;
                    lastGear = currentGear;
                }
            }
        }
        return changeCount;
    }

    /**
     * Berechnet Minimum, Maximum und die aufsummierten Aenderungen im Ausschnitt.
     * Der letzte Wert geht nur in die Aenderungssumme ein.
     */
    private void computeAltitude(int from, int to, boolean global) {
        // Read from altitudes. With from == to the loop does not run, giving min 9999, max 0 and gain
        // 0.
        double prevAlt = routeData.altitudes[from];
        double minAlt = 9999.0;
        double maxAlt = 0.0;
        double totalGain = 0;

        for (int i = from + 1; i <= to; i++) {
            double currAlt = routeData.altitudes[i];
            // Steps in both directions add up: 100, 103, 101 gives 3 + 2 = 5.
            totalGain += Math.abs(currAlt - prevAlt);
            if (prevAlt < minAlt) {
                minAlt = prevAlt;
            }
            if (prevAlt > maxAlt) {
                maxAlt = prevAlt;
            }
            prevAlt = currAlt;
        }

        int minAltInt = (int) Math.round(minAlt);
        if (global) {
            this.minAlt = minAltInt;
            this.maxAlt = (int) Math.round(maxAlt);
            altGain = (int) Math.round(totalGain);
        } else {
            minAlt2 = minAltInt;
            maxAlt2 = (int) Math.round(maxAlt);
            altGain2 = (int) Math.round(totalGain);
        }
    }

    /**
     * Berechnet Kraftstoffdaten + Kosten + Wirkungsgrad.
     */
    private void computeEfficiency(int from, int to, boolean global) {

        // Reads durationSec, sampleCount and energyKwh, so it must run after they are set,
        // including after computePower.
        double totalFuel = 0.0;
        double maxFuel = 0.0;
        double totalDuration = 0.0;

        for (int i = from; i <= to; i++) {
            if ((routeData.flags[i] & 0x4000) != 0) {
                // Only samples with flag 0x4000 contribute, each adding fuelFlows / 3600 / 5, so 1800
                // adds 0.1.
                totalFuel += routeData.fuelFlows[i] / 3600.0 / 5;
                if (routeData.fuelFlows[i] > maxFuel) {
                    maxFuel = routeData.fuelFlows[i];
                }
                // l/100 km at the sample of the highest l/h
                if (routeData.fuelFlows[i] == maxFuel) {
                    totalDuration = routeData.consumptions[i];
                }
            }
        }

        if (global) {
            maxSpeedMs = maxFuel;
            avgSpeedRatio = totalDuration;
            // A durationSec of 0 makes this infinite or NaN, and a sampleCount of 0 does the same
            // on the next line.
            consumption = totalFuel / (durationSec / 3600.0);
            consumptionPer100 = totalFuel / sampleCount * 100000;
            fuelMl = totalFuel;
            // Kosten aus der Preis-Einstellung
            energyCost = fuelMl * Prefs.general.fuelCost.getValue();
            costPower = maxSpeedMs * 2350 / 1000.0;
            costPer100 = consumptionPer100 * 2350 / 100.0;
            fuelCost = 2350 * fuelMl / 1000;
            fuelLiters = (float) (11.3 * fuelMl * 0.75);
            // efficiency stays 0 when no fuel was counted.
            if (fuelLiters != 0) {
                efficiency = (float) (energyKwh / fuelLiters * 100.0);
            } else {
                efficiency = 0.0f;
            }
        } else {
            maxSpeedMs2 = maxFuel;
            avgSpeedRatio2 = totalDuration;
            consumption2 = totalFuel / (durationSec2 / 3600.0);
            consumptionPer100b = totalFuel / sampleCount2 * 100000;
            fuelMl2 = totalFuel;
            // Preis wird gelesen, fuer den Ausschnitt aber nicht verwendet
            Prefs.general.fuelCost.getValue();
            costPower2 = maxSpeedMs2 * 2350 / 1000.0;
            costPer100b = consumptionPer100b * 2350 / 100.0;
            fuelCost2 = 2350 * fuelMl2 / 1000;
            fuelLiters2 = (float) (11.3 * fuelMl2 * 0.75);
            if (fuelLiters2 != 0) {
                efficiency2 = (float) (energyKwh2 / fuelLiters2 * 100.0);
            } else {
                efficiency2 = 0.0f;
            }
        }
    }

    /**
     * Getrennte Maxima und Mittelwerte fuer positive und negative Werte im Ausschnitt.
     */
    private void computeAccel(int from, int to, boolean global) {

        double totalAccelPos = 0.0;
        double totalAccelNeg = 0.0;
        double maxAccel = 0.0;
        double maxAccelNeg = 0.0;

        for (int i = from; i <= to; i++) {
            // Zero counts as positive. The negative maximum is the most negative value and starts
            // at 0.
            if (routeData.accelY[i] < 0) {
                totalAccelNeg += routeData.accelY[i];
                if (routeData.accelY[i] < maxAccelNeg) {
                    maxAccelNeg = routeData.accelY[i];
                }
            } else {
                totalAccelPos += routeData.accelY[i];
                if (routeData.accelY[i] > maxAccel) {
                    maxAccel = routeData.accelY[i];
                }
            }
        }

        if (global) {
            maxAccelPos = (float) maxAccel;
            this.maxAccelNeg = (float) maxAccelNeg;
            avgAccelNeg = (float) (totalAccelNeg / (to - from + 1));
            avgAccelPos = (float) (totalAccelPos / (to - from + 1));
        } else {
            maxAccelPos2 = (float) maxAccel;
            maxAccelNeg2 = (float) maxAccelNeg;
            avgAccelNeg2 = (float) (totalAccelNeg / (to - from + 1));
            avgAccelPos2 = (float) (totalAccelPos / (to - from + 1));
        }
    }

    /**
     * Berechnet Maximum und Mittelwert der Beträge im Ausschnitt.
     */
    private void computeAbsAccel(int from, int to, boolean global) {
        double totalX = 0.0;
        double maxAbsVal = 0.0;

        for (int i = from; i <= to; i++) {
            double accelVal = Math.abs(routeData.accelX[i]);
            totalX += accelVal;
            if (accelVal > maxAbsVal) {
                maxAbsVal = accelVal;
            }
        }

        double avgAbsVal = totalX / (to - from + 1);

        if (global) {
            maxAbsX = (float) maxAbsVal;
            avgAbsX = (float) avgAbsVal;
        } else {
            maxAbsY = (float) maxAbsVal;
            avgAbsY = (float) avgAbsVal;
        }
    }

    /**
     * Maximum und Mittelwert der gültigen Werte (Flag 0x2000) im Ausschnitt.
     */
    private void computeRpm(int from, int to, boolean global) {
        int rpmCount = 0;
        int totalRpm = 0;
        short maxRpmValue = 0;

        for (int i = from; i <= to; i++) {
            if ((routeData.flags[i] & 0x2000) != 0) {
                rpmCount++;
                totalRpm += routeData.rpms[i];
                if (routeData.rpms[i] > maxRpmValue) {
                    maxRpmValue = routeData.rpms[i];
                }
            }
        }

        // The integer mean is truncated. With zero or one valid sample the total itself is used,
        // which is 0 or that one sample.
        int avgRpmValue = rpmCount > 1 ? totalRpm / rpmCount : totalRpm;

        if (global) {
            maxRpm = maxRpmValue;
            avgRpm = avgRpmValue;
        } else {
            maxRpm2 = maxRpmValue;
            avgRpm2 = avgRpmValue;
        }
    }

    /**
     * Maximum und Mittelwert der gültigen Werte (Flag 0x10000) im Ausschnitt,
     * dazu der Mittelwert hochgerechnet auf die Dauer.
     */
    private void computePower(int from, int to, boolean global) {
        int powerCount = 0;
        float totalPower = 0.0f;
        float maxPowerFloat = 0.0f;

        for (int i = from; i <= to; i++) {
            // Only samples with flag 0x10000 count.
            if ((routeData.flags[i] & 0x10000) != 0) {
                powerCount++;
                totalPower += (float) routeData.powers[i];
                if (routeData.powers[i] > maxPowerFloat) {
                    maxPowerFloat = (float) routeData.powers[i];
                }
            }
        }

        float avgPowerValue = powerCount > 1 ? totalPower / powerCount : totalPower;

        if (global) {
            // Duration in hours times the mean: 1800 s with a mean of 20 gives 10. This reads
            // durationSec, so it must follow durationBetween.
            energyKwh = durationSec / 3600.0f * avgPowerValue;
            // The casts truncate toward zero.
            maxPower = (int) maxPowerFloat;
            avgPower = (int) avgPowerValue;
        } else {
            energyKwh2 = durationSec2 / 3600.0f * avgPowerValue;
            maxPower2 = (int) maxPowerFloat;
            avgPower2 = (int) avgPowerValue;
        }
    }

    /**
     * Maximum und Mittelwert der gültigen Werte (Flag 0x20000) im Ausschnitt.
     */
    private void computeTorque(int from, int to, boolean global) {
        int torqueCount = 0;
        float totalTorque = 0.0f;
        float maxTorqueFloat = 0.0f;

        for (int i = from; i <= to; i++) {
            if ((routeData.flags[i] & 0x20000) != 0) {
                torqueCount++;
                totalTorque += (float) routeData.torques[i];
                if (routeData.torques[i] > maxTorqueFloat) {
                    maxTorqueFloat = (float) routeData.torques[i];
                }
            }
        }

        float avgTorqueValue = torqueCount > 1 ? totalTorque / torqueCount : totalTorque;

        if (global) {
            maxTorque = (int) maxTorqueFloat;
            avgTorque = (int) avgTorqueValue;
        } else {
            maxTorque2 = (int) maxTorqueFloat;
            avgTorque2 = (int) avgTorqueValue;
        }
    }

    // ------------------------------------------------------------------

    /**
     * Berechnet alle Daten für den Ausschnitt zwischen zwei Indizes.
     */
    public void updateRange(TrackSession routeData, int startIdx, int endIdx) {
        int fromIndex, toIndex;

        if (startIdx <= endIdx) {
            fromIndex = startIdx;
            toIndex = endIdx;
        } else {
            fromIndex = endIdx;
            toIndex = startIdx;
        }

        // routeData is replaced before the cache check, so a new session with the same index pair
        // keeps the old results.
        this.routeData = routeData;

        // The cache starts at 0..0, so that range is skipped on the first call.
        if (lastStart == fromIndex && lastEnd == toIndex) {
            return;
        }

        lastStart = fromIndex;
        lastEnd = toIndex;

        sampleCount2 = sumDistance(fromIndex, toIndex);
        durationSec2 = durationBetween(fromIndex, toIndex);
        peakValue2 = maxSpeed(fromIndex, toIndex);
        // The rounded sum per second times 3.6: 1000 over 100 s gives 36.0. A duration of 0 gives
        // infinity or NaN.
        avgSpeed2 = (float) sampleCount2 / durationSec2 * 3.6f;

        computeRpm(fromIndex, toIndex, false);
        // computePower sets energyKwh2, which computeEfficiency reads, so it must come first.
        computePower(fromIndex, toIndex, false);
        computeTorque(fromIndex, toIndex, false);
        computeAbsAccel(fromIndex, toIndex, false);
        computeAccel(fromIndex, toIndex, false);
        highFraction2 = fractionHigh(fromIndex, toIndex) * 100.0f;
        gearChanges2 = countGearChanges(fromIndex, toIndex);
        detector.countSegments(routeData, fromIndex, toIndex, false);
        computeAltitude(fromIndex, toIndex, false);
        // Runs last because it reads sampleCount2, durationSec2 and energyKwh2.
        computeEfficiency(fromIndex, toIndex, false);
    }

    /**
     * Berechnet alle Daten für die komplette Route.
     */
    public void update(TrackSession routeData) {
        int currentIndex = routeData.getSampleCount() - 1;

        this.routeData = routeData;

        // lastIndex starts at 0, so a one-sample route is never computed. An unchanged sample
        // count reuses the earlier results.
        if (currentIndex == lastIndex) {
            return;
        }

        lastIndex = currentIndex;

        // The global turn counts go to routeData.worker, not to this object's fields.
        detector.countSegments(routeData, 0, currentIndex, true);

        // Strecke + Zeit
        sampleCount = sumDistance(0, currentIndex);
        durationSec = durationBetween(0, currentIndex);

        peakValue = maxSpeed(0, currentIndex);
        avgSpeed = (float) sampleCount / durationSec * 3.6f;

        computeRpm(0, currentIndex, true);
        computePower(0, currentIndex, true);
        computeTorque(0, currentIndex, true);
        computeAbsAccel(0, currentIndex, true);
        computeAccel(0, currentIndex, true);
        highFraction = fractionHigh(0, currentIndex) * 100.0f;
        gearChanges = countGearChanges(0, currentIndex);
        computeAltitude(0, currentIndex, true);
        computeEfficiency(0, currentIndex, true);
    }

    /**
     * Prüft, ob der Index dem zuletzt für die Komplettstrecke berechneten entspricht.
     */
    public boolean isCurrent(int currentIndex) {
        // Compares only with the index last used by update(); updateRange does not change it.
        return currentIndex == lastIndex;
    }
}
