/*
 * Stand-in for the car behind the OBD dongle: speed, rpm and state follow a CarProfile; every
 * other value is derived from them with a simple physical model (driving resistance gives power
 * and load, load gives manifold pressure, throttle, air mass, lambda; temperatures warm up and
 * cool down over time). Host side only.
 */
package standin.dongle;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Values are read at a time in seconds since the car started (the pairing). Temperatures are
 * integrated on a fixed 100 ms grid, so the values at a time do not depend on when or how often
 * they are read.
 */
public final class SimulatedCar {

    public final CarProfile profile;
    public final String vin;
    /** app.car.model.Protocols id, 1..10 */
    public final int protocol;
    public final boolean diesel;
    public final double displacementCcm;
    public final double ratedPowerKw;
    public final double ratedRpm;
    final double massKg;
    final double ambientC;
    /** The OBD PIDs (mode 01) the engine ECU answers. */
    public final TreeSet<Integer> pids = new TreeSet<>();

    private static final double STEP = 0.1;
    private double simTime = 0;
    private double coolant;
    private double oil;
    private double cat;

    public SimulatedCar(CarProfile profile) {
        this.profile = profile;
        vin = profile.get("vin", "WDD2040081A123456");
        if (vin.length() != 17) throw new IllegalArgumentException("a VIN has 17 characters: " + vin);
        protocol = (int) profile.getNumber("protocol", 1);
        if (protocol < 1 || protocol > 10) throw new IllegalArgumentException("protocol 1..10: " + protocol);
        diesel = profile.get("fuel", "petrol").toLowerCase(Locale.ROOT).startsWith("d");
        displacementCcm = profile.getNumber("displacement", diesel ? 1968 : 1796);
        ratedPowerKw = profile.getNumber("power", diesel ? 110 : 135);
        ratedRpm = profile.getNumber("ratedrpm", diesel ? 4000 : 5500);
        massKg = profile.getNumber("mass", 1450);
        ambientC = profile.getNumber("ambient", 18);
        coolant = profile.getNumber("coolant", ambientC);
        oil = coolant;
        cat = coolant;
        String list = profile.get("pids", diesel
                ? "04 05 0B 0C 0D 0F 10 1C 1F 21 23 2F 33 3C 42 43 45 49 5C 70"
                : "04 05 0B 0C 0D 0E 0F 10 11 14 1C 1F 21 24 2F 33 3C 42 43 45 4C 5C");
        for (String s : list.split("[\\s,]+")) {
            if (!s.isEmpty()) pids.add(Integer.parseInt(s, 16));
        }
    }

    /** What the car shows at one moment. */
    public static final class Values {
        public String state;
        public boolean engineOn;
        public double speedKmh, rpm;
        /** engine power in kW (0 in overrun), torque in Nm */
        public double powerKw, torqueNm;
        /** calculated load 0..1, absolute load 0..1, throttle 0..100 % */
        public double load, absoluteLoad, throttlePct, pedalPct;
        public double mapKpa, baroKpa, boostBar;
        public double mafGs;
        public double lambda, o2Volt;
        public double coolantC, intakeC, oilC, catC;
        public double ignitionDeg;
        public double voltage;
        public double fuelRailBar;
        public boolean overrun;
    }

    public synchronized Values at(double t) {
        while (simTime + STEP <= t) {
            simTime += STEP;
            integrate(simTime);
        }
        return instant(t);
    }

    private void integrate(double t) {
        Values v = instant(t);
        double k = STEP;
        if (v.engineOn) {
            double heat = 0.25 + 1.8 * v.load;           // °C/s towards the thermostat
            coolant += k * heat * Math.max(0, 1 - (coolant - ambientC) / (92 - ambientC));
            if (coolant > 90) coolant += k * (90 - coolant) * 0.5;
            oil += k * (coolant + 8 + 10 * v.load - oil) / 90.0;
            cat += k * (320 + 420 * v.load - cat) / 40.0;
        } else {
            coolant += k * (ambientC - coolant) / 1800.0;
            oil += k * (ambientC - oil) / 2400.0;
            cat += k * (ambientC - cat) / 300.0;
        }
    }

