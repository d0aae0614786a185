/*
 * Turns on the default Bluetooth adapter off the main thread and reports the outcome to the
 * ResultListener. doInBackground polls the adapter state every 100 ms until STATE_ON. onPreExecute
 * schedules a message whose handler calls cancel(true) after 10 seconds, which interrupts the
 * sleep or trips isCancelled, and then onCancelled reports false instead of onPostExecute.
 */
package app.bluetooth.toggle;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * AsyncTask to enable Bluetooth.
 * It is cancelled after a timeout of 10 seconds.
 */
public class EnableTask extends AsyncTask<Void, Void, Boolean> {

	final ResultListener callback;

	public EnableTask(final ResultListener caller) {
		callback = caller;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null)
			return Boolean.FALSE;

		// wait until Bluetooth is running
		while (bt.getState() != BluetoothAdapter.STATE_ON) {
			// enable() is requested only while the state reads STATE_OFF, so an adapter that is
			// already turning on is just waited for.
			if (bt.getState() == BluetoothAdapter.STATE_OFF) {
				if (!bt.enable())
					return Boolean.FALSE;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return Boolean.FALSE;
			}
			if (isCancelled())
				return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		if (callback != null)
			callback.onResult(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onResult(result);
	}

	@Override
	protected void onPreExecute() {
		timeoutHandler.sendEmptyMessageDelayed(0, 10000); // overall timeout 10 secs
	}

	/**
	 * Use a message handler to time out
	 */
	Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			cancel(true);
		}
	};

}
