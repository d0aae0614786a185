package com.valdatia.commons.hud;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Thread für HUD connection
 *
 */
public class ConnectThread extends Thread {

	final byte[] keepAliveMessage = new byte[]{0x7C, 0x05};
	final byte[] disconnectMessage = new byte[]{0x7C, 0x06};
	private final int networkId;
	Context context;
	private DataOutputStream outStream = null;
	private DataInputStream inStream = null;
	boolean running = true;
	boolean ackReceived = false;
	/**
	 * Created with the no-arg Handler, so the thread that constructs ConnectThread must have a
	 * Looper. what 1 = approval timeout, which stops the read loop. what 2 = send tick every 200
	 * ms, which sends only after the device has ACKed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					// ACK nicht  in ... Sekunden erhalten
					running = false;
					break;
				case 2:

					// pendingData is not cleared after sending, so the same packet goes out again
					// on each ACK until setPendingData replaces it.
					if (ackReceived && pendingData != null) {
						// cleared before the write: an ACK arriving at once must not be overwritten
						ackReceived = false;
						// alles OK, nachricht senden
						write(pendingData);
					} else {
						// nix tun, device muss erst mit 0x04 ACKen
					}
					// weiter in Betrieb bleiben
					sendEmptyMessageDelayed(2, 200);
					break;
			}
		}
	};
	Socket socket;
	byte[] buffer = new byte[32];
	int bufferLength = 0;
	byte[] pendingData;
	/**
	 * Handler, der Status von Verbindung an UI Activity sendet: 0= Verbindung beendet 1= verbunden 2= WifiManager nicht verfügbar 3= wlan hochfahren fehlgeschlagen 4= networkenabling fehlgeschlagen 5= networkid nicht verfügbar innerhalb der 10 sekunden 6= handshake fehlgeschlagen
	 */
	private Handler callback;

	/////////////////////

	public ConnectThread(Context context, Handler callback, int networkid) {
		this.context = context;
		this.networkId = networkid;
		this.callback = callback;
	}

	/**
	 * Each close is tried separately, so one failure does not skip the others. Status 0 is always
	 * reported to the callback.
	 */
	private void closeConnection() {
		running = false;
		try {
			if (this.outStream != null) {
				this.outStream.close();
				this.outStream = null;
			}
		} catch (IOException consumed) {
		}
		try {
			if (this.inStream != null) {
				this.inStream.close();
				this.inStream = null;
			}
		} catch (IOException consumed) {
		}
		try {
			if (this.socket != null) {
				this.socket.close();
				this.socket = null;
			}
		} catch (IOException consumed) {
		}
		handler.removeMessages(2);
		handler.removeMessages(1);
		callback.sendEmptyMessage(0);
	}

	boolean checkApproval(byte[] x) {

		// The reply is exactly 27 bytes: 0x7C, 3, version x[2], 12-byte shared id x[3..14],
		// 12-byte device id x[15..26]. That is 3 + 12 + 12 = 27.
		if (x.length == 27) {
			if (x[0] == 0x7C && x[1] == 3) {

				String sharedid = String.format("%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X", x[3], x[4], x[5], x[6], x[7], x[8], x[9],
					x[10], x[11], x[12], x[13], x[14]);
				String deviceid = String.format("%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X:%02X", x[15], x[16], x[17], x[18], x[19], x[20],
					x[21], x[22], x[23], x[24], x[25], x[26]);

				Log.v("BMWHUD", "Approval received: Max. protocol version supported by server " + x[2] + "\nShared ID (common for all devices): " + sharedid
					+ "\nUnique ID (Device dependent): " + deviceid);
				return true;
			}
		}
		return false;
	}

	/**
	 * The disconnect frame is written before closeConnection, while outStream is still open.
	 */
	void shutdown() {
		running = false;
		pendingData = null;
		handler.removeMessages(0);
		this.interrupt();// für den Fall, dass es schläft
		write(disconnectMessage);
		closeConnection();
	}

