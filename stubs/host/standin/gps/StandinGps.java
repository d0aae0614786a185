/*
 * Stands in for the GPS receiver and the accelerometer of a phone held in a car that drives along
 * a route (a file of points, driven round as a loop) at the speed of the stand-in dongle's
 * simulated car. At Robolectric's clock it hands the app a fix a second through the
 * LocationManager shadow (provider gps, accuracy 5 m, bearing and speed of the way driven) and
 * five accelerometer readings a second through the SensorManager shadow (x: minus the
 * acceleration along the way, y: the sideways acceleration of the curve, z: gravity; m/s²).
 * turn(true) stands the phone upright in landscape, as a person does for the G-sensor
 * calibration (x: gravity, z: the acceleration along the way); turn(false) lays it flat again.
 */
package standin.gps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.dongle.StandinDongle;

public final class StandinGps {

    public static final String PROPERTY = "standin.gps.route";

    private static StandinGps running;

    private final double[] lat, lng, alt;
    /** distance from the first point to point i along the loop, in metres; the last closes it */
    private final double[] at;
    private final DoubleSupplier speedKmh;
    private final LocationManager manager;
    private final SensorManager sensors;
    private final Sensor accelerometer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private double driven, speed, bearing;
    private boolean upright;
    private long lastTick;
    private int ticks;

    private StandinGps(List<double[]> points, DoubleSupplier speedKmh) {
        int n = points.size();
        lat = new double[n];
        lng = new double[n];
        alt = new double[n];
        at = new double[n + 1];
        for (int i = 0; i < n; i++) {
            lat[i] = points.get(i)[0];
            lng[i] = points.get(i)[1];
            alt[i] = points.get(i).length > 2 ? points.get(i)[2] : 0;
            if (i > 0) at[i] = at[i - 1] + metres(i - 1, i);
        }
        at[n] = at[n - 1] + metres(n - 1, 0);
        this.speedKmh = speedKmh;
        manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor present = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (present == null) {
            present = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensors).addSensor(present);
        }
        accelerometer = present;
    }

    /** The car of the paired dongle drives the route from its first point, starting now. */
    public static StandinGps follow(StandinDongle dongle, Path route) {
        return start(route, () -> dongle.valuesNow().speedKmh);
    }

    public static StandinGps start(Path route, DoubleSupplier speedKmh) {
        stop();
        running = new StandinGps(read(route), speedKmh);
        running.lastTick = SystemClock.uptimeMillis();
        running.handler.postDelayed(running.tick, TICK_MS);
        return running;
    }

    /** The start command's GPS: -Dstandin.gps.route=<file>, the car of the dongle at its address. */
    public static void startFrom(java.util.Properties p, StandinDongle dongle) {
        String route = p.getProperty(PROPERTY);
        if (route != null && dongle != null) follow(dongle, Paths.get(route));
    }

    public static void stop() {
        if (running != null) running.handler.removeCallbacksAndMessages(null);
        running = null;
    }

    /** The person turns the phone: upright in landscape, or flat. */
    public static void turn(boolean upright) {
        if (running == null) throw new IllegalStateException("the accelerometer stand-in runs only with " + PROPERTY);
        running.upright = upright;
    }

    /** Metres driven since the start. */
    public double driven() {
        return driven;
    }

    private static final long TICK_MS = 200;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            double dt = (now - lastTick) / 1000.0;
            double v = speedKmh.getAsDouble() / 3.6;
            driven += v * dt;
            lastTick = now;
            Location here = fix(driven, v);
            // the car turns into the way's new direction no faster than 6 m/s² sideways allow
            double turn = ((here.getBearing() - bearing + 540) % 360 - 180) * Math.PI / 180;
            double most = v > 0.5 ? 6 / v * dt : 0;
            if (ticks == 0) most = Math.abs(turn);
            turn = Math.max(-most, Math.min(most, turn));
            double along = ticks == 0 ? 0 : (v - speed) / dt;
            double sideways = ticks == 0 ? 0 : v * turn / dt;
            speed = v;
            bearing = (bearing + turn * 180 / Math.PI + 360) % 360;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(upright ? new float[]{9.81f, (float) sideways, (float) along}
                            : new float[]{(float) -along, (float) sideways, 9.81f}).build());
            if (++ticks % 5 == 0) shadowOf(manager).simulateLocation(here);
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** The fix at distance d along the loop, moving at v m/s. */
    Location fix(double d, double v) {
        double s = d % at[at.length - 1];
        int i = 0;
        while (at[i + 1] < s) i++;
        int j = (i + 1) % lat.length;
        double f = at[i + 1] > at[i] ? (s - at[i]) / (at[i + 1] - at[i]) : 0;
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat[i] + (lat[j] - lat[i]) * f);
        loc.setLongitude(lng[i] + (lng[j] - lng[i]) * f);
        loc.setAltitude(alt[i] + (alt[j] - alt[i]) * f);
        float[] r = new float[2];
        Location.distanceBetween(lat[i], lng[i], lat[j], lng[j], r);
        loc.setBearing((r[1] + 360) % 360);
        loc.setSpeed((float) v);
        loc.setAccuracy(5);
        loc.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return loc;
    }

    private double metres(int i, int j) {
        float[] r = new float[1];
        Location.distanceBetween(lat[i], lng[i], lat[j], lng[j], r);
        return r[0];
    }

    static List<double[]> read(Path route) {
        try {
            List<double[]> points = new ArrayList<>();
            for (String line : Files.readAllLines(route, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+");
                double[] p = new double[f.length];
                for (int k = 0; k < f.length; k++) p[k] = Double.parseDouble(f[k]);
                points.add(p);
            }
            return points;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read route " + route, e);
        }
    }
}
