/*
 * Sends a vehicle request's data and device details as a form post on a background thread and logs
 * the reply. doInBackground builds a string map from the first request plus app, device and
 * preference values and posts it with HttpClient.postForString. Any exception is logged and gives
 * a null result. onPostExecute runs with that result and only logs it; Erkennung.submitAndFinish
 * starts the task outside ELM mode.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import net.jalvovia.HttpClient;
import app.car.model.Protocols;
import app.lifecycle.AppBase;
import app.prefs.Prefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class VehicleLookupTask extends AsyncTask<Erkennung.VehicleRequest, Void, String> {
	
	private Context context;
	
	
	public VehicleLookupTask(Context c) {
		context = c;
	}

	@Override
	protected String doInBackground(Erkennung.VehicleRequest... params) {
		try {
			// Only the first request is sent; any further arguments are ignored.
			Erkennung.VehicleRequest req = params[0];
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("fzName", req.description);
			// The "modelId" field carries req.modelId, and "motorId" carries req.model.id or stays
			// empty without a model.
			values.put("modelId", Integer.toString(req.modelId));
			String motorId = "";
			if (req.model != null) {
				motorId = Integer.toString(req.model.id);
			}
			values.put("motorId", motorId);
			
			// generic data about device and app
			values.put("fin", req.fin);
			values.put("aktivierungscode", Prefs.GeneralPrefs.dongleMac.getValue());
			values.put("handyTyp", Build.MODEL);
			String androidVersion = Build.VERSION.RELEASE;
			values.put("handyOs", androidVersion);
			values.put("fzProtokoll", Protocols.getProtocolName(req.protocol));
			String versionName = "-";
			try {
				// If the package lookup fails, versionName stays "-".
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			values.put("ddVersion", versionName);
			
			// dongle firmware
			values.put("dongleFirmware", Prefs.GeneralPrefs.ddDongleVersion.getValue());
			
			// pids
			ArrayList<Integer[]> pidLists = req.pids.pidLists;
			StringBuilder sb = new StringBuilder();
			int i = 0;
			// Empty lists are skipped before i grows, so the keys stay consecutive, z1, z2 and so
			// on.
			for (Integer[] pids: pidLists) {
				if (pids.length == 0) continue;
				// first value as two hex digits, the others as eight
				i += 1;
				sb.setLength(0);
				// For example, a list [1, 255] becomes "01;000000FF".
				sb.append(String.format("%02X", pids[0]));
				for (int k = 1; k < pids.length; k++)
					sb.append(String.format(";%08X", pids[k]));
				values.put("z" + i, sb.toString());
			}
			
			// BMW mode
			values.put("isBmw", Prefs.GeneralPrefs.bmw.getValue() ? "1":"0");
			// date
			Date d = new Date(System.currentTimeMillis());
			// The date uses the device's locale date format, so its text differs between users.
			values.put("timestamp", 
				DateFormat.getDateFormat(AppBase.getContext()).format(d)); // the user specific date format
			
			return HttpClient.postForString(
				"https://download.carvendor.example/newfz2.php", values);
		} catch (Exception e) {
			Log.e("test", "", e);
			
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i("test", "" + result);
	}

}
