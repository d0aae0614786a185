/*
 * Callback that receives status text messages and a readiness notification.
 */
package com.valdatia.trackdrive.n;

public interface StatusListener {

	void onMessage(String message);

	void onReady();
}
