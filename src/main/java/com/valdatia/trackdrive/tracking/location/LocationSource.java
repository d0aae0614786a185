/*
 * Registers GPS and network location listeners on construction, both asking for updates every 1000
 * ms with no minimum distance. Only GPS fixes are used, and only after a warm-up of three good
 * fixes in a row. After that, fixes worse than 100 m or at exactly 0,0 are dropped and the rest go
 * to TrackRecorder.onLocation. The network listener ignores its fixes and is unregistered once
 * warm-up is over. stop unregisters both listeners.
 */
package com.valdatia.trackdrive.tracking.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import app.lifecycle.AppBase;

final class LocationSource {

	final TrackRecorder tracker;
	Handler handler;
	final LocationManager manager;

	int fixCount = 0;

	long lastFixTime = 0;

	final LocationListener gpsListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location loc) {

			if (LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())) {
				return;
			}

			// This check runs before warm-up counting, so such fixes neither advance nor reset
			// fixCount.
			if (!loc.hasAccuracy() || loc.getAccuracy() == 0.0f) {
				return;
			}

			// Fixes at t = 0, 1000 and 2000 ms with accuracy 20 m raise fixCount to 1, 2 and 3 and
			// are not forwarded; the fix at 3000 ms is the first to pass. A gap over 1500 ms
			// resets the count before the current fix is counted, and accuracy over 50 m resets it
			// to 0.
			if (fixCount < 3) {
				if (loc.getTime() - lastFixTime > 1500) {
					fixCount = 0;
				}
				lastFixTime = loc.getTime();

				if (loc.getAccuracy() <= 50) {
					fixCount++;
				} else {
					fixCount = 0;
				}
				return;
			}
			// Runs for every fix after warm-up, but only while the network provider is enabled.
			if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				manager.removeUpdates(networkListener);
			}

			if (loc.getAccuracy() > 100) {
				return;
			}

			if (loc.getLatitude() == 0 && loc.getLongitude() == 0) {
				return;
			}

			tracker.onLocation(loc);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	final LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public LocationSource(TrackRecorder tracker) {
		this.tracker = tracker;
		handler = null;

		manager = (LocationManager) AppBase.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		// A listener is only registered for a provider the device lists.
		if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
		}

		if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkListener);
		}
	}

	public void stop() {
		// The constructor leaves handler null, so this call takes the else branch and removes both
		// listeners.
		if (handler != null) {
			handler.removeMessages(0);
			handler = null;
		} else {
			manager.removeUpdates(gpsListener);
			manager.removeUpdates(networkListener);
		}
	}

}
