/*
 * Callback interface for device events; the data and command handlers return a boolean, and
 * onAddress delivers a MacAddress.
 */
package serial;

public interface DeviceListener {
    public boolean onData(byte[] data);
    public void onStatus2(int rssi);
    public boolean handleCommand(int data);

    public void onConnected2();
    public void onDisconnected();
    public void onAck(int i);
    public void onAddress(MacAddress address);
}
