package com.valdatia.testdrive;

import com.valdatia.testdrive.control.DisplayControl;
import com.valdatia.testdrive.control.PanelController;
import com.valdatia.testdrive.control.ValueReader;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import app.units.prefs.UnitSettings;
import app.ui2.ViewUtils;

/**
 * Stellt alle Methoden und Eigenschaften der Messung zur Verfügung
 */
public abstract class MeasurementTest {

    // Aktuelle Messwerte
    protected BtPacket latest;
    /**
     * Age order is latest, previous, secondPrevious, thirdPrevious (oldest), as set by
     * shiftSamples.
     */
    protected BtPacket previous; // Vorheriger Messwert
    protected BtPacket thirdPrevious; // Drittletzter Messwert
    protected BtPacket secondPrevious; // Vorletzter Messwert
    protected double metric;
    /**
     * addFinalSample reads thirdPrevious and secondPrevious, so it may only run once enough
     * packets have been shifted in.
     */
    protected int requiredSamples = 3; // Anzahl Messpunkte, nach der der Startwert eingefügt wird
    protected int sampleCount = 0; // Aktuelle Anzahl Messpunkte, erhöhe nach jeden neuen Messpunkt
    // Interface, damit das notwendige display Information angezeigt werden kann
    protected PanelController state;
    // Liste der Messwerte
    protected MeasurementSeries recorder;
    protected TransitionCondition judge; // Bedingungen für die Zustandsübergänge der Messung
    protected ValueReader startTimeEstimator;
    protected ValueReader endTimeEstimator;
    // Meldungs-IDs
    protected int counterMax;
    protected int counterMin;
    protected int counterLimit;

    // Abstract class to allow different implementation for different estimators
    public MeasurementTest(final ValueReader startEstimator, final ValueReader endEstimator, final TransitionCondition condition,
                           final MeasurementSeries series) {
        this.startTimeEstimator = startEstimator;
        this.endTimeEstimator = endEstimator;
        this.judge = condition;
        this.state = TestDriveState.getInstance();
        this.recorder = series;
        counterMax = StringIds.DEFAULT_MESSAGE;
        counterMin = StringIds.DEFAULT_MESSAGE;
        counterLimit = StringIds.DEFAULT_MESSAGE;
    }

    /**
     * After this, every check and display method fails, so the caller must drop the instance.
     */
    public void release() {
        latest = null;
        previous = null;
        thirdPrevious = null;
        secondPrevious = null;
        startTimeEstimator = null;
        endTimeEstimator = null;
        judge = null;
        state = null;
        recorder = null;
    }

    // Messung beendet
    public boolean isMeasurementComplete() {

        return judge.isPastTarget(latest, previous, recorder);
    }

    // Messung läuft noch
    public boolean isMeasurementRunning() {

        return judge.isInRange(latest, previous, recorder);
    }

    // Prüft ob der Start möglich ist
    public boolean isStartPossible() {

        return judge.isApproaching(latest, previous);
    }

    // Prüft ob die Messung beginnen darf
    public boolean isStartAllowed() {

        // Always true in this class. The refusal branch in MEASURING_STARTED is reached only when
        // an override returns false.
        return true;
    }

    // Prüft ob die Messung gestartet werden kann
    public boolean isStartReady() {

        return judge.isRising(latest, previous);
    }

    // Zeigt den Fortschritt der laufenden Messung
    public void showProgress() {
        // Zeige Fortschrittsbalken
        final int progress = (int) ((latest.getSpeedKmh() - state.getStartSpeed()) / (Math.abs(state.getStartSpeed() - state.getTargetSpeed()) / 7f)) * 2;
        // The span is split into 7 steps of 2 gauge units. With start 0 and target 70, a speed of
        // 35 gives 35 / 10 = 3.5, truncated to 3, times 2 = 6. Reaching the target gives 14.
        state.getGauge().setValue(progress);

        // The HUD gets the same position as the fraction |speed - start| / |target - start|.
        final float progressWear = Math.abs((latest.getSpeedKmh()) - state.getStartSpeed()) / (Math.abs(state.getStartSpeed() - state.getTargetSpeed()));
        final com.valdatia.commons.hud.Packet.PacketBuilder packet = new com.valdatia.commons.hud.Packet.PacketBuilder(true);
        packet.setProgress(progressWear);
        com.valdatia.commons.hud.HudManager.getInstance().sendData(packet.build());
    }

