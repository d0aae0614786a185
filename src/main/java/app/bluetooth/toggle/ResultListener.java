package app.bluetooth.toggle;

/**
 * An interface to tell the listener whether a Bluetooth toggle task succeeded.
 */
public interface ResultListener {
	/**
	 * Called exactly once, with false on failure, timeout or cancellation.
	 */
	void onResult(boolean success);
}
