/*
 * Runs a driving-test measurement as a state machine driven by OBD packets. The constructor
 * registers for connection updates and acceleration sensor values. Each speed packet from onUpdate
 * is merged with the last cached rpm, smoothed, sent to the display and handled according to the
 * MeasureState stored in appState. While a measurement runs, each recorded sample also appends the
 * newest sensor pair and lastLocation, so accelerations and locations grow together. A background
 * task fills lastLocation and address, and saveResults combines everything into a
 * MeasurementResult, stores it and clears it through reset.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.valdatia.testdrive.TestDriveState.MeasureState;
import com.valdatia.testdrive.TestDriveState.TestType;
import com.valdatia.testdrive.control.LayerManager;
import com.valdatia.testdrive.control.PanelController;

import app.car.BtPacket;
import app.car.model.CarObject;
import obd.connection.ConnectionController;
import obd.connection.DeviceListener;
import obd.connection.DeviceListener.ConnectionStatus;
import obd.connection.ObdCallback;
import app.lifecycle.AppBase;
import com.valdatia.gservice.SensorListener;
import com.valdatia.gservice.SensorRegistry;
import app.ui2.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stellt alle notwendigen Methoden zur Verfügung um Messungen durchzuführen.
 */
public class LocationTracker implements ObdCallback, DeviceListener, SensorListener {

    /**
     * Protocols 1, 2, 3, 4 and 8 register with these states. Every other protocol uses
     * motorOffStates.
     */
    private final int[] motorOnStates = new int[]{3, 1};
    /**
     * Passed to onPermissionResult only by the constructor; onStatusChanged re-registers with
     * motorOnStates alone.
     */
    private final int[] motorOffStates = new int[]{3};
    protected MeasurementSeries samples; // Liste der aktuellen Messungen
    PanelController appState;
    LayerManager display;
    MeasurementTest test;
    /**
     * Starts at 0 in startMeasurement and is -1 after reset. Only the MEASURING state increments
     * it, so the 3001st packet in that state cancels the run.
     */
    private int counter;   // Zähler für die maximale Anzahl Messwerte einer Messung
    private SensorRegistry sensorHub; // Zugriff auf Beschleunigungssensor
    /**
     * -1000 marks an absent value in packets. Rpm-only packets update this field, and the next
     * speed packet carries it, so a speed that arrives before any rpm keeps -1000.
     */
    private float lastRpm = -1000; // zuletzt empfangener Wert

    /**
     * Each row is {negated sensor x, sensor y}. Only row 14, the newest, is read, and it is cloned
     * when stored so later sensor writes don't change recorded values.
     */
    private float[][] ringBuffer = new float[15][2];
    private SmoothingFilter helper;
    /**
     * One entry is added with each entry in locations, so both lists keep the same length.
     */
    private ArrayList<float[]> accelerations; // Liste in die die Beschleunigungswerte aus dem Beschleunigungssensor gespeichert werden
    /**
     * Holds System.currentTimeMillis() of the last (re)start, or -1 when the 60 s timeout is
     * disabled.
     */
    private long startTime; // Startzeit um Timeout zu implementieren
    private ArrayList<Location> locations; // Liste der letzte Orte
    /**
     * Non-null only between startMeasurement and reset or saveResults, which cancel it if it is
     * still running.
     */
    private LocationLookupTask locationTask;
    // Letzte bekannte GPS-Position
    Location lastLocation;
    /**
     * Written from the lookup task's background thread. It stays null if there is no GPS fix, no
     * geocoder result or an IOException, and saveResults then uses "-".
     */
    Address address;

    /**
     * A startTime of -1 means the 60 s timeout is off. No measurement exists until a
     * START_REQUESTED state is seen in onUpdate.
     */
    public LocationTracker() {
        // Smooths every merged packet before the display, the test and the graph points see it.
        helper = new SmoothingFilter();

        appState = TestDriveState.getInstance();
        display = TestDriveState.getInstance();

        // Interface, damit die Dienste des Beschleunigungssensors genutzt werden können
        SensorRegistry.register(this);

        // Starte Auswahl entsprechend des Protokolls
        final ConnectionController connection = AppBase.getCallbacks();
        // The protocol number decides which state array is registered below.
        final int protocol = connection.getActiveProtocol().getProtocol();

        // connectDevice runs in both branches before the states are registered. Only the state
        // array differs by protocol.
        if ((protocol == 1) || (protocol == 2) || (protocol == 3) || (protocol == 4) || (protocol == 8)) {
            connection.connectDevice();
            connection.onPermissionResult(this, null, motorOnStates);
        } else {
            connection.connectDevice();
            connection.onPermissionResult(this, null, motorOffStates);
        }
        connection.addListener(this);
        this.startTime = -1;

        // Warte auf Benutzer
        appState.setMeasureState(MeasureState.NOT_CONNECTED);
    }

