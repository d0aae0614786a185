/*
 * Stand-in for the project's own OBD-II Bluetooth dongle (classic RFCOMM, or Bluetooth LE at a
 * 3000/2000 address): it speaks the dongle's protocol as app.dongle.DongleMessageParser and
 * app.command.CarLinkController read it, with every value taken from a SimulatedCar that follows
 * a CarProfile. Host side only: compiled with the tests and the start command, never into the app.
 */
package standin.dongle;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.bluetooth.GattPeripheral;
import standin.bluetooth.Link;
import standin.bluetooth.RfcommPeer;
import standin.bluetooth.StandinBluetooth;

/**
 * The dongle, as the app sees it (phone → dongle commands end with CR; dongle → phone frames end
 * with '>', a '<' sends the next two bytes raw):
 * <ul>
 * <li>"z>": first one on a link → "B14" + firmware version, then the car is searched and
 * identified: "C" + protocol, "B15" + VIN, "B70" + ECU + group + mask per PID group, "B71" +
 * gearbox, "B31"/"B32" engine on/off. Later ones are keep-alives, answered "B11".</li>
 * <li>"a17" + one byte per PID (PID + 13): "B17" (cycle start), then the PIDs are polled in turn
 * (CAN 25 ms a request) and each answer goes out as its value frame with the time since B17:
 * B40 rpm, B41 speed, B42 MAF, B43 O2, B44 throttle, B45 load, B46 absolute load, B47 coolant,
 * B48 ignition, B49 intake, B4A catalyst, B4B baro, B4C voltage, B4D lambda, B4E/B4F fuel rail,
 * B52 MAP, B62 pedal (diesel), B67 oil, B6A MAF (0x66), B6B boost. Once engine tables came, rpm
 * goes out as B51 with the engine power.</li>
 * <li>"a16": stop; "a99": identify again; "PPR", "PPK", "PCL", "PLS": engine tables, kept.</li>
 * <li>Car gone → "B99"; car answers with errors → "E01" frames; firmware hang ("mute") ends with
 * ACK 0x06; out of range ("away") → the link drops and connects fail.</li>
 * </ul>
 */
public final class StandinDongle implements RfcommPeer {

    /** A classic dongle address (not 3000/2000: those are the BLE dongles). */
    public static final String DEFAULT_MAC = "0006660A1B2C";
    public static final String NAME = "DriveDeck OBD";
    public static final String FIRMWARE = "3.10";

    public final SimulatedCar car;
    public final String address;
    private final long startUptime;
    private final String firmware;
    private Handler handler;

    private Link link;
    private boolean ready, identified, searching, streaming, muted, engineReported, lastEngineOn;
    private long searchDue;
    private final List<Object[]> outbox = new ArrayList<>();   // {Long due, Runnable}
    private final ByteArrayOutputStream inBuf = new ByteArrayOutputStream();
    private final List<Integer> order = new ArrayList<>();
    private int pollIndex;
    private long cycleStart, nextPoll;
    private boolean inRange = true;

    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Integer, Sample> lastSample = new HashMap<>();
    private final EngineTables tables = new EngineTables();
    private int links;

    /** The value the dongle sent for a PID last, with the car time (s) it was read at. */
    public static final class Sample {
        public final double carTime;
        public final double value;

        Sample(double carTime, double value) {
            this.carTime = carTime;
            this.value = value;
        }
    }

    /** The engine tables the app sent (DongleLogEncoder), as received. */
    public static final class EngineTables {
        public int[] ppr;
        public int[] ppk;
        public final Map<Integer, int[]> pcl = new LinkedHashMap<>();
        public int pls = -1;
        /** malformed table frames (wrong length), each as text */
        public final List<String> errors = new ArrayList<>();

        /** PPR, PPK and PLS came whole; for a diesel (PLS 4) also all 11 PCL rows. */
        public boolean isComplete() {
            if (ppr == null || ppk == null || pls < 0 || !errors.isEmpty()) return false;
            return pls != 4 || pcl.size() == 11;
        }
    }

