/*
 * Looks up the locality name of one location with the platform Geocoder on an AsyncTask and passes
 * it to a listener. The Boolean result is true only when the first address has a locality; an
 * IOException or an empty result gives false.
 */
package com.valdatia.trackdrive.export;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import app.lifecycle.AppBase;

import java.io.IOException;
import java.util.List;

public class ReverseGeocodeTask extends AsyncTask<Location, Void, Boolean> {
	public interface LocalityListener {
		void onLocalityFound(String locality);
	}
	
	private LocalityListener listener;
	private Geocoder geocoder;
	
	/**
	 * @param listener for async result
	 */
	public ReverseGeocodeTask(LocalityListener listener){
		this.listener = listener;
		geocoder = new Geocoder(AppBase.getAppContext());
	}

	@Override
	protected Boolean doInBackground(Location... loc) {
		try {
			List<Address> list = geocoder.getFromLocation(loc[0].getLatitude(), loc[0].getLongitude(), 1);
			if( list!=null && list.size()>0 ){
				Address address = list.get(0);
				if( address.getLocality() != null ){
					String locality = address.getLocality();
					// The listener is called here on the background thread, not in onPostExecute,
					// so callers must move any UI work to the main thread themselves.
					if( listener!=null ) listener.onLocalityFound(locality);
					return true;		// success
				}
			}
		} catch (IOException e) {
			// nothing
		}
		return false;
	}
	@Override protected void onPostExecute(Boolean result) {
		geocoder = null;
		listener = null;
	}
}
