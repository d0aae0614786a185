/*
 * Stand-in for the far end of a Bluetooth serial link: a device the phone has paired (RFCOMM) or
 * a Bluetooth LE peripheral it connects to (GattPeripheral). The stand-in dongle and the stand-in
 * ELM327 adapter implement it. Host side only.
 */
package standin.bluetooth;

/**
 * The device side of a link. Calls may come from the app's connect thread or from the
 * main thread; a peer does its own work on the main looper (see StandinBluetooth), so that it
 * follows Robolectric's clock.
 */
public interface RfcommPeer {

    /** Whether a connect to this device succeeds at the moment (in range, powered). */
    boolean acceptsConnection();

    /** The phone opened a link; answer through link.send(...). */
    void onOpen(Link link);

    /** Bytes the phone wrote to the link, in the order written. */
    void onReceive(Link link, byte[] data);

    /** The link closed (by either side). */
    void onClose(Link link);
}
