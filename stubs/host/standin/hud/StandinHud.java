/*
 * Stand-in for the Wi-Fi head-up display that DynamicDrive feeds (com.valdatia.commons.hud):
 * its access point (a Wi-Fi network the phone knows and sees) and its TCP server (the HUD listens
 * on 192.168.10.1:50009; this one on 127.0.0.1). It speaks the HUD's side of the protocol as
 * ConnectThread reads it: the approval (7C 01 03 vers caps 01) is answered with the 27-byte
 * 7C 03 reply, each 43-byte data frame ('|' 02 ... 16-bit sum over bytes 2..40) is checked,
 * recorded and acknowledged with 7C 04 00 00 00 (a bad frame with 7C 04 00 00 01, which makes
 * the app disconnect), a keep-alive 7C 05 is sent when the line is idle and its echo counted,
 * 7C 06 ends the session. Host side only: compiled with the tests and the start command.
 */
package standin.hud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public final class StandinHud {

    /** The HUD's own port, which the start command uses too. */
    public static final int HUD_PORT = 50009;
    public static final String SSID = "HUD-DriveDeck";

    /** What the HUD shows from one data frame. */
    public static final class Frame {
        /** Lit segments of the progress bar (two 32-bit masks). */
        public final int segments;
        /** -1 when the frame carries no time. */
        public final int seconds, hundredths;
        /** -1 when the frame carries no distance; in metres or in feet (see feet). */
        public final int distance;
        public final boolean feet, destinationReached, wifiSymbol;

        Frame(byte[] f) {
            int low = le32(f, 22), high = le32(f, 26);
            segments = Integer.bitCount(low) + Integer.bitCount(high);
            boolean timed = (f[32] & 0x02) != 0;
            seconds = timed ? f[34] : -1;
            hundredths = timed ? f[35] : -1;
            int d = (f[36] & 0xff) | (f[37] & 0xff) << 8;
            distance = d == 0xffff ? -1 : d;
            feet = (f[32] & 0x20) != 0;
            destinationReached = (f[32] & 0x01) != 0;
            wifiSymbol = (f[33] & 0x40) != 0;
        }

        @Override
        public String toString() {
            return "segments=" + segments + " time=" + seconds + "." + String.format("%02d", hundredths) + " distance=" + distance
                    + (feet ? " ft" : " m") + (destinationReached ? " goal" : "");
        }
    }

    private static StandinHud running;

    private final ServerSocket server;
    private final Thread thread;
    private final List<Frame> frames = Collections.synchronizedList(new ArrayList<Frame>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private volatile int badFrames, keepAliveEchoes;
    private volatile boolean connected, silent;
    private volatile Socket session;

    private StandinHud(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve, "standin-hud");
        thread.setDaemon(true);
        thread.start();
    }

    /** Switches the HUD on: its server listens on 127.0.0.1 at the port (0: a free one). */
    public static synchronized StandinHud start(int port) {
        stop();
        try {
            running = new StandinHud(port);
        } catch (IOException e) {
            throw new IllegalStateException("the HUD stand-in cannot listen on " + port, e);
        }
        return running;
    }

    /**
     * For the start command: -Dstandin.hud.port (default 50009; when another run holds it, a free
     * one, printed); the access point is joined.
     */
    public static StandinHud startFrom(Properties p) {
        StandinHud hud;
        try {
            hud = start(Integer.parseInt(p.getProperty("standin.hud.port", "" + HUD_PORT)));
        } catch (IllegalStateException taken) {
            hud = start(0);
        }
        System.out.println("HUD stand-in at " + hud.address());
        hud.joinWifi();
        return hud;
    }

    /** The HUD switched on, or null. */
    public static synchronized StandinHud running() {
        return running;
    }

    /** Switches the HUD off: it closes its end of a session still open. */
    public static synchronized void stop() {
        if (running != null) {
            try {
                running.server.close();
                if (running.session != null && !running.session.isClosed())
                    running.session.shutdownOutput();
            } catch (IOException ignored) {
            }
            running.thread.interrupt();
            running = null;
        }
    }

    /** host:port as the HUD address row of the DynamicDrive menu takes it. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /**
     * The phone's side of the HUD's access point: the network is saved on the phone, shows in the
     * scan and the phone is on it. Returns the network id.
     */
    public int joinWifi() {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + SSID + "\"";
        int id = wm.addNetwork(conf);
        ScanResult seen = new ScanResult();
        seen.SSID = SSID;
        seen.BSSID = "02:00:00:48:55:44";
        shadowOf(wm).setScanResults(Collections.singletonList(seen));
        WifiInfo info = ReflectionHelpers.callConstructor(WifiInfo.class);
        ReflectionHelpers.callInstanceMethod(info, "setNetworkId", ReflectionHelpers.ClassParameter.from(int.class, id));
        ReflectionHelpers.callInstanceMethod(info, "setSupplicantState",
                ReflectionHelpers.ClassParameter.from(SupplicantState.class, SupplicantState.COMPLETED));
        shadowOf(wm).setConnectionInfo(info);
        return id;
    }

    /** The data frames received, in order. */
    public List<Frame> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** "approval", "frame", "bad frame", "keep-alive echo", "disconnect", "silent", "closed", in order. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** A hung HUD: its server takes the connection and the bytes but answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isConnected() {
        return connected;
    }

    public int badFrames() {
        return badFrames;
    }

    public int keepAliveEchoes() {
        return keepAliveEchoes;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                session = s;
                session(s);
            } catch (IOException e) {
                // closed by stop(), or the session broke: wait for the next one
            }
            connected = false;
        }
    }

    private void session(Socket s) throws IOException {
        if (silent) {
            events.add("silent");
            while (s.getInputStream().read() >= 0) {
                // takes what comes, says nothing
            }
            events.add("closed");
            return;
        }
        s.setSoTimeout(1000);
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] approval = new byte[6];
        in.readFully(approval);
        if (approval[0] != 0x7C || approval[1] != 0x01 || approval[2] != 0x03 || approval[5] != 0x01) {
            events.add("bad approval");
            return;
        }
        events.add("approval");
        byte[] reply = new byte[27];
        reply[0] = 0x7C;
        reply[1] = 0x03;
        reply[2] = 1; // protocol version
        for (int i = 0; i < 12; i++) {
            reply[3 + i] = (byte) (0xA0 + i);  // shared id
            reply[15 + i] = (byte) (0x10 + i); // device id
        }
        out.write(reply);
        out.flush();
        connected = true;
        boolean keepAliveOut = false;
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException idle) {
                if (keepAliveOut)
                    continue;
                out.write(new byte[]{0x7C, 0x05});
                out.flush();
                keepAliveOut = true;
                continue;
            }
            if (b < 0) {
                events.add("closed");
                return;
            }
            if (b != 0x7C) {
                events.add("bad byte " + b);
                continue;
            }
            int type = in.read();
            if (type == 0x05) {
                keepAliveOut = false;
                keepAliveEchoes++;
                events.add("keep-alive echo");
            } else if (type == 0x06) {
                events.add("disconnect");
                return;
            } else if (type == 0x02) {
                byte[] f = new byte[43];
                f[0] = 0x7C;
                f[1] = 0x02;
                in.readFully(f, 2, 41);
                int sum = 0;
                for (int i = 2; i < 41; i++)
                    sum += f[i] & 0xff;
                boolean ok = (f[41] & 0xff) == (sum & 0xff) && (f[42] & 0xff) == ((sum >>> 8) & 0xff);
                if (ok) {
                    frames.add(new Frame(f));
                    events.add("frame");
                } else {
                    badFrames++;
                    events.add("bad frame");
                }
                out.write(new byte[]{0x7C, 0x04, 0, 0, (byte) (ok ? 0 : 1)});
                out.flush();
            } else {
                events.add("unknown " + type);
            }
        }
    }

    private static int le32(byte[] f, int at) {
        return (f[at] & 0xff) | (f[at + 1] & 0xff) << 8 | (f[at + 2] & 0xff) << 16 | (f[at + 3] & 0xff) << 24;
    }
}