	/**
	 * The 6-byte frame is 0x7C, 0x01, 0x03, vers, caps, 0x01.
	 */
	byte[] buildApprovalMessage(byte vers, byte caps) {

		byte[] approval = new byte[6];
		approval[0] = 0x7C;
		approval[1] = 0x01;
		approval[2] = 0x03;
		approval[3] = vers;
		approval[4] = caps;
		approval[5] = 0x01;
		return approval;
	}

	/**
	 * Frames start with 0x7C and the second byte selects the type. 0x05 is echoed at once. 0x04
	 * waits for five bytes, then byte 4 == 0 means ACK and any other value means disconnect. Only
	 * handled frames reset bufferLength.
	 */
	void processBuffer() {
		if (bufferLength > 0) {

			// 7c .... xxxxxx
			if (buffer[0] == 0x7C) {

				if (bufferLength > 1) {
					// immer das zweite Zeichen prüfen

					switch (buffer[1]) {
						case 0x05:
							Log.i("BMWHUD", "sende keep alive");
							write(keepAliveMessage);
							buffer = new byte[32];
							break;
						case 0x04:
							if (bufferLength <= 4) {
								return;
							}
							if (buffer[4] == 0) {
								Log.v("BMWHUD", "device meldet ein ACK");
								ackReceived = true;
							} else {
								Log.i("BMWHUD", "device meldet ein ACK + DISCONNECT");
								this.shutdown();
							}
							buffer = new byte[32];
							break;
						default:
							Log.e("BMWHUD", "message error " + Arrays.toString(buffer));
							return;
					}
					bufferLength = 0;

				}
			} else {
				// Caught by the generic catch in run, which leaves the loop and shuts down.
				throw new IllegalStateException("erstes Zeichen im Buffer war nicht 0x7C");
			}
		}
	}

	/**
	 * Synchronized because the handler's Looper thread and this reader thread both write.
	 */
	protected synchronized void write(byte[] data) {
		if (this.outStream != null) {
			try {
				Log.d("BMWHUD", "writing to OutStream");
				this.outStream.write(data);
			} catch (IOException e) {
				// A failed write closes everything and sets running to false, which ends the read
				// loop.
				closeConnection();
			}
		}
	}

	void setPendingData(byte[] pendingData) {
		this.pendingData = pendingData;
	}

	void setCallback(Handler cb) {
		this.callback = cb;
	}

