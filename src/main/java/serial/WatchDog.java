/*
 * One-shot timer built on a Handler's delayed message. start arms it, kick pushes the deadline
 * back by the full timeout, and stop disarms it and cancels the queued message. When the message
 * arrives while armed, the watchdog disarms itself and calls onTimeout, so another round needs
 * start again.
 */
package serial;

import android.os.Handler;
import android.os.Message;

/**
 *  WATCH DOG TIMER
 */
public final class WatchDog {

	/**
 	 *  LISTENER
	 */
	public interface TimeoutListener {
		public void onTimeout();
	}
	final TimeoutListener listener;
	private int timeout;
	boolean armed = false;
	
	public WatchDog(TimeoutListener listener, int timeout) {
		this.timeout = timeout;
		this.listener = listener;
	}
	
	/**
	 * Does nothing while disarmed, so a kick before start or after a timeout does not restart the
	 * timer.
	 */
	public void kick() {
		if(!armed) return;
		handler.removeMessages(1337);
		handler.sendMessageDelayed(handler.obtainMessage(1337), timeout);
	}
	
	/**
	 * While armed, the new value takes effect at once by restarting the countdown; while disarmed
	 * it is only stored for the next start.
	 */
	public void setTimeout(int millis) {
		this.timeout = millis;
		kick();
	}

	private final WatchdogHandler handler = new WatchdogHandler(this);
	
	private static class WatchdogHandler extends Handler
	{
		WatchDog watchdog;		
		
		public WatchdogHandler(WatchDog watchdog) {
			this.watchdog = watchdog;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// The armed check drops any timeout message handled after the watchdog was disarmed.
			if(watchdog==null || !watchdog.armed) return;
			switch(msg.what){
			case 1337:
				watchdog.armed = false;
				watchdog.listener.onTimeout();
				break;
			default:
				throw new IllegalArgumentException("WatchDog received message that it never sent! wtf happened ?!");
			}
		}			
	}
	
	public void start() {
		armed = true;
		handler.sendMessageDelayed(handler.obtainMessage(1337), timeout);
	}
	
	public void stop() {
		armed = false;
		handler.removeMessages(1337);
		// stop also resets the timeout to 10000 ms, discarding any value set by setTimeout.
		this.timeout = 10000;
	}
}
