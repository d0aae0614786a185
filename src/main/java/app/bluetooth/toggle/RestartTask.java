package app.bluetooth.toggle;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.ui.logging.AppLog;

/**
 * AsyncTask to restart Bluetooth.
 * It is cancelled after a timeout of 30 seconds.
 */
public class RestartTask extends AsyncTask<Void, Void, Boolean> {

	final ResultListener callback;

	public RestartTask(final ResultListener caller) {
		callback = caller;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null)
			return Boolean.FALSE;

		// A false return means the disable request was not accepted, so the enable step is never
		// tried.
		if (!bt.disable()) {
			AppLog.error("bt disable false");
			return Boolean.FALSE;
		}
		// wait until bluetooth is really disabled
		while (bt.getState() != BluetoothAdapter.STATE_OFF) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				// The timeout's cancel(true) interrupts the sleep, so a cancelled task ends here.
				return Boolean.FALSE; // possibly cancelled
			}
			if (isCancelled())
				return Boolean.FALSE;
		}
		// now enable and wait till it's back on
		if (!bt.enable()) {
			AppLog.error("bt enable false");
			return Boolean.FALSE;
		}
		while (bt.getState() != BluetoothAdapter.STATE_ON) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
				return Boolean.FALSE; // possibly cancelled
			}

			if (isCancelled())
				return Boolean.FALSE;
		}
		// short extra wait after the adapter reports ON
		try {
			// An interrupt during this wait still counts as success, because the adapter has
			// already reported ON.
			Thread.sleep(500);
		} catch (InterruptedException ignored) {
			return Boolean.TRUE;
		}
		return Boolean.TRUE;
	}

	@Override
	protected void onCancelled(Boolean result) {
		super.onCancelled(result);
		AppLog.warn("bt restart cancel");
		if (callback != null)
			callback.onResult(false);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		AppLog.info("bt restarted");
		if (callback != null)
			callback.onResult(result);
	}

	@Override
	protected void onPreExecute() {
		// The 30 s timeout covers both waits and the final pause. When it fires, onCancelled
		// reports false.
		timeoutHandler.sendEmptyMessageDelayed(0, 30000); // overall timeout 30 secs
		AppLog.info("reStart BT");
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
