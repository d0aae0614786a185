package com.valdatia.commons.hud;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;

/**
 * Handling von HUD-Verbindungen
 *
 */
public class HudManager {

	static HudManager instance;

	StatusIcon statusView;
	ConnectThread connectThread;

	private HudManager() {

	}

	/**
	 * Created on the first call.
	 */
	public static HudManager getInstance() {
		if (instance == null) {
			instance = new HudManager();
		}
		return instance;
	}

	/**
	 * Only status 1 shows connected; every other code, including 0 on close, shows disconnected.
	 */
	Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (statusView == null)
						return;
					statusView.setStatus(true);
					break;
				default:
					if (statusView == null)
						return;
					statusView.setStatus(false);
					break;
			}

		}
	};

	Handler connectHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Message 100 carries the started ConnectThread in obj. Its callback is switched
				// to statusHandler so later status codes reach the icon.
				case 100:
					if (msg.obj != null) {
						connectThread = (ConnectThread) msg.obj;
						connectThread.setCallback(statusHandler);
						// icon aktuallisieren
						if (statusView != null) {
							statusView.setStatus(true);
						}
					}
					break;
			}
		}
	};

	public void connect(StatusIcon sb) {
		Objects.requireNonNull(sb);
		this.statusView = sb;

		// A new network pick starts only when no thread is running; otherwise only the icon is
		// replaced.
		if (connectThread == null || !connectThread.isAlive()) {

			statusView.setStatus(false);

			// Verbindung über Connect Thread
			new WifiNetworkPicker(statusView.getContext(), connectHandler);
		}
	}

	/**
	 * Beendet die Verbindung
	 */
	public void disconnect() {
		if (connectThread != null) {
			connectThread.shutdown();
			connectThread = null;
		}

		// With statusView null, statusHandler ignores later status messages.
		statusView = null;
	}

	/**
	 * Holt sich die Datapacket, packt sie in Connectthread. Von dort wird es nach dem nächsten ACK gesendet
	 *
	 * @param data die Daten die zu versenden sind.
	 */
	public void sendData(Packet data) {
		// Data is dropped while not connected; a newer packet replaces any still unsent one.
		if (connectThread != null) {
			connectThread.setPendingData(data.getData());
		}
	}
}
