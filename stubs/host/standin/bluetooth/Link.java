/*
 * Stand-in for one open Bluetooth connection between the phone and a stand-in device, as the
 * device sees it: an RFCOMM socket (RfcommLink) or the serial service of a Bluetooth LE
 * peripheral (GattPeripheral). Host side only.
 */
package standin.bluetooth;

public interface Link {

    /** Device side: bytes for the app. */
    void send(byte[] data);

    boolean isOpen();

    /** Device side hangs up (out of range, powered off). */
    void hangUp();
}