    private StandinDongle(String mac, CarProfile profile) {
        this.car = new SimulatedCar(profile);
        this.address = StandinBluetooth.colonAddress(mac);
        this.firmware = profile.get("firmware", FIRMWARE);
        this.startUptime = SystemClock.uptimeMillis();
    }

    /**
     * Pairs a stand-in dongle at mac with the phone; its car starts now (profile time 0). A dongle
     * whose address starts with 3000 or 2000 is one on Bluetooth LE: it is not paired but
     * advertises its address (without colons) as its name, with the serial service of its kind.
     */
    public static StandinDongle pair(String mac, CarProfile profile) {
        StandinDongle d = new StandinDongle(mac, profile);
        d.handler = new Handler(Looper.getMainLooper());
        String raw = d.address.replace(":", "");
        UUID[] ble = raw.startsWith("3000") ? BLE_3000 : raw.startsWith("2000") ? BLE_2000 : null;
        if (ble == null)
            StandinBluetooth.pair(mac, NAME, d);
        else
            GattPeripheral.advertise(mac, raw, d, ble[0], ble[1], ble[1]);
        d.schedule();
        return d;
    }

    /** The serial service of the BLE dongles and its one characteristic (notified and written). */
    private static final UUID[] BLE_3000 = {UUID.fromString("65333333-a115-11e2-9e9a-0800200ca100"),
            UUID.fromString("65333333-a115-11e2-9e9a-0800200ca102")};
    private static final UUID[] BLE_2000 = {UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701"),
            UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703")};

    /** Pairs one with the profile of the system property standin.dongle.profile (or the default). */
    public static StandinDongle pair(String mac) {
        return pair(mac, CarProfile.fromSystemProperty());
    }

    /** Pairs one at DEFAULT_MAC with the profile of the system property (or the default). */
    public static StandinDongle pair() {
        return pair(DEFAULT_MAC);
    }

    /**
     * The start command's pairing (standin.Standins): the phone has paired a dongle at the
     * property standin.dongle.mac (default DEFAULT_MAC) whose car follows standin.dongle.profile.
     */
    public static StandinDongle startFrom(java.util.Properties p) {
        String mac = p.getProperty("standin.dongle.mac", DEFAULT_MAC);
        return pair(mac, CarProfile.from(p.getProperty(CarProfile.PROPERTY)));
    }

    /** The dongle paired at mac, or null. */
    public static StandinDongle at(String mac) {
        RfcommPeer p = StandinBluetooth.peerAt(mac);
        return p instanceof StandinDongle ? (StandinDongle) p : null;
    }

    /** See StandinBluetooth.advance: moves the clock, the app and the dongle on together. */
    public static void advance(long ms) {
        StandinBluetooth.advance(ms);
    }

    public static void settle() {
        StandinBluetooth.settle();
    }

    /** Seconds since the car started. */
    public double carTime() {
        return (SystemClock.uptimeMillis() - startUptime) / 1000.0;
    }

    public SimulatedCar.Values valuesNow() {
        return car.at(carTime());
    }

    /** Every command the app sent, in order, without its CR ("z>", "a17…", "PPR…"). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Every frame the dongle sent, without '>' and escapes. */
    public List<String> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public synchronized Sample lastSample(int pid) {
        return lastSample.get(pid);
    }

    public synchronized EngineTables engineTables() {
        return tables;
    }

    /** The PIDs of the running order, in polling order. */
    public synchronized List<Integer> orderedPids() {
        return streaming ? new ArrayList<>(order) : new ArrayList<Integer>();
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    public synchronized boolean isLinked() {
        return link != null && link.isOpen();
    }

    /** How many links the phone has opened to this dongle. */
    public synchronized int linkCount() {
        return links;
    }

    private final List<DongleBootloader> flashes = new ArrayList<>();

    private int failFlashPage = -1;

    /** The flash memory will refuse page n (from 1) of the next flash: that page is answered 'E'. */
    public synchronized void failFlashPage(int n) {
        failFlashPage = n;
    }

    /** The bootloader sessions the phone opened (DongleBootloader), oldest first. */
    public synchronized List<DongleBootloader> flashes() {
        return new ArrayList<>(flashes);
    }

    /** Out of range (or powered off): connects fail, an open link drops. */
    public synchronized void setInRange(boolean inRange) {
        this.inRange = inRange;
        schedule();
    }

    // ---- RfcommPeer ----

    @Override
    public synchronized boolean acceptsConnection() {
        return inRange && !"away".equals(car.at(carTime()).state);
    }

    @Override
    public synchronized void onOpen(Link l) {
        if (link != null && link != l) link.hangUp();
        link = l;
        links++;
        ready = false;
        identified = false;
        searching = false;
        streaming = false;
        engineReported = false;
        outbox.clear();
        inBuf.reset();
        schedule();
    }

    @Override
    public synchronized void onReceive(Link l, byte[] data) {
        if (l != link) return;
        if (!flashes.isEmpty() && flashes.get(flashes.size() - 1).link == l) {
            flashes.get(flashes.size() - 1).receive(data);
            return;
        }
        for (byte b : data) {
            if (b == '\r') {
                byte[] cmd = inBuf.toByteArray();
                inBuf.reset();
                command(cmd);
            } else {
                inBuf.write(b);
            }
        }
        schedule();
    }

    @Override
    public synchronized void onClose(Link l) {
        if (l != link) return;
        link = null;
        streaming = false;
        outbox.clear();
        schedule();
    }

    // ---- commands from the app ----

    private void command(byte[] cmd) {
        String text = new String(cmd, StandardCharsets.ISO_8859_1);
        received.add(text);
        if (muted) return;
        long now = SystemClock.uptimeMillis();
        if (text.equals("z>")) {
            if (!ready) {
                ready = true;
                later(now + 40, () -> frame("B14" + firmware));
                startSearch(now + (identifiedBefore ? 300 : 1500));
            } else {
                later(now + 15, () -> frame("B11"));
            }
        } else if (text.equals("a99")) {
            streaming = false;
            identified = false;
            outbox.clear();
            startSearch(now + 800);
        } else if (text.equals("a16")) {
            streaming = false;
        } else if (text.startsWith("a17")) {
            startStream(cmd, now);
        } else if (text.startsWith("PP") || text.startsWith("PCL") || text.startsWith("PLS")) {
            table(cmd);
        } else if (text.equals(DongleBootloader.ENTER)) {
            flashes.add(new DongleBootloader(link, failFlashPage));
        } else {
            later(now + 15, () -> frame("?" + text));
        }
    }

    private boolean identifiedBefore;

    private void startSearch(long due) {
        searching = true;
        searchDue = due;
    }

    private void startStream(byte[] cmd, long now) {
        order.clear();
        for (int i = 3; i < cmd.length; i++) {
            int pid = (cmd[i] & 0xff) - 13;
            if (car.pids.contains(pid) && !order.contains(pid)) order.add(pid);
        }
        streaming = false;
        if (!identified) return;
        later(now + 20, () -> {
            cycleStart = SystemClock.uptimeMillis();
            frame("B17");
            streaming = !order.isEmpty();
            pollIndex = 0;
            nextPoll = cycleStart + pollMs();
        });
    }

    private void table(byte[] cmd) {
        String head = new String(cmd, 0, Math.min(3, cmd.length), StandardCharsets.ISO_8859_1);
        int n = cmd.length - 3;
        int[] v = new int[Math.max(0, n)];
        for (int i = 0; i < v.length; i++) v[i] = cmd[i + 3] & 0xff;
        switch (head) {
            case "PPR":
                if (n == 15) tables.ppr = v;
                else tables.errors.add("PPR with " + n + " bytes");
                break;
            case "PPK":
                if (n == 30) tables.ppk = v;
                else tables.errors.add("PPK with " + n + " bytes");
                break;
            case "PCL":
                if (n == 9) tables.pcl.put(v[0] - 128, java.util.Arrays.copyOfRange(v, 1, 9));
                else tables.errors.add("PCL with " + n + " bytes");
                break;
            case "PLS":
                if (n == 1 && (v[0] == 1 || v[0] == 2 || v[0] == 4)) tables.pls = v[0];
                else tables.errors.add("PLS with " + n + " bytes");
                break;
            default:
                tables.errors.add(head);
        }
    }

    // ---- the dongle's own clock: one task on the main looper at the next thing due ----

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (StandinDongle.this) {
                step(SystemClock.uptimeMillis());
                ticked = true;
                schedule();
                ticked = false;
            }
        }
    };

