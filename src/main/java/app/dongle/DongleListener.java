/*
 * Receives readiness, reset, vehicle info, engine state and connection loss events from the dongle
 * message parser.
 */
package app.dongle;

public interface DongleListener {
	void onReady();
	void onReset();
	void onTransmissionInfo(EcuMap ecu);
	void onEngineRunning(boolean b);
    void onConnectionLost();
}
