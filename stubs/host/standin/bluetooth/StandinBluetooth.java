/*
 * Stand-in for the phone's paired classic-Bluetooth devices under Robolectric: pairs stand-in
 * devices with the (shadowed) adapter, hands out the sockets the app's ConnectThread opens, and
 * drives Robolectric's paused clock so that the app's real connect threads and the stand-in
 * devices meet deterministically. Host side only: compiled with the tests and the start command.
 */
package standin.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import app.bluetooth.stream.ConnectThread;

/**
 * Tests and the start command use it through the stand-in devices (StandinDongle.pair(...)).
 * The app's link runs on a real thread (ConnectThread) that reads the socket byte by byte and
 * posts to the main looper; the stand-in devices work on the main looper at Robolectric's clock.
 * settle() waits until every connect thread is parked (in connect, waiting for the clock, or in
 * read with nothing left to read) and the main looper has nothing due; advance(ms) moves the
 * clock one due task at a time and settles after each, so no frame and no timeout overtakes
 * another. Don't idle the main looper directly while a stand-in link is up; use these.
 */
public final class StandinBluetooth {

    private static final Map<String, RfcommPeer> peers = new LinkedHashMap<>();
    private static final Set<BluetoothDevice> bonded = new HashSet<>();
    private static final Map<Thread, RfcommLink> linkOf = new LinkedHashMap<>();
    private static final List<RfcommLink> links = new ArrayList<>();
    private static volatile boolean resetting = false;
    private static final long SETTLE_TIMEOUT_MS = 20000;

    private StandinBluetooth() {
    }

    /** "001122334455" or "00:11:22:33:44:55" → "00:11:22:33:44:55". */
    public static String colonAddress(String mac) {
        String raw = mac.replace(":", "").toUpperCase();
        if (raw.length() != 12) throw new IllegalArgumentException("not a Bluetooth address: " + mac);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) sb.append(':');
            sb.append(raw, i, i + 2);
        }
        return sb.toString();
    }

    /** Pairs a device: the adapter is on and lists it among its bonded devices. */
    public static synchronized BluetoothDevice pair(String mac, String name, RfcommPeer peer) {
        String address = colonAddress(mac);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
        peers.put(address, peer);
        return device;
    }

    /** A device the phone reaches without pairing (a Bluetooth LE peripheral), for peerAt. */
    static synchronized void register(String address, RfcommPeer peer) {
        peers.put(address, peer);
    }

    public static synchronized RfcommPeer peerAt(String mac) {
        return peers.get(colonAddress(mac));
    }

    static BluetoothSocket openSocket(BluetoothDevice device, int channel) throws IOException {
        if (resetting) throw new IOException("Bluetooth is off");
        BluetoothSocket socket;
        try {
            Method create = ShadowBluetoothSocket.class.getDeclaredMethod("create", BluetoothDevice.class);
            create.setAccessible(true);
            socket = (BluetoothSocket) create.invoke(null, device);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        RfcommLink link;
        synchronized (StandinBluetooth.class) {
            link = new RfcommLink(device.getAddress(), peers.get(device.getAddress()));
            link.owner = Thread.currentThread();
            linkOf.put(Thread.currentThread(), link);
            links.add(link);
        }
        ((ShadowStandinSocket) Shadow.extract(socket)).link = link;
        return socket;
    }

    /** Waits until the app's link threads are parked and the main looper has nothing due. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            waitForLinkThreads();
            if (!main.isIdle()) {
                main.idle();
                continue;
            }
            if (!linkThreadsQuiet(null)) continue;
            return;
        }
    }

    /** Moves Robolectric's clock on by ms, running what falls due in order; settles after each. */
    public static void advance(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long target = SystemClock.uptimeMillis() + ms;
        settle();
        while (true) {
            Duration task = main.getNextScheduledTaskTime();
            long next = Math.min(task.isZero() ? Long.MAX_VALUE : task.toMillis(), nextConnectDue());
            long now = SystemClock.uptimeMillis();
            if (next > target) break;
            if (next > now) main.idleFor(Duration.ofMillis(next - now));
            else main.idle();
            settle();
        }
        long now = SystemClock.uptimeMillis();
        if (target > now) main.idleFor(Duration.ofMillis(target - now));
        settle();
    }

    /** When the first pending connect completes or fails (Long.MAX_VALUE: none pending). */
    private static long nextConnectDue() {
        long due = Long.MAX_VALUE;
        synchronized (StandinBluetooth.class) {
            for (RfcommLink l : linkOf.values()) due = Math.min(due, l.connectDue());
        }
        return due;
    }

    public static void advance(Duration d) {
        advance(d.toMillis());
    }

    private static List<Thread> linkThreads() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) g = g.getParent();
        Thread[] all = new Thread[g.activeCount() * 2 + 16];
        int n = g.enumerate(all, true);
        List<Thread> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (all[i] instanceof ConnectThread) out.add(all[i]);
        }
        synchronized (StandinBluetooth.class) {
            for (Thread t : linkOf.keySet()) {
                if (t.isAlive() && !out.contains(t)) out.add(t);
            }
        }
        return out;
    }

    private static boolean linkThreadsQuiet(List<Thread> busy) {
        boolean quiet = true;
        for (Thread t : linkThreads()) {
            if (!t.isAlive()) continue;
            RfcommLink link;
            synchronized (StandinBluetooth.class) {
                link = linkOf.get(t);
            }
            if (link == null || !link.isQuiet()) {
                quiet = false;
                if (busy != null) busy.add(t);
            }
        }
        return quiet;
    }

    private static void waitForLinkThreads() {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        while (true) {
            List<Thread> busy = new ArrayList<>();
            if (linkThreadsQuiet(busy)) return;
            if (System.currentTimeMillis() > deadline) {
                StringBuilder sb = new StringBuilder("Bluetooth link threads never settled:");
                for (Thread t : busy) {
                    sb.append("\n").append(t).append(" ").append(t.getState());
                    for (StackTraceElement e : t.getStackTrace()) sb.append("\n    at ").append(e);
                }
                throw new IllegalStateException(sb.toString());
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * After each test (ShadowStandinDevice's resetter): the app's link is stopped the way the
     * app stops it in the background, its prefs listeners are dropped (they would reconnect it
     * in the next test), every link closes and its thread ends, and the pairings are forgotten.
     */
    static void reset() {
        resetting = true;
        try {
            stopAppLink();
            GattPeripheral.reset();
            List<RfcommLink> open;
            synchronized (StandinBluetooth.class) {
                open = new ArrayList<>(links);
            }
            for (RfcommLink l : open) l.close();
            long deadline = System.currentTimeMillis() + 3000;
            for (Thread t : linkThreads()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    t.join(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } finally {
            synchronized (StandinBluetooth.class) {
                peers.clear();
                bonded.clear();
                linkOf.clear();
                links.clear();
            }
            resetting = false;
        }
    }

    private static void stopAppLink() {
        try {
            Object manager = app.lifecycle.AppBase.getCallbacks();
            if (!(manager instanceof app.command.CarLinkManager)) return;
            ((app.command.CarLinkManager) manager).init();
            for (String name : new String[]{"controller", "findekListener"}) {
                Field f = app.command.CarLinkManager.class.getDeclaredField(name);
                f.setAccessible(true);
                Object listener = f.get(manager);
                if (listener instanceof app.prefs.PrefEntry.PrefListener) {
                    app.prefs.Prefs.GeneralPrefs.dongleMac.removeListener((app.prefs.PrefEntry.PrefListener) listener);
                }
            }
        } catch (Throwable ignored) {
            // the app may be half torn down already; its link threads end when the links close
        }
    }
}