    private boolean ticked;

    private void schedule() {
        if (handler == null) return;
        handler.removeCallbacks(tick);
        long now = SystemClock.uptimeMillis();
        long due = now + 100;   // the car's state is watched every 100 ms while a link is open
        if (link == null) return;
        for (Object[] o : outbox) due = Math.min(due, (Long) o[0]);
        if (searching) due = Math.min(due, Math.max(searchDue, now));
        if (streaming) due = Math.min(due, Math.max(nextPoll, now));
        if (ticked) due = Math.max(due, now + 1);   // what is due now was done in this tick
        handler.postAtTime(tick, due);
    }

    private void step(long now) {
        if (link == null || !link.isOpen()) return;
        SimulatedCar.Values v = car.at((now - startUptime) / 1000.0);
        if (!inRange || v.state.equals("away")) {
            link.hangUp();
            return;
        }
        if (v.state.equals("mute")) {
            // hung: nothing is answered or polled until it resets itself
            muted = true;
            streaming = false;
            searching = false;
            outbox.clear();
            return;
        }
        if (muted) {
            // the dongle's watchdog reset it: it acknowledges and waits for a99
            muted = false;
            streaming = false;
            identified = false;
            searching = false;
            outbox.clear();
            ready = true;
            raw(new byte[]{6});
            return;
        }
        boolean answering = !v.state.equals("gone");
        if (!answering && (identified || identifying())) {
            boolean wasIdentified = identified;
            identified = false;
            streaming = false;
            dropIdentification();
            if (wasIdentified) frame("B99");
            startSearch(now + 1000);
        }
        if (!answering && searching && now >= searchDue) searchDue = now + 1000;
        if (answering && searching && now >= searchDue) {
            searching = false;
            identify(now);
        }
        // due frames
        while (true) {
            Object[] first = null;
            for (Object[] o : outbox) {
                if ((Long) o[0] <= now && (first == null || (Long) o[0] < (Long) first[0])) first = o;
            }
            if (first == null) break;
            outbox.remove(first);
            ((Runnable) first[1]).run();
            if (link == null || !link.isOpen()) return;
        }
        if (identified && engineReported && v.engineOn != lastEngineOn) {
            lastEngineOn = v.engineOn;
            frame(v.engineOn ? "B31" : "B32");
        }
        while (streaming && now >= nextPoll) {
            poll(nextPoll);
            nextPoll += pollMs();
        }
    }

