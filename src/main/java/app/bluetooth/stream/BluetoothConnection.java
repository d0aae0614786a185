package app.bluetooth.stream;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * Connection thread that collects incoming characters into lines and passes them to the handler.
 */
public class BluetoothConnection extends ConnectThread {

	/**
	 * Holds at most 255 characters of one line; the last slot is reused once the buffer is full.
	 */
	private final char[] buffer;
	private int bufferLength;
	boolean debugLogging = false;

	public BluetoothConnection(final BluetoothAdapter btAdapter, final Handler handler, final String dev) {
		super(btAdapter, handler, dev);
		setName("BTConnection");
		buffer = new char[256];
		bufferLength = 0;
	}

	/**
	 * Extracts a character array from the buffer and resets the buffer.
	 * @return the extracted char array
	 */
	private char[] takeBuffer() {
		// Copy only the filled part, so an empty buffer yields an empty array.
		char[] c = new char[bufferLength];
		System.arraycopy(buffer, 0, c, 0, bufferLength);
		bufferLength = 0;

		return c;
	}

	/**
	 * Processes the incoming characters until it detects a line break,
	 * then passes the collected line to the handler.
	 */
	@Override
	protected void onCharRead(char nextChar) {
		char[] c = null;
		// Character 195 discards the pending line and reports it with both message arguments set
		// to 255 instead of the characters.
		if (nextChar == 195) { // drops the buffered characters
			c = takeBuffer();
			if (debugLogging) Log.v("test2", "interner dump von "+Arrays.toString(c));
			bufferLength = 0;
			handler.obtainMessage(5, 255, 255).sendToTarget();
		} else if (nextChar == 13) { // CR means end of read
			// A CR with nothing buffered, as in a CR LF pair or repeated CRs, sends no message.
			if (bufferLength > 0) {
				c = takeBuffer();
				if (debugLogging) Log.v("test2", "sending...");
				handler.obtainMessage(5, c).sendToTarget();
			} else {
				if (debugLogging) Log.v("test2", "solo CR");
			}
		} else if (nextChar == 62) { // ">"
			if (debugLogging) Log.v("test2", ">");
			// The '>' character is reported on its own at once and is never added to the buffer.
			handler.obtainMessage(5, nextChar, 255).sendToTarget();
		} else {
			buffer[bufferLength++] = nextChar; // simply add character to internal buffer
			// Clamp after writing: once the buffer is full, each further character overwrites the
			// last slot until CR or 195 arrives.
			if (bufferLength >= buffer.length) bufferLength = buffer.length - 1;
		}
	}

	@Override
	protected void onStreamOpen() { }

}
