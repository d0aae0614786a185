/*
 * Stand-in for the radio side of a Bluetooth LE peripheral that carries a serial link over GATT
 * (the project's BLE dongle, an ELM327 adapter on Bluetooth LE): it advertises its name to the
 * phone's scans, completes the GATT connection the app opens (Robolectric's BluetoothGatt shadow,
 * with its serial service put up for discovery), hands what the app writes to a stand-in device
 * (RfcommPeer) and notifies the device's answers in 20-byte pieces. Host side only.
 */
package standin.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One peripheral, on the main looper at Robolectric's clock (StandinBluetooth.advance moves it
 * on). While the device accepts connections (in range) and no phone is connected, it advertises
 * every ADVERTISE_MS: each scan running then gets a result with its device and name (scans of
 * BluetoothLeScanner and of the older BluetoothAdapter.startLeScan alike). A connectGatt to it
 * completes CONNECT_MS later while it is in range (else never: the app's own timeout ends the
 * try); discovery then finds the serial service: one characteristic that notifies, one that takes
 * writes (they may be the same), the notifying one with its configuration descriptor. The device
 * is notified only once the app has switched notifications on there. Writes reach the device
 * through ShadowStandinGatt, which a test class or run must name in its @Config.
 */
public final class GattPeripheral {

    public static final long ADVERTISE_MS = 100;
    public static final long CONNECT_MS = 300;
    /**
     * Every scan result reports this same signal strength, whereas a real radio reports a value
     * that changes with distance and surroundings.
     */
    static final int RSSI = -60;
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final List<GattPeripheral> all = new ArrayList<>();
    private static final Map<BluetoothGatt, GattLink> links = new HashMap<>();

    public final BluetoothDevice device;
    final RfcommPeer peer;
    private final UUID service, notifying, writable;
    private final byte[] advertisement;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GattLink link;
    private boolean stopped;

    private GattPeripheral(BluetoothDevice device, String name, RfcommPeer peer, UUID service, UUID notifying, UUID writable) {
        this.device = device;
        this.peer = peer;
        this.service = service;
        this.notifying = notifying;
        this.writable = writable;
        // flags (LE general discoverable, no classic Bluetooth), complete local name
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // The advertisement is built at whatever length the name needs, while a legacy Bluetooth
        // LE advertisement holds at most 31 bytes, so a real peripheral could not advertise a
        // complete name longer than 26 UTF-8 bytes in one packet.
        advertisement = new byte[5 + n.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (n.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(n, 0, advertisement, 5, n.length);
    }

    /**
     * A peripheral at mac (with or without colons) advertising name, its serial service with the
     * characteristic notifying and the one written (UUIDs); what the app writes goes to peer. The
     * phone's Bluetooth is switched on.
     */
    public static GattPeripheral advertise(String mac, String name, RfcommPeer peer, UUID service, UUID notifying,
            UUID writable) {
        String address = StandinBluetooth.colonAddress(mac);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        final GattPeripheral p = new GattPeripheral(device, name, peer, service, notifying, writable);
        shadowOf(device).setGattConnectionInterceptor(p::onNewGatt);
        StandinBluetooth.register(address, peer);
        synchronized (GattPeripheral.class) {
            all.add(p);
        }
        p.handler.post(p.tick);
        return p;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (stopped)
                return;
            if (link == null && peer.acceptsConnection())
                advertiseOnce();
            handler.postDelayed(this, ADVERTISE_MS);
        }
    };

    private void advertiseOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled())
            return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), RSSI,
                    SystemClock.elapsedRealtimeNanos());
            // Every registered scan callback gets the result with callback type ALL_MATCHES,
            // whatever ScanFilter list or ScanSettings it was started with, whereas Android
            // delivers only results that pass the scan's filters and uses the callback type its
            // settings asked for.
            for (ScanCallback c : shadowOf(scanner).getScanCallbacks())
                c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback c : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            c.onLeScan(device, RSSI, advertisement.clone());
    }

    /** The app called connectGatt on this device: the service is there to discover; the link follows. */
    private void onNewGatt(final BluetoothGatt gatt) {
        final BluetoothGattService svc = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(notifying,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | (notifying.equals(writable) ? writeProperties() : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        in.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(in);
        if (!notifying.equals(writable))
            svc.addCharacteristic(new BluetoothGattCharacteristic(writable, writeProperties(),
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(svc);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect(gatt, svc);
            }
        }, CONNECT_MS);
    }

    private static int writeProperties() {
        return BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    }

    private void connect(BluetoothGatt gatt, BluetoothGattService svc) {
        if (stopped || shadowOf(gatt).isClosed() || !peer.acceptsConnection())
            return;
        if (link != null)
            link.hangUp();
        link = new GattLink(gatt, svc.getCharacteristic(notifying));
        synchronized (GattPeripheral.class) {
            links.put(gatt, link);
        }
        peer.onOpen(link);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    private static synchronized GattLink linkOf(BluetoothGatt gatt) {
        return links.get(gatt);
    }

    /** ShadowStandinGatt: the app wrote a characteristic of gatt. */
    static void written(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        GattLink l = linkOf(gatt);
        if (l != null)
            l.written(c);
    }

    /** ShadowStandinGatt: the app disconnected or closed gatt. */
    static void closedByPhone(BluetoothGatt gatt) {
        GattLink l = linkOf(gatt);
        if (l != null)
            l.close();
    }

    /** After each test (StandinBluetooth.reset): advertising stops, links and peripherals are forgotten. */
    static synchronized void reset() {
        for (GattPeripheral p : all) {
            p.stopped = true;
            shadowOf(p.device).setGattConnectionInterceptor(null);
        }
        all.clear();
        links.clear();
    }

    /** The serial link of one GATT connection, as the device sees it. */
    final class GattLink implements Link {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic out;
        private boolean open = true;

        GattLink(BluetoothGatt gatt, BluetoothGattCharacteristic out) {
            this.gatt = gatt;
            this.out = out;
        }

        void written(BluetoothGattCharacteristic c) {
            if (open && writable.equals(c.getUuid()) && c.getValue() != null)
                peer.onReceive(this, c.getValue().clone());
        }

        /** Notified in pieces of 20 bytes (the default ATT payload), once notifications are on. */
        @Override
        public void send(byte[] data) {
            if (!open || !Arrays.equals(out.getDescriptor(CONFIG).getValue(),
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                return;
            // The split is always at 20 bytes, even after the app has asked for a larger MTU with
            // requestMtu; a real peripheral may notify up to the negotiated MTU minus 3 bytes.
            for (int i = 0; i < data.length; i += 20) {
                final byte[] piece = Arrays.copyOfRange(data, i, Math.min(data.length, i + 20));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!open)
                            return;
                        out.setValue(piece);
                        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, out, piece);
                    }
                });
            }
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        /** Out of range: the phone loses the connection. */
        @Override
        public void hangUp() {
            if (!open)
                return;
            close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    shadowOf(gatt).notifyDisconnection(device.getAddress());
                }
            });
        }

        void close() {
            if (!open)
                return;
            open = false;
            synchronized (GattPeripheral.class) {
                links.remove(gatt);
            }
            if (link == this)
                link = null;
            peer.onClose(this);
        }
    }
}
