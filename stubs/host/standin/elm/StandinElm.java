/*
 * Stand-in for an ELM327 OBD-II adapter on classic Bluetooth (RFCOMM), paired with the phone, or
 * on Bluetooth LE (advertise): it answers AT commands and OBD requests as the ELM327 does (echo,
 * headers, spaces, linefeeds, protocols 1..9, CAN single and multi frames, K-line and J1850
 * messages with their checksums, NO DATA, CAN ERROR, BUS INIT, ?, STOPPED, the '>' prompt), with
 * every value read from the same kind of simulated car as the stand-in dongle
 * (standin.dongle.SimulatedCar). Host side only: compiled with the tests and the start command,
 * never into the app.
 */
package standin.elm;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import standin.bluetooth.GattPeripheral;
import standin.bluetooth.Link;
import standin.bluetooth.RfcommPeer;
import standin.bluetooth.StandinBluetooth;
import standin.dongle.CarProfile;
import standin.dongle.SimulatedCar;

/**
 * The adapter. Commands end with CR; the answer is the echo (while echo is on), the answer lines,
 * each ended by CR (CR LF with linefeeds on), an empty line and the prompt '>'. A character that
 * arrives while a request is still running stops it ("STOPPED"). Protocols are the ELM327's
 * numbers: 1 J1850 PWM, 2 J1850 VPW, 3 ISO 9141-2, 4 ISO 14230 slow init, 5 ISO 14230 fast init,
 * 6 CAN 11 bit 500k, 7 CAN 29 bit 500k, 8 CAN 11 bit 250k, 9 CAN 29 bit 250k, 0 automatic.
 * ATTP n and ATSP n both set protocol n; the adapter does not search on by itself when the car
 * does not answer on it (the app tries the protocols one by one). Mode 01 (values and the support
 * masks 00/20/40/60) and mode 09 (00, 02 VIN) are answered; other requests give NO DATA. The car
 * states of the profile: gone gives NO DATA, err a negative answer (7F), mute no answer at all,
 * away drops the link.
 */
public final class StandinElm implements RfcommPeer {

    /**
     * Acts as an ELM327 on a simulated car: onReceive gathers bytes into CR-ended commands,
     * command splits AT settings from hex OBD requests, obd builds the car's data bytes with
     * response and pidBytes and prints them as CAN frames or K-line and J1850 messages, and answer
     * posts the lines and the prompt on the main looper after a delay, so a character arriving
     * first prints STOPPED. All state is guarded by the object's lock, and rangeWatch checks every
     * 100 ms whether the link must drop.
     */
    public static final String DEFAULT_ADDRESS = "00:1D:A5:68:98:8A";
    public static final String NAME = "OBDII";
    public static final String VERSION = "ELM327 v1.5";

    public final SimulatedCar car;
    public final String address;
    /** The car's protocol as the ELM327 numbers it. */
    public final int carProtocol;
    private final long startUptime;
    private Handler handler;
    private Link link;
    private boolean inRange = true;

    private boolean echo, headers, spaces, linefeeds;
    private int protocol;
    private boolean busInitDone;
    private String lastCommand = "";

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private Runnable running;
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private StandinElm(String mac, CarProfile profile) {
        car = new SimulatedCar(profile);
        address = StandinBluetooth.colonAddress(mac);
        carProtocol = elmNumber(car.protocol);
        startUptime = SystemClock.uptimeMillis();
        defaults();
    }

    /** Pairs an adapter at mac with the phone; its car starts now (profile time 0). */
    public static StandinElm pair(String mac, CarProfile profile) {
        StandinElm e = new StandinElm(mac, profile);
        e.handler = new Handler(Looper.getMainLooper());
        StandinBluetooth.pair(mac, NAME, e);
        return e;
    }

    public static StandinElm pair(CarProfile profile) {
        return pair(DEFAULT_ADDRESS, profile);
    }