    private Values instant(double t) {
        Values v = new Values();
        v.state = profile.state(t);
        boolean answering = !v.state.equals("gone");
        double[] sr = profile.speedAndRpm(t);
        v.engineOn = (v.state.equals("on") || v.state.equals("err") || v.state.equals("mute") || v.state.equals("away"))
                && sr[1] > 0;
        v.speedKmh = v.engineOn ? Math.max(0, sr[0]) : 0;
        v.rpm = v.engineOn ? Math.max(0, sr[1]) : 0;
        v.baroKpa = 101;

        // driving resistance and the power the engine gives for it
        double ms = v.speedKmh / 3.6;
        double[] before = profile.speedAndRpm(Math.max(0, t - 0.5));
        double[] after = profile.speedAndRpm(t + 0.5);
        double accel = (after[0] - before[0]) / 3.6 / (Math.min(t, 0.5) + 0.5);
        double force = massKg * accel + 0.5 * 1.2 * 0.65 * ms * ms + 0.012 * massKg * 9.81;
        double wheelKw = force * ms / 1000.0;
        double fullKw = fullLoadPower(v.rpm);
        v.overrun = v.engineOn && wheelKw < -0.5 && v.rpm > 1100;
        if (!v.engineOn) {
            v.powerKw = 0;
            v.load = 0;
        } else if (v.overrun) {
            v.powerKw = 0;
            v.load = 0;
        } else {
            v.powerKw = Math.min(fullKw, Math.max(0, wheelKw / 0.9) + 1.5 + v.rpm / 2000.0);
            v.load = fullKw > 0 ? Math.min(1, Math.max(0.12, v.powerKw / fullKw)) : 0;
        }
        v.torqueNm = v.rpm > 0 ? v.powerKw * 60000.0 / (2 * Math.PI * v.rpm) : 0;
        v.absoluteLoad = v.load * 0.95;

        if (diesel) {
            v.mapKpa = v.engineOn ? v.baroKpa + 5 + v.load * 130 * Math.min(1, v.rpm / 1800.0) : v.baroKpa;
            v.throttlePct = v.engineOn ? 100 : 0;
            v.pedalPct = v.engineOn ? v.load * 100 * (v.overrun ? 0 : 1) : 0;
        } else {
            v.mapKpa = v.engineOn ? (v.overrun ? 22 : 28 + v.load * (v.baroKpa - 28)) : v.baroKpa;
            v.throttlePct = v.engineOn ? (v.overrun ? 11 : 11 + 85 * Math.pow(v.load, 1.4)) : 11;
            v.pedalPct = v.engineOn && !v.overrun ? Math.min(100, v.load * 100) : 0;
        }
        v.boostBar = Math.max(0, (v.mapKpa - v.baroKpa) / 100.0);
        v.coolantC = coolant;
        v.oilC = oil;
        v.catC = cat;
        v.intakeC = ambientC + (v.engineOn ? 6 + 8 * v.load : 0) + Math.max(0, coolant - ambientC) * 0.1;

        // air mass through the engine: density at MAP and intake temperature, 85 % filling
        double density = v.mapKpa * 1000 / (287.05 * (v.intakeC + 273.15));
        double volumePerS = displacementCcm / 1e6 * v.rpm / 120.0 * 0.85;
        v.mafGs = v.engineOn ? density * volumePerS * 1000 : 0;

        if (!v.engineOn) {
            v.lambda = answering ? 1.99 : 0;
            v.o2Volt = 0.1;
        } else if (diesel) {
            v.lambda = v.overrun ? 1.99 : Math.max(1.15, 4.0 - 2.8 * v.load);
            v.o2Volt = 0.1;
        } else if (v.overrun) {
            v.lambda = 1.99;
            v.o2Volt = 0.05;
        } else if (v.load > 0.9) {
            v.lambda = 0.88;
            v.o2Volt = 0.85;
        } else if (coolant < 40) {
            v.lambda = 0.95;
            v.o2Volt = 0.7;
        } else {
            v.lambda = 1.0;
            v.o2Volt = 0.45 + 0.35 * Math.sin(2 * Math.PI * t);
        }
        v.ignitionDeg = v.engineOn ? Math.max(-10, Math.min(45, 8 + v.rpm / 250.0 - 18 * v.load)) : 0;
        v.voltage = v.engineOn ? 14.1 - 0.2 * v.load : 12.4;
        v.fuelRailBar = !v.engineOn ? 0 : diesel ? 300 + 1200 * v.load : 50 + 100 * v.load;
        return v;
    }

    /** Full-load power curve, rated power at ratedRpm. */
    double fullLoadPower(double rpm) {
        double x = rpm / ratedRpm;
        if (x <= 0) return 0;
        return ratedPowerKw * Math.max(0, x * (1.5 - 0.5 * x * x));
    }
}