    /**
     * Returns to the idle state after a cancel or a lost connection. The next START_REQUESTED
     * rebuilds every field it clears.
     */
    private void reset() {
        if (locationTask != null && locationTask.getStatus() != AsyncTask.Status.FINISHED) {
            locationTask.cancel(true);
        }

        this.startTime = -1; // Stoppe Timeout
        // -1 until startMeasurement sets it to 0.
        this.counter = -1; // Benutzt um samples zu zählen
        // The lists are created only in startMeasurement together with test, so a non-null test
        // means they exist as well.
        if (test != null) {
            test.release();
            accelerations.clear();
            locations.clear();
        }
        this.samples = null; // Liste für Messwerte
        this.test = null; // Aktuelle Messung, die benutzt werden soll
        this.accelerations = null; // Liste der Beschleunigungen
        this.locations = null; // Liste gemeinsam genutzter letzter Werte
        this.address = null;
        this.locationTask = null;

        appState.getDisplayControl().initButtons();
    }

    /**
     * Runs once in the CALCULATING state, after the measurement has collected its samples,
     * accelerations and locations.
     */
    private void saveResults() { // Kompilieren und bereite MeasurementResult für die Speicherung vor
        this.startTime = -1; // Stopp Timeout
        if (locationTask != null && locationTask.getStatus() != AsyncTask.Status.FINISHED) {
            locationTask.cancel(true);
        }
        locationTask = null;
        // To reach CALCULATING, START_ENABLED adds one entry, MEASURING_STARTED adds two and
        // MEASURING_END adds one, so loc has at least four entries and loc[1] exists, though any
        // entry may be null.
        final Location[] loc = new Location[locations.size()];
        int i = 0;
        for (final Location l : locations) {
            loc[i] = l;
            i++;
        }

        // accX is taken from row index 1, which is sensor y, and accY from index 0, which is the
        // negated sensor x. For example, x=2.0, y=0.5 is stored as {-2.0, 0.5}, giving accX 0.5
        // and accY -2.0.
        final float[] accX = new float[accelerations.size()];
        final float[] accY = new float[accelerations.size()];
        // Erhalte X und Y Messwerte
        for (int f = 0; f < accelerations.size(); f++) {
            accX[f] = accelerations.get(f)[1];
            accY[f] = accelerations.get(f)[0];
        }
        // Calculated the real altitude difference
        final float altitudeRealDiff;
        final float startEndDistance;

        // When the first, second or last recorded position is null, both values get -1003 instead.
        if (loc[0] != null && loc[1] != null && loc[loc.length - 1] != null) {
            // Start altitude minus end altitude, so a descent is positive: 120 m at the start and
            // 100 m at the end gives 20. distanceTo returns metres.
            altitudeRealDiff = (float) (loc[0].getAltitude() - (loc[loc.length - 1].getAltitude()));
            startEndDistance = loc[0].distanceTo(loc[loc.length - 1]);
        } else {
            altitudeRealDiff = -1003;
            startEndDistance = -1003;
        }
        final String locality;
        if (address != null) {
            locality = address.getLocality();
        } else {
            locality = "-";
        }
        // If actual address is not provided from the
        // address lookup thread
        final String areaname;
        // The address may exist without a locality, so null is also replaced by "-".
        if (locality == null) {
            areaname = "-";
        } else {
            areaname = locality;
        }

        // Bereite Stuktur für Ausgang vor
        final MeasurementResult result = new MeasurementResult(samples, accX, accY, altitudeRealDiff, startEndDistance, appState.getStartSpeed(), appState.getTargetSpeed(), appState.getMode(), System.currentTimeMillis(), areaname, appState.getStartTime(), AppBase.getCallbacks().getActiveProtocol().getName(), AppBase.getCallbacks().getActiveProtocol().getDisplayName(), -1000);
        // Speichere Ergebnis in der Display Liste
        display.addResult(result, TestDriveState.lastError);
        // Any exception from the inserts is logged and shown to the user. The result has already been
        // passed to display.saveResult.
        try {
            // The samples are inserted before the measurement row, and a failure in either insert
            // falls into the catch below.
            DynamicDriveDb.insertSamples(result.toSampleValues());
            DynamicDriveDb.insertMeasurement(result.toContentValues());
            // Benachrichtige Benutzer das Messung gespeichert wurde
            DialogUtils.showMessage(appState.getContext(), appState.getContext().getString(StringIds.SAVE_DONE));
        } catch (Exception e) {
            Log.e("LocationTracker", "Saving measurement failed", e);
            // String.valueOf falls back to the exception's toString when it has no localized
            // message.
            DialogUtils.showMessage(appState.getContext(), String.valueOf(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e));
        }
    }