    /** Frames of an identification still to go out are tagged with IDENT. */
    private static final Object IDENT = new Object();

    private boolean identifying() {
        for (Object[] o : outbox) if (o.length > 2) return true;
        return false;
    }

    private void dropIdentification() {
        outbox.removeIf(o -> o.length > 2);
    }

    private void identify(long now) {
        final int p = car.protocol;
        ident(now, () -> frame("C" + (p == 10 ? "A" : String.valueOf(p))));
        ident(now + 80, () -> frame("B15" + car.vin));
        long t = now + 120;
        String ecu = p <= 2 ? "7E8" : "010";
        for (int group = 0; group < 0x80; group += 0x20) {
            int mask = 0;
            for (int pid = group + 1; pid <= group + 0x20; pid++) {
                if (car.pids.contains(pid) || (pid == group + 0x20 && hasAbove(group + 0x20))) {
                    mask |= 1 << (0x20 - (pid - group));
                }
            }
            if (mask == 0) break;
            final String head = "B70" + ecu + String.format("%02X", group);
            final int m = mask;
            ident(t, () -> frame(head, m >>> 24, (m >>> 16) & 0xff, (m >>> 8) & 0xff, m & 0xff));
            t += 40;
        }
        ident(t, () -> {
            frame("B710");
            identified = true;
            identifiedBefore = true;
        });
        ident(t + 40, () -> {
            SimulatedCar.Values v = car.at(carTime());
            engineReported = true;
            lastEngineOn = v.engineOn;
            frame(v.engineOn ? "B31" : "B32");
        });
    }