	@Override
	public void run() {

		// Only IOExceptions up to the socket connect are retried: 5 attempts, 2 s apart.
		int retries = 5;

		myRun:
		while (running && retries > 0) {
			try {
				final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm == null) {
					callback.sendEmptyMessage(2);
					return;
				} else if (!wm.isWifiEnabled()) {
					Log.d("BMWHUD", "enabling WiFi...");
					wm.setWifiEnabled(true);

					// Waits up to 100 polls with 100 ms sleeps, roughly 10 s, for WiFi to come up.
					int tries = 100;
					do {
						try {
							Thread.sleep(100);
						} catch (InterruptedException consumed) {
						}
						if (--tries == 0) {
							callback.sendEmptyMessage(3);// 3= wlan hochfahren
														 // fehlgeschlagen

							return;
						}
					} while (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED);
				}

				// hier läuft wlan, also connection prüfen
				WifiInfo wifiInfo = wm.getConnectionInfo();

				if (wifiInfo.getNetworkId() != networkId) {
					Log.d("BMWHUD", "connecting WiFi...");
					final boolean enabled = wm.enableNetwork(networkId, true);
					final boolean reconnect = wm.reconnect();
					if (!enabled || !reconnect) {
						callback.sendEmptyMessage(4);// 4= networkenabling
														// fehlgeschlagen

						return;
					}
					// Polls every 100 ms for up to 10 s until the supplicant reaches COMPLETED.
					long tt = System.currentTimeMillis();
					while (wm.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException consumed) {
						}

						if (System.currentTimeMillis() - tt > 10000) {
							callback.sendEmptyMessage(5);// 5=
															// networkid innerhalb 10sec nicht verfügbar

							return;
						}
					}
				}

				long tt = System.currentTimeMillis();

				// AUF JEDEN FALL IM NETZ => VERBINDEN
				Log.d("BMWHUD", "connecting socket...");
				socket = new Socket();
				// A 100 ms connect timeout; failure throws IOException and leads to a retry.
				// the HUD's own address unless the HUD address row of the DynamicDrive menu names another
				String[] hud = PreferenceManager.getDefaultSharedPreferences(context)
						.getString("hud_address", "192.168.10.1:50009").trim().split(":");
				socket.connect(new InetSocketAddress(hud[0], hud.length > 1 ? Integer.parseInt(hud[1]) : 50009), 100);// 100ms
				// a HUD that falls silent ends the reads (approval, ACKs) after 3 s instead of blocking them
				socket.setSoTimeout(3000);
				Log.d("BMWHUD", "connected... " + (System.currentTimeMillis() - tt) + "ms");

				try {
					outStream = new DataOutputStream(socket.getOutputStream());
					inStream = new DataInputStream(socket.getInputStream());

					Thread.sleep(100);

					//  APPROVAL Message (Handshake)
					Log.v("BMWHUD", "sending approval...");
					byte[] approval = buildApprovalMessage((byte) 0x00, (byte) 0x00);
					outStream.write(approval);
					Log.v("BMWHUD", "waiting for approval ack");

					// Ack innerhalb von x sek.
					handler.sendEmptyMessageDelayed(1, 3000);
					byte[] ackbuffer = new byte[27];
					// Blocks until exactly 27 bytes arrive. EOF throws, which is handled by the
					// inner catch.
					inStream.readFully(ackbuffer);

					Log.d("BMWHUD", "checking approval... " + (System.currentTimeMillis() - tt) + "ms");
					if (!checkApproval(ackbuffer)) {
						callback.sendEmptyMessage(6);// 6= approval wrong

						shutdown();
						return;
					}
					// geht nur wenn nicht exception kam
					handler.removeMessages(1);
					// alles ok => UI meldet connect
					callback.sendEmptyMessage(1);

					// die erste Nachricht darf ohne vorheriges ACK gesendet werden
					ackReceived = true;
					// eine Nachricht vorbereiten
					Packet.PacketBuilder b = new Packet.PacketBuilder(true);

					b.setProgress(0.01f);

					this.setPendingData(b.build().getData());
					// zyklische nachricht senden
					handler.sendEmptyMessageDelayed(2, 500);

					// immer lesen
					do {
						// -1 means end of stream; the HUD has closed, so the loop ends and
						// shutdown reports it.
						int by = inStream.read();
						if (by == -1) {
							// HUD hat Verbindung beendet
							Log.d("BMWHUD", "read -1");
							running = false;
						} else {
							buffer[bufferLength++] = (byte) by;
							this.processBuffer();
						}
					} while (running);

				} catch (IOException e) {
					Log.e("BMWHUD", "Error nach connect ", e);
					// closeConnection clears running, so errors after connect end the outer loop
					// without a retry.
					closeConnection();
				}
			} catch (IOException e) {
				Log.w("BMWHUD", "socket connect IOE, retry after 2 sec");
				retries -= 1;
				try {
					Thread.sleep(2000);// 2 sekunden zwischen versuchen
				} catch (InterruptedException e2) {
					Log.w("BMWHUD", "socket connect 2sec-sleep interrupted -> EXIT");
					break myRun;
				}
			} catch (Exception e) {
				Log.w("BMWHUD", "socket connect other Ex -> EXIT", e);
				break myRun;
			}
		}

		Log.d("BMWHUD", "ConnectThread hat RUN verlassen");

		// Runs on every exit from the loop, so the callback always gets status 0 at the end.
		shutdown();
	}
}
