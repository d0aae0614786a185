/*
 * Stand-in for the far end of a classic-Bluetooth (RFCOMM) link: a device the phone has paired.
 * The stand-in dongle and the stand-in ELM327 adapter implement it. Host side only.
 */
package standin.bluetooth;

/**
 * The device side of an RFCOMM link. Calls may come from the app's connect thread or from the
 * main thread; a peer does its own work on the main looper (see StandinBluetooth), so that it
 * follows Robolectric's clock.
 */
public interface RfcommPeer {

    /** Whether a connect to this device succeeds at the moment (in range, powered). */
    boolean acceptsConnection();

    /** The phone opened a link; answer through link.send(...). */
    void onOpen(RfcommLink link);

    /** Bytes the phone wrote to the link, in the order written. */
    void onReceive(RfcommLink link, byte[] data);

    /** The link closed (by either side). */
    void onClose(RfcommLink link);
}
