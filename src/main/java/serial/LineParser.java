/*
 * Splits a byte stream into text lines ended by a carriage return and reports a '>' prompt as
 * status 255. Results are posted through a Handler and reach the listener on the looper of the
 * thread that created the parser.
 */
package serial;

import android.os.Handler;
import android.os.Message;

/**
 *  PLAIN TO LINE PARSER
 */
public class LineParser {
	private final char buffer[] = new char[256];
	private int length = 0;
	MessageParser.Listener listener;

	public LineParser(MessageParser.Listener listener) {
		this.listener = listener;
	}

	public void feedByte(int b) {
		if (b=='>') { 					// command prompt received
			handler.obtainMessage(0, 255, 0xFF).sendToTarget();
		} else if (b=='\r') {			// send set of result lines
			if (length>0) {
				handler.obtainMessage(1, copyBuffer()).sendToTarget();
				length = 0;
			}
		} else {
			buffer[length++] = (char)b;
			// Once the buffer is full, length is held at 255, so extra bytes overwrite the last
			// slot, which copyBuffer never reads. A longer line arrives cut to its first 255
			// characters.
			if (length>=buffer.length) length = buffer.length-1;
		}
	}

	public void feed(byte[] buf) {					// feed each byte
		for(byte b: buf) {
			feedByte(b&0xFF);
		}				
	}

	char[] copyBuffer() {
		char[] b = new char[length];
		for(int i=0; i<length; i++) b[i] = buffer[i];

		return b;
	}

	public void clear() {
		length = 0;
	}

	/**
	 * MESSAGE HANDLER
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Status messages have what 0 and arg2 0xFF; any other message carries a char array.
			if (msg.what==0 && msg.arg2==0xFF) {
				listener.onStatus(msg.arg1);
			} else {
				listener.onMessage((char[])msg.obj);
			}
		}
	};
}
