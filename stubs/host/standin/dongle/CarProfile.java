/*
 * Input of the stand-in dongle's simulated car: what the car is (VIN, protocol, fuel, engine)
 * and how its speed, rpm and state follow time. Host side only.
 */
package standin.dongle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A profile is text: "key=value" lines describe the car, every other line is one point
 * "time(s) speed(km/h) rpm state". Speed and rpm are interpolated linearly between points; a
 * state holds from its point to the next. States:
 * <ul>
 * <li>on: engine running;</li>
 * <li>off: ignition on, engine off (the ECU answers, rpm and speed 0);</li>
 * <li>gone: the car does not answer (ignition off, dongle unplugged from the car);</li>
 * <li>err: the engine runs but the car answers value requests with errors;</li>
 * <li>mute: the dongle's firmware hangs (no answers); it resets itself when this ends;</li>
 * <li>away: the dongle is out of the phone's Bluetooth range (connects fail, a link drops).</li>
 * </ul>
 * Keys (all optional): vin, protocol (1..10 as app.car.model.Protocols: 1 CAN 11-bit 500k),
 * fuel (petrol|diesel), displacement (ccm), power (kW), ratedrpm, mass (kg), ambient (°C),
 * coolant (°C at the start), firmware (dongle version, e.g. 3.10), pids (hex list of the PIDs
 * the car supports, default by fuel). '#' starts a comment up to the line's end; ';' also ends a line.
 */
public final class CarProfile {

    public static final String PROPERTY = "standin.dongle.profile";

    /** Used when no profile is given: the engine starts after 1 s, a short town drive follows. */
    public static final String DEFAULT =
            "vin=WDD2040081A123456\n"
                    + "protocol=1\nfuel=petrol\ndisplacement=1796\npower=135\nratedrpm=5500\n"
                    + "0 0 0 off\n"
                    + "1 0 900 on\n"
                    + "4 0 820 on\n"
                    + "8 25 2600 on\n"
                    + "12 45 2100 on\n"
                    + "20 50 1900 on\n"
                    + "26 80 3000 on\n"
                    + "40 100 2700 on\n"
                    + "60 100 2700 on\n"
                    + "70 40 1500 on\n"
                    + "76 0 820 on\n"
                    + "100 0 820 on\n";

    public final Map<String, String> keys = new LinkedHashMap<>();
    final List<double[]> points = new ArrayList<>();
    final List<String> states = new ArrayList<>();

    public static CarProfile parse(String text) {
        CarProfile p = new CarProfile();
        for (String raw : text.replaceAll("#[^\n]*", "").replace(';', '\n').split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            int eq = line.indexOf('=');
            if (eq > 0) {
                p.keys.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
                continue;
            }
            String[] f = line.split("\\s+");
            if (f.length < 3) throw new IllegalArgumentException("profile line needs time speed rpm [state]: " + raw);
            double t = Double.parseDouble(f[0]);
            if (!p.points.isEmpty() && t < p.points.get(p.points.size() - 1)[0])
                throw new IllegalArgumentException("profile times must not go back: " + raw);
            p.points.add(new double[]{t, Double.parseDouble(f[1]), Double.parseDouble(f[2])});
            String state = f.length > 3 ? f[3].toLowerCase(Locale.ROOT) : "on";
            if (!state.matches("on|off|gone|err|mute|away"))
                throw new IllegalArgumentException("unknown state '" + state + "' in: " + raw);
            p.states.add(state);
        }
        if (p.points.isEmpty()) throw new IllegalArgumentException("profile has no time points");
        return p;
    }

    public static CarProfile load(Path file) throws IOException {
        return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** The profile of the system property standin.dongle.profile (see from). */
    public static CarProfile fromSystemProperty() {
        return from(System.getProperty(PROPERTY));
    }

    /**
     * A file name, or the profile itself (it holds a newline or ';'); the default profile when
     * it is unset.
     */
    public static CarProfile from(String v) {
        if (v == null || v.trim().isEmpty()) return parse(DEFAULT);
        if (v.contains("\n") || v.contains(";")) return parse(v);
        try {
            return load(Paths.get(v));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read profile " + v, e);
        }
    }

    public String get(String key, String def) {
        String v = keys.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    public double getNumber(String key, double def) {
        String v = keys.get(key);
        return v == null || v.isEmpty() ? def : Double.parseDouble(v);
    }

    private int segment(double t) {
        int i = 0;
        while (i + 1 < points.size() && points.get(i + 1)[0] <= t) i++;
        return i;
    }

    /** {speed km/h, rpm} at t seconds. */
    double[] speedAndRpm(double t) {
        int i = segment(t);
        double[] a = points.get(i);
        if (t <= a[0] || i + 1 >= points.size()) return new double[]{a[1], a[2]};
        double[] b = points.get(i + 1);
        double k = (t - a[0]) / (b[0] - a[0]);
        return new double[]{a[1] + k * (b[1] - a[1]), a[2] + k * (b[2] - a[2])};
    }

    String state(double t) {
        if (t < points.get(0)[0]) return states.get(0);
        return states.get(segment(t));
    }

    /** Time of the last point, in seconds. */
    public double duration() {
        return points.get(points.size() - 1)[0];
    }
}
