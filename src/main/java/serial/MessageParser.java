/*
 * Splits a byte stream into messages ended by '>', where '<' marks the next two bytes as literal
 * data. Messages are delivered through a Handler on the looper of the thread that created the
 * parser. In passthrough mode framing is skipped, and each byte goes to onStatus by itself.
 */
package serial;

import android.os.Handler;
import android.os.Message;

/**
 *  MESSAGE PARSER 
 *  
 *  splits incoming stream into messages
 */
public final class MessageParser {
	private final char buffer[] = new char[256];
	private int length = 0;
	private int pending = 0;
	Listener listener;
	private boolean passthrough = false;

	/**
	 * LISTENER
	 */
	public interface Listener {

		public void onStatus(int val);
		public void onMessage(char[] cs);
	}

	public MessageParser(Listener listener) {
		this.listener = listener;
	}

	/**
	 *  when set, every byte is passed straight to the listener's onStatus
	 */
	public void setPassthrough(boolean state) {
		this.passthrough = state;
	}

	/**
	 * For example, A<>Xy> delivers "A>Xy", because the '>' right after '<' is stored as data. A
	 * '>' with nothing buffered sends nothing.
	 */
	public void feedByte(int b) {
		if (this.passthrough) {
			// arg2 255 marks the message as a status, so the handler calls onStatus with the raw
			// byte from arg1.
			handler.obtainMessage(0, b, 255).sendToTarget();
			return;
		}

		if(pending>0) {
			buffer[length++] = (char)b; pending--;
		} else {
			if (b=='<')					pending = 2; 			// store the next two bytes as data
			else if (b=='>') {
				if (length>0) {
					handler.obtainMessage(1, copyBuffer()).sendToTarget();
					length = 0;
				}							
			} else						buffer[length++] = (char)b;
		}
		// At 256 buffered characters the message is discarded and an exception is thrown. When
		// feed is the caller, the rest of that array is not processed.
		if(length>=256) {
			length = 0;
			throw new IllegalArgumentException("BufferMessage too long, no '>' received after 256 chars");
		} 		
	}

	public void feed(byte[] buf) {
		for(byte b: buf) {
			feedByte(b&0xFF);
		}				
	}

	char[] copyBuffer() {
		char[] b = new char[length];
		for(int i=0; i<length; i++) b[i] = buffer[i];

		return b;
	}

	/**
	 * Also cancels an open escape, so the next byte is read as framing again.
	 */
	public void clear() {
		length = 0;
		pending = 0;
	}

	/**
	 * MESSAGE HANDLER
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
            if (msg.what==0 && msg.arg2==0xFF) {
				listener.onStatus(msg.arg1);
			} else {
				listener.onMessage((char[])msg.obj);
			}
		}
	};
}