    /**
     * Called only from the START_REQUESTED state, and it must run before any other state uses
     * test, samples, accelerations or locations.
     */
    private void startMeasurement() { // Messung starten
        samples = new MeasurementSeries(); // Erzeuge neue Liste

        // Starte entsprechenden Testtype
        switch (appState.getTestType()) {
            case BESCHLEUNIGUNG:
                test = new AccelerationMode(new ParabolicTimeSolver(), new ForwardTimeSolver(), new ApproachCondition(), samples);
                break;
            case ELASTIZITAET:
                test = new ReturnMode(new SecondBackwardSolver(), new ForwardTimeSolver(), new DriveZoneChecker(), samples);
                break;
            case QUARTERMILE:
                // the right dial holds the distance in metres; RunRules ends the run there
                appState.setTargetDistance(appState.getEndSpeed());
                test = new ProgressMode(new ParabolicTimeSolver(), new SlopeTimeSolver(), new RunRules(), samples);
                break;
            case VERZOEGERUNG:
                test = new SpeedTargetMode(new BackwardTimeSolver(), new ParabolicTimeSolver(), new WindowCondition(), samples);
                break;
            case CHALLENGE:
                test = new StopMode(new ParabolicTimeSolver(), new ForwardTimeSolver(), new NearTargetCondition(), samples);
                break;
            // Any other test type uses the same setup as BESCHLEUNIGUNG.
            default:
                test = new AccelerationMode(new ParabolicTimeSolver(), new ForwardTimeSolver(), new ApproachCondition(), samples);
                break;
        }
        // Erzeuge neue Liste der Beschleunigungen
        accelerations = new ArrayList<float[]>();
        // Erzeuge neue Liste des vorigen Ort
        locations = new ArrayList<Location>();

        // AsyncTask.execute returns the task itself, so the cast keeps a handle for later
        // cancellation. The task gets the context from which it obtains the LocationManager.
        locationTask = (LocationLookupTask) new LocationLookupTask().execute(appState.getContext());

        // Starte counter
        counter = 0; // Counter für maximale Messdauer
        // The timeout already runs while waiting for the start conditions. MEASURING_STARTED
        // restarts it when the real measurement begins.
        startTime = System.currentTimeMillis(); // Starte Timer
        test.showStopped(); // Setze Anzeige zurück
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onStatusChanged(final ConnectionStatus status) {
        // Only the listed statuses have an effect; every other status returns without changes.
        int protocol;
        switch (status) {
            // Re-registers with motorOnStates for protocols 1, 2, 3, 4 and 8 and returns without
            // resetting the measurement.
            case verbunden_motor_an:
                // Check protocol
                protocol = AppBase.getCallbacks().getActiveProtocol().getProtocol();

                if ((protocol == 1) || (protocol == 2) || (protocol == 3) || (protocol == 4) || (protocol == 8)) {
                    AppBase.getCallbacks().connectDevice();
                    AppBase.getCallbacks().onPermissionResult(this, null, motorOnStates);
                }
                return;
            // Both statuses fall through to the same handling. The gauge goes to 14 for
            // VERZOEGERUNG and to -1 otherwise, matching the NOT_CONNECTED branch in onUpdate.
            case keine_verbindung:
            case nur_bluetooth:
                appState.setMeasureState(MeasureState.NOT_CONNECTED);
                appState.getGauge().setActive(false);
                appState.getDisplayControl().hideHint();
                appState.getDisplayControl().showReady();
                appState.getDisplayControl().hideProgressFrames();
                appState.getDisplayControl().hideStatus();
                if (appState.getTestType() != TestType.VERZOEGERUNG) {
                    appState.getGauge().setValue(-1);
                } else {
                    appState.getGauge().setValue(14);
                }
                break;
            default:
                return;
        }
        // Reached only after a lost connection. It re-enables the start button, drops the
        // collected graph points, stops the timer and discards any running measurement.
        appState.getDisplayControl().setStartEnabled(true);
        TestDriveState.allPoints.clear();
        appState.getDisplayControl().cancelTimer();
        appState.getDisplayControl().hideHint();
        reset();
    }

    @Override
    public void onProtocolSelected(final CarObject protocol) {
    }

    /**
     * Detaches this tracker from the connection and the sensor registry, then drops its references
     * to shared state.
     */
    public void release() {
        AppBase.getCallbacks().connectDevice();
        AppBase.getCallbacks().removeListener(this);
        SensorRegistry.unregister(this);
        appState = null;
        display = null;
        sensorHub = null;
        ringBuffer = null;
    }

    @Override
    public void onUpdate(final BtPacket packet) {

        // An rpm-only packet updates only lastRpm, and a packet with neither rpm nor speed is
        // ignored. For example, (rpm 2500, speed -1000) stores 2500, and a following (rpm -1000,
        // speed 42) becomes a packet with rpm 2500 and speed 42.
        if ((packet.getRpm() != -1000) && (packet.getSpeedKmh() == -1000)) {
            lastRpm = packet.getRpm();

            return;
        } else if ((packet.getRpm() == -1000) && (packet.getSpeedKmh() == -1000)) {
            return;
        }

        final BtPacket pkt = ResultFactory.create(packet.getTimestamp(), lastRpm, packet.getSpeedKmh(), -1000, -1000, -1000, -1000);

        BtPacket smoothed = helper.smooth(pkt);
        display.addPacket(smoothed);

        // Prüfe das die Messzeit innerhalb von 60sec liegt
        if ((startTime != -1) && ((System.currentTimeMillis() - startTime) > 60 * 1000)) { // Wenn größer versuche zu beenden
            DialogUtils.showMessage(appState.getContext(), appState.getContext().getString(StringIds.TIMEOUT));
            appState.setMeasureState(MeasureState.CANCEL);

        }

        // Puffere alle messwerte falls messen gestartet wurde
        if (test != null) {
            // Hinzufügen des neuen Sample in den Puffer von dem die Messung entsteht
            test.shiftSamples(smoothed);
            // Sammele messwerte für den Graph Screen
            TestDriveState.allPoints.add(smoothed);
        }

        // Entscheide was zu tun ist, abhängig vom aktuellen Zustand
        switch (appState.getMeasureState()) {
            // test was still null when the shift above ran, so the new test is fed the current
            // packet directly after creation.
            case START_REQUESTED:
                startMeasurement();
                test.shiftSamples(smoothed);
                test.showStopped();

                appState.getGauge().setBlocked(false);
                appState.getDisplayControl().setStartEnabled(false);

                appState.setMeasureState(MeasureState.START_PENDING);
                appState.getDisplayControl().showStatus();
                appState.getDisplayControl().setTopText("--");
                break;
            // The first packet after connecting resets the gauge and moves to UPDATING, where
            // packets are only displayed.
            case NOT_CONNECTED:
                if (appState.getTestType() != TestType.VERZOEGERUNG) {
                    appState.getGauge().setValue(-1);
                    appState.setMeasureState(MeasureState.UPDATING);
                } else {
                    appState.getGauge().setValue(14);
                    appState.setMeasureState(MeasureState.UPDATING);
                }
                break;
            // Waits until the test's condition reports approaching, and until then shows the
            // blocked message.
            case START_PENDING:
                if (test.isStartPossible()) {
                    appState.setMeasureState(MeasureState.START_ENABLED);
                } else {
                    appState.getDisplayControl().hideHint();
                    test.showStartBlocked();
                }
                break;
            // When the start condition is rising, any earlier samples are discarded and this
            // packet becomes the first recorded sample, with its acceleration and location.
            case START_ENABLED:
                if (test.isStartReady()) {
                    samples.clear();
                    appState.getGauge().setActive(true);
                    test.addSample(smoothed);
                    accelerations.add(ringBuffer[14].clone());
                    locations.add(lastLocation);
                    appState.getDisplayControl().showReady();
                    appState.setMeasureState(MeasureState.MEASURING_STARTED);
                } else {
                    appState.getDisplayControl().hideHint();
                    test.showWaiting();
                }
                break;
            // This sample gets two acceleration and location entries. The timeout restarts here,
            // so the 60 s limit counts from the start of the actual measurement.
            case MEASURING_STARTED:
                if (test.isStartAllowed()) {
                    appState.getDisplayControl().showStatus();
                    test.showSpeed();
                    appState.setTriggerPoint(smoothed);
                    test.addSample(smoothed);
                    // Hinzufügen der letzten beschleunigungsmessung für diese messung
                    accelerations.add(ringBuffer[14].clone());
                    locations.add(lastLocation);
                    accelerations.add(ringBuffer[14].clone());
                    locations.add(lastLocation);
                    this.startTime = System.currentTimeMillis(); // Starte timeout
                    appState.setMeasureState(MeasureState.MEASURING);
                } else {
                    DialogUtils.showMessage(appState.getContext(), appState.getContext().getString(StringIds.NOT_READY));
                    test.onIdle();
                }
                break;
            case MEASURING:
                // Falls Messwerte mehr als maximal vordefiniert, ablehnen
                if (++counter > 3000) {
                    DialogUtils.showMessage(appState.getContext(), appState.getContext().getString(StringIds.SAMPLE_LIMIT));
                    appState.setMeasureState(MeasureState.CANCEL); // Obere Grenze erreicht
                    return;
                }

                // Still in range records the sample; past the target ends the run normally;
                // anything else aborts with a message.
                if (test.isMeasurementRunning()) {
                    test.addSample(smoothed);
                    test.showSpeed();
                    accelerations.add(ringBuffer[14].clone());
                    locations.add(lastLocation);
                    test.showProgress();
                } else if (test.isMeasurementComplete()) {
                    appState.setMeasureState(MeasureState.MEASURING_END);
                } else {
                    DialogUtils.showMessage(appState.getContext(), appState.getContext().getString(StringIds.MEASURE_ABORTED));
                    appState.setMeasureState(MeasureState.CANCEL);
                }
                break;
            // No new measured sample is added here, only the interpolated end sample. Saving
            // follows on the next packet in CALCULATING.
            case MEASURING_END:
                test.showPending();
                test.addInterpolatedSample(); // Füge letzen Messpunkt hinzu
                // Hinzufügen der letzten beschleunigungsmessung für diese messung
                accelerations.add(ringBuffer[14].clone());
                locations.add(lastLocation);
                appState.setMeasureState(MeasureState.CALCULATING);
                break;
            case CALCULATING:
                test.showResult(samples);
                saveResults();
                appState.setMeasureState(MeasureState.FINISHED);
                appState.getDisplayControl().showResultButtons();
                break;
            // test.showStopped must run before reset, because reset sets test to null.
            case CANCEL:
                appState.getGauge().setActive(false);
                appState.getDisplayControl().hideHint();
                appState.getDisplayControl().showReady();
                appState.getDisplayControl().hideProgressFrames();
                appState.getDisplayControl().hideStatus();

                test.showStopped();
                appState.getDisplayControl().setStartEnabled(true);
                reset();
                TestDriveState.allPoints.clear();
                appState.getDisplayControl().cancelTimer();
                appState.getDisplayControl().hideHint();
                appState.setMeasureState(MeasureState.UPDATING);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSnapshot(final BtPacket result) {
    }

    /**
     * Shifts the rows by one and writes the newest pair into row 14, with x negated.
     */
    public void addAcceleration(final double x, final double y) {
        // Puffere Messwerte
        ringBuffer[0] = ringBuffer[1];
        ringBuffer[1] = ringBuffer[2];
        ringBuffer[2] = ringBuffer[3];
        ringBuffer[3] = ringBuffer[4];
        ringBuffer[4] = ringBuffer[5];
        ringBuffer[5] = ringBuffer[6];
        ringBuffer[6] = ringBuffer[7];
        ringBuffer[7] = ringBuffer[8];
        ringBuffer[8] = ringBuffer[9];
        ringBuffer[9] = ringBuffer[10];
        ringBuffer[10] = ringBuffer[11];
        ringBuffer[11] = ringBuffer[12];
        ringBuffer[12] = ringBuffer[13];
        ringBuffer[13] = ringBuffer[14];
        ringBuffer[14][0] = (float) (-1.0 * x);
        ringBuffer[14][1] = (float) y;
    }

    @Override
    public void onSensorValue(final double x, final double y) {
        // Sensor values go straight into the buffer, independent of the measurement state.
        addAcceleration(x, y);
    }

    /**
     * Started once per measurement. It fills lastLocation from the last known GPS fix and, if one
     * exists, address with at most one geocoder result.
     */
    private class LocationLookupTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Context... contexts) { // Hole aktuelle Position

            final LocationManager locationManager = (LocationManager) contexts[0].getSystemService(Context.LOCATION_SERVICE);

            // Returns null without a GPS fix. Locations then receive null entries, and saveResults
            // uses -1003 for the altitude and distance values.
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastLocation != null) {
                // Erzeuge neuen Geocoder
                final Geocoder coder = new Geocoder(contexts[0]);
                final List<Address> results;

                try { // Übersetze Position in Adresse
                    // The 1 limits the lookup to a single address. An IOException is swallowed and
                    // leaves address unchanged.
                    results = coder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                    if ((results != null) && (results.size() > 0)) {
                        final Address address = results.get(0);
                        LocationTracker.this.address = address;
                    }
                } catch (IOException e) {
                }
            }
            return true;
        }

    }
}