    private boolean hasAbove(int pid) {
        return car.pids.ceiling(pid + 1) != null;
    }

    private long pollMs() {
        int p = car.protocol;
        return p <= 4 ? 25 : (p == 9 || p == 10) ? 50 : 60;
    }

    /** One request to the car, at time 'at', and the frame with its answer. */
    private void poll(long at) {
        int pid = order.get(pollIndex % order.size());
        pollIndex++;
        double ct = (at - startUptime) / 1000.0;
        SimulatedCar.Values v = car.at(ct);
        if (v.state.equals("err")) {
            frame("E01");
            return;
        }
        long off = at - cycleStart;
        double value;
        String head;
        int a, b = 0;
        switch (pid) {
            case 0x0C:
                value = Math.round(v.rpm * 4) / 4.0;
                if (tables.ppr != null && tables.ppk != null) {
                    double kw = Math.round(v.powerKw);
                    sample(0x0C, ct, value);
                    sample(0x100, ct, kw);
                    int r = u16(v.rpm * 4);
                    frameTimed("B51", new int[]{u16(kw) >> 8, u16(kw) & 0xff, r >> 8, r & 0xff}, off);
                    return;
                }
                head = "B40";
                a = u16(v.rpm * 4) >> 8;
                b = u16(v.rpm * 4) & 0xff;
                break;
            case 0x0D:
                value = u8(v.speedKmh);
                head = "B41";
                a = (int) value;
                break;
            case 0x10:
                a = u16(v.mafGs * 100) >> 8;
                b = u16(v.mafGs * 100) & 0xff;
                value = (a * 256 + b) / 100.0;
                head = "B42";
                break;
            case 0x66:
                a = u16(v.mafGs * 32) >> 8;
                b = u16(v.mafGs * 32) & 0xff;
                value = (a * 256 + b) / 32.0;
                head = "B6A";
                break;
            case 0x14: case 0x15: case 0x16: case 0x17: case 0x18: case 0x19: case 0x1A: case 0x1B:
                a = u8(v.o2Volt * 200);
                b = 128;
                value = a / 200.0;
                head = "B43";
                break;
            case 0x11: case 0x4C: case 0x6C:
                a = u8(v.throttlePct * 255 / 100);
                value = a * 100.0 / 255;
                head = "B44";
                break;
            case 0x04:
                a = u8(v.load * 255);
                value = a * 100.0 / 255;
                head = "B45";
                break;
            case 0x43:
                a = u16(v.absoluteLoad * 255) >> 8;
                b = u16(v.absoluteLoad * 255) & 0xff;
                value = (a * 256 + b) / 255.0;
                head = "B46";
                break;
            case 0x05: case 0x67:
                a = u8(v.coolantC + 40);
                value = a - 40;
                head = "B47";
                break;
            case 0x0E:
                a = u8((v.ignitionDeg + 64) * 2);
                value = a / 2.0 - 64;
                head = "B48";
                break;
            case 0x0F: case 0x68:
                a = u8(v.intakeC + 40);
                value = a - 40;
                head = "B49";
                break;
            case 0x3C: case 0x3D: case 0x3E: case 0x3F:
                a = u16((v.catC + 40) * 10) >> 8;
                b = u16((v.catC + 40) * 10) & 0xff;
                value = (a * 256 + b) / 10 - 40;
                head = "B4A";
                break;
            case 0x33:
                a = u8(v.baroKpa);
                value = a * 10;
                head = "B4B";
                break;
            case 0x42:
                a = u16(v.voltage * 1000) >> 8;
                b = u16(v.voltage * 1000) & 0xff;
                value = (a * 256 + b) / 1000.0;
                head = "B4C";
                break;
            case 0x24: case 0x25: case 0x26: case 0x27: case 0x28: case 0x29: case 0x2A: case 0x2B:
            case 0x34: case 0x35: case 0x36: case 0x37: case 0x38: case 0x39: case 0x3A: case 0x3B:
                a = u16(v.lambda * 32768) >> 8;
                b = u16(v.lambda * 32768) & 0xff;
                value = (a * 256 + b) / 32768.0;
                head = "B4D";
                break;
            case 0x23: case 0x59: case 0x6D:
                a = u16(v.fuelRailBar * 10) >> 8;
                b = u16(v.fuelRailBar * 10) & 0xff;
                value = (a * 256 + b) / 10;
                head = "B4E";
                break;
            case 0x22:
                a = u16(v.fuelRailBar * 100 / 0.079) >> 8;
                b = u16(v.fuelRailBar * 100 / 0.079) & 0xff;
                value = (int) ((a * 256 + b) * 0.079 / 100);
                head = "B4F";
                break;
            case 0x0B:
                a = u8(v.mapKpa);
                value = a;
                head = "B52";
                break;
            case 0x49:
                a = u8(v.pedalPct * 255 / 100);
                value = Math.min(Math.max(0, (a * 100d / 255d - 5d) / 0.75d), 100);
                head = "B62";
                break;
            case 0x5C:
                a = u8(v.oilC + 40);
                value = a - 40;
                head = "B67";
                break;
            case 0x70:
                a = u16(v.boostBar * 3200) >> 8;
                b = u16(v.boostBar * 3200) & 0xff;
                value = (a * 256 + b) / 32.0 / 100.0;
                head = "B6B";
                break;
            default:
                return;   // supported by the car, but the dongle has no frame for it
        }
        sample(pid, ct, value);
        frameTimed(head, new int[]{a, b}, off);
    }