    /** An adapter on Bluetooth LE is not paired: the phone finds it by scanning for its name. */
    public static final String BLE_ADDRESS = "8C:DE:52:1A:2B:3C";
    public static final String BLE_NAME = "OBDBLE";

    /**
     * An adapter at mac on Bluetooth LE, advertising BLE_NAME, its serial service FFF0 notifying
     * on FFF1 and written on FFF2; its car starts now (profile time 0).
     */
    public static StandinElm advertise(String mac, CarProfile profile) {
        StandinElm e = new StandinElm(mac, profile);
        e.handler = new Handler(Looper.getMainLooper());
        GattPeripheral.advertise(mac, BLE_NAME, e, uuid16("fff0"), uuid16("fff1"), uuid16("fff2"));
        return e;
    }

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The start command's pairing (standin.Standins): an adapter at standin.elm.mac (default
     * DEFAULT_ADDRESS) whose car follows standin.elm.profile (a file or the profile itself), else
     * the dongle's profile (standin.dongle.profile) or the default one.
     */
    public static StandinElm startFrom(java.util.Properties p) {
        String v = p.getProperty("standin.elm.profile", "").trim();
        CarProfile profile = CarProfile.from(v.isEmpty() ? p.getProperty(CarProfile.PROPERTY) : v);
        return pair(p.getProperty("standin.elm.mac", DEFAULT_ADDRESS), profile);
    }

    /** The adapter paired at mac, or null. */
    public static StandinElm at(String mac) {
        RfcommPeer p = StandinBluetooth.peerAt(mac);
        return p instanceof StandinElm ? (StandinElm) p : null;
    }

    /** ELM327 protocol number of an app.car.model.Protocols id. */
    public static int elmNumber(int protocolsId) {
        switch (protocolsId) {
            case 9: return 1;
            case 10: return 2;
            case 7: return 3;
            case 5: return 4;
            case 6: return 5;
            case 1: return 6;
            case 3: return 7;
            case 2: return 8;
            case 4: return 9;
            default: throw new IllegalArgumentException("no ELM327 protocol for " + protocolsId);
        }
    }

    /** Every command line the app sent, without its CR, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The protocol set now (0 automatic). */
    public synchronized int protocol() {
        return protocol;
    }

    public synchronized boolean isLinked() {
        return link != null && link.isOpen();
    }

    public double carTime() {
        return (SystemClock.uptimeMillis() - startUptime) / 1000.0;
    }

    public synchronized void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && link != null) link.hangUp();
    }

    private void defaults() {
        echo = true;
        headers = false;
        spaces = true;
        linefeeds = false;
        protocol = 0;
        busInitDone = false;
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
        line.reset();
        cancelRunning();
        watchRange();
    }

    @Override
    public synchronized void onReceive(Link l, byte[] data) {
        if (l != link) return;
        for (byte b : data) {
            if (running != null) {
                // any character stops the running request; it is not kept
                cancelRunning();
                send("STOPPED" + eol() + eol() + ">");
                continue;
            }
            if (b == '\r') {
                String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
                line.reset();
                command(text);
            } else if (b != '\n' && b != 0) {
                line.write(b);
            }
        }
    }

    @Override
    public synchronized void onClose(Link l) {
        if (l != link) return;
        link = null;
        cancelRunning();
    }

    /** The link drops when the car's profile says the adapter is out of range. */
    private final Runnable rangeWatch = new Runnable() {
        @Override
        public void run() {
            synchronized (StandinElm.this) {
                if (link == null) return;
                if (!acceptsConnection()) {
                    link.hangUp();
                    return;
                }
                watchRange();
            }
        }
    };

    private void watchRange() {
        handler.removeCallbacks(rangeWatch);
        handler.postDelayed(rangeWatch, 100);
    }

    // ---- commands ----

    private void command(String raw) {
        received.add(raw);
        if (echo) send(raw + eol());
        String cmd = raw.replace(" ", "").toUpperCase(Locale.ROOT);
        if (cmd.isEmpty()) cmd = lastCommand;
        lastCommand = cmd;
        if (cmd.startsWith("AT")) {
            atCommand(cmd.substring(2));
        } else if (cmd.matches("[0-9A-F]{2,}")) {
            obd(cmd);
        } else {
            answer(5, "?");
        }
    }

    private void atCommand(String c) {
        if (c.equals("Z") || c.equals("WS")) {
            defaults();
            // the reset prints its greeting after two empty lines
            answer(c.equals("Z") ? 500 : 100, "", "", VERSION);
        } else if (c.equals("I")) {
            answer(5, VERSION);
        } else if (c.equals("@1")) {
            answer(5, "OBDII to RS232 Interpreter");
        } else if (c.matches("E[01]")) {
            echo = c.endsWith("1");
            answer(5, "OK");
        } else if (c.matches("H[01]")) {
            headers = c.endsWith("1");
            answer(5, "OK");
        } else if (c.matches("S[01]")) {
            spaces = c.endsWith("1");
            answer(5, "OK");
        } else if (c.matches("L[01]")) {
            linefeeds = c.endsWith("1");
            answer(5, "OK");
        } else if (c.matches("M[01]|AT[012]|ST[0-9A-F]{2}|CAF[01]|D|AL|NL|V[01]")) {
            answer(5, "OK");
        } else if (c.matches("(SP|TP)A?[0-9A-C]")) {
            int n = Character.digit(c.charAt(c.length() - 1), 16);
            // Protocols A, B and C (on the ELM327 SAE J1939 and the two user CAN protocols) become
            // 0 here, and the A in ATSP A6 is dropped, so ATSP A6 sets plain 6; the ELM327 instead
            // keeps automatic mode with 6 tried first.
            protocol = n > 9 ? 0 : n;
            busInitDone = false;
            answer(5, "OK");
        } else if (c.equals("PC")) {
            busInitDone = false;
            answer(5, "OK");
        } else if (c.equals("DPN")) {
            // After a search the protocol is stored as the car's plain number, so this gives for
            // example 6 and ATDP the bare name, where the ELM327 still reports automatic mode as
            // A6 and "AUTO, " before the name.
            answer(5, protocol == 0 ? "A0" : String.valueOf(protocol));
        } else if (c.equals("DP")) {
            answer(5, protocol == 0 ? "AUTO" : protocolName(protocol));
        } else if (c.equals("RV")) {
            answer(5, String.format(Locale.ROOT, "%.1fV", car.at(carTime()).voltage));
        } else {
            answer(5, "?");
        }
    }

    private void obd(String cmd) {
        SimulatedCar.Values v = car.at(carTime());
        if (v.state.equals("mute")) {
            // the adapter hangs: no answer, no prompt
            return;
        }
        // an odd digit at the end is the number of answers to wait for
        int expected = 0;
        if (cmd.length() % 2 == 1) {
            expected = Character.digit(cmd.charAt(cmd.length() - 1), 16);
            cmd = cmd.substring(0, cmd.length() - 1);
        }
        List<String> lines = new ArrayList<>();
        int p = protocol;
        if (p == 0) {
            lines.add("SEARCHING...");
            if (v.state.equals("gone")) {
                lines.add("UNABLE TO CONNECT");
                answer(3000, lines.toArray(new String[0]));
                return;
            }
            // Automatic mode takes the car's protocol at once, with no other protocol tried and no
            // time spent per protocol, unlike the ELM327, which works through the protocols in
            // turn until one answers.
            p = protocol = carProtocol;
        }
        if (p != carProtocol) {
            answer(noAnswerMs(p), mismatch(p));
            return;
        }
        if (v.state.equals("gone")) {
            answer(noAnswerMs(p), "NO DATA");
            return;
        }
        long delay = isCan(p) ? 30 : 120;
        if (!isCan(p) && p >= 3 && !busInitDone) {
            busInitDone = true;
            if (p != 5) {
                lines.add("BUS INIT: ...OK");
                delay += 2500;
            } else {
                delay += 300;
            }
        }
        int[] data = v.state.equals("err") ? new int[]{0x7F, hex(cmd, 0), 0x12} : response(cmd, v, p);
        if (data == null) {
            lines.add("NO DATA");
            answer(noAnswerMs(p), lines.toArray(new String[0]));
            return;
        }
        List<String> messages = isCan(p) ? canFrames(data, p) : kLineMessages(data, p);
        lines.addAll(messages);
        // without the count, or when fewer answers come than asked for, the adapter waits its timeout
        if (expected == 0 || expected > messages.size()) delay += 60;
        answer(delay + 8L * messages.size(), lines.toArray(new String[0]));
    }

    private static boolean isCan(int p) {
        return p >= 6;
    }

    private static long noAnswerMs(int p) {
        return isCan(p) ? 200 : 350;
    }

    /** What the adapter reports when the car does not answer on protocol p. */
    private String mismatch(int p) {
        if (isCan(p)) {
            boolean carOnCan = isCan(carProtocol);
            boolean sameRate = carOnCan && (p <= 7) == (carProtocol <= 7);
            return sameRate ? "NO DATA" : "CAN ERROR";
        }
        if (p >= 3) return "BUS INIT: ...ERROR";
        return "NO DATA";
    }

    private static String protocolName(int p) {
        switch (p) {
            case 1: return "SAE J1850 PWM";
            case 2: return "SAE J1850 VPW";
            case 3: return "ISO 9141-2";
            case 4: return "ISO 14230-4 (KWP 5BAUD)";
            case 5: return "ISO 14230-4 (KWP FAST)";
            case 6: return "ISO 15765-4 (CAN 11/500)";
            case 7: return "ISO 15765-4 (CAN 29/500)";
            case 8: return "ISO 15765-4 (CAN 11/250)";
            default: return "ISO 15765-4 (CAN 29/250)";
        }
    }

    // ---- the car's answers ----

    private static int hex(String s, int byteIndex) {
        return Integer.parseInt(s.substring(2 * byteIndex, 2 * byteIndex + 2), 16);
    }

    /** The answer's data bytes (service id + 0x40 first), or null when the car does not answer. */
    private int[] response(String cmd, SimulatedCar.Values v, int p) {
        int mode = hex(cmd, 0);
        int count = cmd.length() / 2 - 1;
        if (mode == 0x01 && count >= 1) {
            List<Integer> out = new ArrayList<>();
            out.add(0x41);
            // K-line and J1850 ECUs take one PID a request, CAN ECUs up to six
            int max = isCan(p) ? Math.min(6, count) : 1;
            for (int i = 1; i <= max; i++) {
                int pid = hex(cmd, i);
                int[] b = pidBytes(pid, v);
                if (b == null) continue;
                out.add(pid);
                for (int x : b) out.add(x);
            }
            if (out.size() == 1) return null;
            int[] r = new int[out.size()];
            for (int i = 0; i < r.length; i++) r[i] = out.get(i);
            return r;
        }
        if (mode == 0x09 && count == 1) {
            int pid = hex(cmd, 1);
            if (pid == 0x00) return new int[]{0x49, 0x00, 0x40, 0x00, 0x00, 0x00};
            if (pid == 0x02) {
                int[] r = new int[3 + 17];
                r[0] = 0x49;
                r[1] = 0x02;
                r[2] = 0x01;
                for (int i = 0; i < 17; i++) r[3 + i] = car.vin.charAt(i);
                return r;
            }
        }
        return null;
    }

    /** Mode 01: the support masks and the values, as many bytes as SAE J1979 gives each PID. */
    private int[] pidBytes(int pid, SimulatedCar.Values v) {
        if (pid % 0x20 == 0) {
            int mask = 0;
            for (int q = pid + 1; q <= pid + 0x20; q++) {
                if (car.pids.contains(q) || (q == pid + 0x20 && car.pids.ceiling(q + 1) != null))
                    mask |= 1 << (0x20 - (q - pid));
            }
            if (mask == 0 && pid != 0) return null;
            return new int[]{mask >>> 24, (mask >>> 16) & 0xff, (mask >>> 8) & 0xff, mask & 0xff};
        }
        if (!car.pids.contains(pid)) return null;
        switch (pid) {
            case 0x04: return b1(v.load * 255);
            case 0x05: return b1(v.coolantC + 40);
            case 0x0B: return b1(v.mapKpa);
            case 0x0C: return b2(v.rpm * 4);
            case 0x0D: return b1(v.speedKmh);
            case 0x0E: return b1((v.ignitionDeg + 64) * 2);
            case 0x0F: return b1(v.intakeC + 40);
            case 0x10: return b2(v.mafGs * 100);
            case 0x11: case 0x45: case 0x4C: return b1(v.throttlePct * 255 / 100);
            case 0x14: case 0x15: case 0x16: case 0x17: case 0x18: case 0x19: case 0x1A: case 0x1B:
                return new int[]{u8(v.o2Volt * 200), 0xFF};
            case 0x1C: return new int[]{0x06};
            case 0x1F: return b2(v.engineOn ? carTime() : 0);
            case 0x21: case 0x31: return new int[]{0, 0};
            case 0x22: return b2(v.fuelRailBar * 100 / 0.079);
            case 0x23: case 0x59: return b2(v.fuelRailBar * 10);
            case 0x24: case 0x25: case 0x26: case 0x27: case 0x28: case 0x29: case 0x2A: case 0x2B:
                return join(b2(v.lambda * 32768), b2(v.o2Volt * 8192));
            case 0x2F: return b1(0.6 * 255);
            case 0x33: return b1(v.baroKpa);
            case 0x34: case 0x35: case 0x36: case 0x37: case 0x38: case 0x39: case 0x3A: case 0x3B:
                return join(b2(v.lambda * 32768), new int[]{0x80, 0x00});
            case 0x3C: case 0x3D: case 0x3E: case 0x3F: return b2((v.catC + 40) * 10);
            case 0x42: return b2(v.voltage * 1000);
            case 0x43: return b2(v.absoluteLoad * 255);
            case 0x44: return b2(v.lambda * 32768);
            case 0x46: return b1(v.intakeC + 40);
            case 0x49: case 0x4A: case 0x4B: return b1(v.pedalPct * 255 / 100);
            case 0x5C: return b1(v.oilC + 40);
            case 0x66: return join(new int[]{0x01}, b2(v.mafGs * 32), new int[]{0, 0});
            case 0x67: return new int[]{0x01, u8(v.coolantC + 40), 0};
            case 0x68: return new int[]{0x01, u8(v.intakeC + 40), 0, 0, 0, 0, 0};
            case 0x70: return join(new int[]{0x03}, b2(v.mapKpa * 32), b2(v.mapKpa * 32), new int[]{0, 0, 0, 0, 0});
            default: return new int[]{0};
        }
    }

    private static int u8(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int[] b1(double v) {
        return new int[]{u8(v)};
    }

    private static int[] b2(double v) {
        int x = (int) Math.max(0, Math.min(65535, Math.round(v)));
        return new int[]{x >> 8, x & 0xff};
    }

    private static int[] join(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        int i = 0;
        for (int[] p : parts) for (int x : p) r[i++] = x;
        return r;
    }

    // ---- how the adapter prints the car's messages ----

    private String bytes(int... b) {
        StringBuilder sb = new StringBuilder();
        for (int x : b) {
            if (sb.length() > 0 && spaces) sb.append(' ');
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    private String withHeader(String header, String rest) {
        if (!headers) return rest;
        return rest.isEmpty() ? header : header + (spaces ? " " : "") + rest;
    }

    /** ISO 15765-4: one single frame, or a first frame and consecutive frames. */
    private List<String> canFrames(int[] data, int p) {
        boolean ext = p == 7 || p == 9;
        String header = ext ? (spaces ? "18 DA F1 10" : "18DAF110") : "7E8";
        List<String> out = new ArrayList<>();
        if (data.length <= 7) {
            int[] pci = join(new int[]{data.length}, data);
            out.add(headers ? withHeader(header, bytes(pci)) : bytes(data));
            return out;
        }
        if (!headers) out.add(String.format("%03X", data.length));
        int[] first = join(new int[]{0x10 | (data.length >> 8), data.length & 0xff}, java.util.Arrays.copyOfRange(data, 0, 6));
        out.add(headers ? withHeader(header, bytes(first)) : "0:" + (spaces ? " " : "") + bytes(java.util.Arrays.copyOfRange(data, 0, 6)));
        int seq = 1;
        for (int i = 6; i < data.length; i += 7, seq++) {
            int[] part = new int[7];
            for (int k = 0; k < 7; k++) part[k] = i + k < data.length ? data[i + k] : 0;
            int[] frame = join(new int[]{0x20 | (seq & 0xf)}, part);
            out.add(headers ? withHeader(header, bytes(frame))
                    : Integer.toHexString(seq & 0xf).toUpperCase(Locale.ROOT) + ":" + (spaces ? " " : "") + bytes(part));
        }
        return out;
    }

    /**
     * K-line and J1850: three header bytes, at most seven data bytes and a check byte a message;
     * the VIN comes in five messages of four characters (the first after three zero bytes).
     */
    private List<String> kLineMessages(int[] data, int p) {
        List<int[]> parts = new ArrayList<>();
        if (data[0] == 0x49 && data[1] == 0x02) {
            int[] vin = new int[20];
            System.arraycopy(data, 3, vin, 3, 17);
            for (int m = 0; m < 5; m++) {
                parts.add(join(new int[]{0x49, 0x02, m + 1}, java.util.Arrays.copyOfRange(vin, 4 * m, 4 * m + 4)));
            }
        } else {
            parts.add(data);
        }
        List<String> out = new ArrayList<>();
        for (int[] d : parts) {
            int[] head;
            if (p == 1) head = new int[]{0x41, 0x6B, 0x10};
            else if (p == 4 || p == 5) head = new int[]{0x80 | d.length, 0xF1, 0x10};
            else head = new int[]{0x48, 0x6B, 0x10};
            int[] msg = join(head, d);
            int check = p <= 2 ? crc8(msg) : sum(msg);
            out.add(headers ? bytes(join(msg, new int[]{check})) : bytes(d));
        }
        return out;
    }

    private static int sum(int[] b) {
        int s = 0;
        for (int x : b) s += x;
        return s & 0xff;
    }

    /** SAE J1850 CRC: polynomial 0x1D, start 0xFF, result inverted. */
    private static int crc8(int[] b) {
        int crc = 0xFF;
        for (int x : b) {
            crc ^= x & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xff : (crc << 1) & 0xff;
        }
        return ~crc & 0xff;
    }

    // ---- sending ----

    private String eol() {
        return linefeeds ? "\r\n" : "\r";
    }

    /** The answer lines and the prompt, after ms on the adapter's clock. */
    private void answer(long ms, final String... lines) {
        cancelRunning();
        running = new Runnable() {
            @Override
            public void run() {
                synchronized (StandinElm.this) {
                    if (running != this) return;
                    running = null;
                    StringBuilder sb = new StringBuilder();
                    for (String l : lines) sb.append(l).append(eol());
                    sb.append(eol()).append('>');
                    send(sb.toString());
                }
            }
        };
        handler.postDelayed(running, ms);
    }

    private void cancelRunning() {
        if (running != null && handler != null) handler.removeCallbacks(running);
        running = null;
    }

    private void send(String text) {
        if (link != null) link.send(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