    // Wird ausgeführt nachdem die Testmessung beendet wurde
    public void showResult(final MeasurementSeries samples) {
        // Aktiviere display mit entsprechenden Messsignalen und Zeit
        final float time = UnitSettings.roundToHundreds(samples.getEndTime() - samples.getStartTime()) / 1000f;
        final float distance = (float) recorder.getDistance();
        final com.valdatia.commons.hud.Packet.PacketBuilder packet = new com.valdatia.commons.hud.Packet.PacketBuilder(true);
        packet.setProgress(1.0f);
        packet.setDestinationReached();

        packet.setDistance(Math.round(distance));
        // Sends whole seconds and hundredths, e.g. 5.25 s becomes (5, 25).
        packet.setTime((int) time, (int) (time * 100) % 100);
        com.valdatia.commons.hud.HudManager.getInstance().sendData(packet.build());

        final DisplayControl display = TestDriveState.getInstance().getDisplayControl();

        display.setTopText(ViewUtils.twoDecimalFormat.format(time));
        display.speak(ViewUtils.twoDecimalFormat.format(time) + " " + AppBase.getAppContext().getString(StringIds.UNIT_SECONDS));
    }

    public void showPending() {
        // 14 is the full gauge value, the same value showProgress gives at the target speed.
        state.getGauge().setValue(14); // Clear gauge
    }

    // Zeigt die Meldung, wenn der Start nicht möglich ist
    public void showStartBlocked() {
        state.getDisplayControl().showMessage(counterLimit);
    }

    // Kann von abgeleiteten Messungen überschrieben werden
    public void onIdle() {
    }

    // Zeigt die Meldung, solange die Messung noch nicht gestartet werden kann
    public void showWaiting() {
        state.getDisplayControl().showMessage(counterMin);
    }

    // Fügt einen neuen Messwert hinzu
    public void addSample(final BtPacket sample) {

        recorder.add(sample); // Hinzufügen des neuen Messwertes zur Liste hinzu

        sampleCount++;
        // Fires exactly once, on the third sample. Later samples never equal requiredSamples again
        // until release.
        if (sampleCount == requiredSamples) { // Nach der geforderten Anzahl Messwerte den Startwert einfügen
            addFinalSample();
        }
    }

    // Hinzufügen eines zusätzlichen Interpolierten Letzten Messwertes
    public void addInterpolatedSample() {
        ResultFactory.createEmpty(9);

        // Schätze Endzeit mit dem Endzeitschätzer
        final long endTime = endTimeEstimator.estimateTime(this, state.getTargetSpeed());

        // Nehme den vorherigen Wert für alles, außer: Ziel der Geschwindigkeit, sowie den Timestamp
        // (an estimate not after secondPrevious takes previous's time; a later one is kept, as the
        // deceleration extrapolates past its 5 km/h packet to standstill)
        final BtPacket endSample = ResultFactory.create(
                (endTime <= secondPrevious.getTimestamp()) ? previous.getTimestamp() : endTime,
                previous.getRpm(), state.getTargetSpeed(), previous.getMaf(), -1000, (float) previous.getTorque(), 10);

        // Appended after all recorded samples. Its speed is always the target speed.
        recorder.add(endSample);
        state.setEndPoint(endSample);
    }

    // Hinzufügen eines zusätzlichen Interpolierten ersten Messwertes
    public void addFinalSample() {
        // Schätze Startzeit anhand Schätzer
        long startTime = startTimeEstimator.estimateTime(this, state.getStartSpeed());
        // Falls Zeit Schätzung nicht gültig, verwende den Mittelwert zwischen den ersten zwei Werten
        if ((startTime <= thirdPrevious.getTimestamp()) || (startTime > secondPrevious.getTimestamp())) {
            final long difference = Math.round((secondPrevious.getTimestamp() - thirdPrevious.getTimestamp()) * 0.5);

            startTime = secondPrevious.getTimestamp() - difference;
        }

        // Nehme den vorletzten Wert für alles außer: Ziel der Geschwindigkeit + TimeStamp
        final BtPacket startSample = ResultFactory.create(startTime, secondPrevious.getRpm(), state.getStartSpeed(),
                secondPrevious.getMaf(), -1000, (float) secondPrevious.getTorque(), 10);

        // The first recorded sample is already at index 0. Inserting at 0 keeps the series ordered
        // by time.
        TestDriveState.getInstance().setStartPoint(startSample);

        recorder.insert(startSample, 0); // Startwert am Anfang der Liste einfügen
    }

    public void showSpeed() {
        state.getDisplayControl().setTopText(AppBase.getPrefs().speedUnits.format(latest.getSpeedKmh()));
    }

    /**
     * Called once per packet, before the state checks, so the conditions always see the newest
     * value as latest.
     */
    public void shiftSamples(final BtPacket sample) { // Shifting der Series für die Methode
        thirdPrevious = secondPrevious;
        secondPrevious = previous;
        previous = latest;
        latest = sample;
    }

    // Setzt die Fortschrittsanzeige zurück
    public void showStopped() {
        // -1 is the idle gauge value, also set by LocationTracker outside VERZOEGERUNG.
        state.getGauge().setValue(-1);
    }
}