    private void sample(int pid, double ct, double value) {
        lastSample.put(pid, new Sample(ct, value));
    }

    private static int u8(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int u16(double v) {
        return (int) Math.max(0, Math.min(65535, Math.round(v)));
    }

    // ---- frames ----

    private void later(long due, Runnable r) {
        outbox.add(new Object[]{due, r});
    }

    private void ident(long due, Runnable r) {
        outbox.add(new Object[]{due, r, IDENT});
    }

    private void frameTimed(String head, int[] value, long offsetMs) {
        int[] all = new int[value.length + 4];
        System.arraycopy(value, 0, all, 0, value.length);
        long o = Math.max(0, offsetMs);
        all[value.length] = (int) (o >>> 24) & 0xff;
        all[value.length + 1] = (int) (o >>> 16) & 0xff;
        all[value.length + 2] = (int) (o >>> 8) & 0xff;
        all[value.length + 3] = (int) o & 0xff;
        frame(head, all);
    }

    /** Sends head (text) and raw bytes in pairs, a pair holding '<' or '>' behind a '<'. */
    private void frame(String head, int... raw) {
        if (link == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder log = new StringBuilder(head);
        byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
        out.write(h, 0, h.length);
        for (int i = 0; i < raw.length; i += 2) {
            int x = raw[i] & 0xff;
            int y = i + 1 < raw.length ? raw[i + 1] & 0xff : -1;
            if (y < 0) {
                out.write(x);
            } else {
                if (x == '<' || x == '>' || y == '<' || y == '>') out.write('<');
                out.write(x);
                out.write(y);
            }
            log.append(' ').append(x);
            if (y >= 0) log.append(' ').append(y);
        }
        out.write('>');
        sent.add(log.toString());
        link.send(out.toByteArray());
    }

    private void raw(byte[] frame) {
        if (link == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frame, 0, frame.length);
        out.write('>');
        sent.add("0x" + Integer.toHexString(frame[0]));
        link.send(out.toByteArray());
    }
}
