/*
 * Lets the user pick a paired Bluetooth device as external GPS. onResume refills the list from the
 * bonded devices and rereads the stored address; tapping a row stores that device's address in
 * Prefs.general.exGps and closes the screen. The clear button stores an empty string, which
 * getView treats as no selection, and the row whose address equals the stored one is drawn in the
 * app icon colour.
 */
package com.valdatia.commons.exGPS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatia.commons.ColorRes;
import app.car.Ids;
import app.car.LayoutIds;
import app.car.StringRes;
import obd.connection.ObdActivity;
import app.prefs.Prefs;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;

import java.util.Objects;
import java.util.Set;

public class ExGPSSelection extends ObdActivity {

	DeviceAdapter deviceAdapter;
	BluetoothDevice[] devices;
	String mac;

	public ExGPSSelection() {
		super(StringRes.exGpsTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(LayoutIds.exGpsLayout);
		setLocked(true);

		createButton(StringRes.clearLabel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty string marks no external GPS; getView skips highlighting when it sees
				// one.
				Prefs.general.exGps.set("");
				DialogUtils.showMessage(ExGPSSelection.this.getApplicationContext(), "externes GPS entfernt");
				finish();
			}
		});

		deviceAdapter = new DeviceAdapter(this);

		ListView list = (ListView) findViewById(Ids.gpsList);
		list.setSelector(ColorRes.appIconRes);
		list.setAdapter(deviceAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				BluetoothDevice z = deviceAdapter.getItem(position);
				// Rows with a null or empty address are rejected with a message, so an empty value
				// is only ever stored by the clear button.
				if (z.getAddress() != null && !z.getAddress().equals("")) {
					// speichern
					Prefs.general.exGps.set(z.getAddress());
					finish();
				} else {
					DialogUtils.showMessage(ExGPSSelection.this.getApplicationContext(), "Gerät hat keine gültige MAC-Adresse");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter this throws NullPointerException with the given text instead
		// of failing later.
		Objects.requireNonNull(adapter, "Bluetooth not supported on this device");

		// gepaarte Geräte
		Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
		devices = bondedDevices.toArray(new BluetoothDevice[bondedDevices.size()]);
		// Clearing before addAll keeps repeated resumes from listing the same devices twice.
		deviceAdapter.clear();
		deviceAdapter.addAll(devices);
		mac = Prefs.general.exGps.get();
	}

	public class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

		public DeviceAdapter(Context context) {
			super(context, LayoutIds.deviceItemLayout);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v("test", "getview");
			View vv = super.getView(position, convertView, parent);
			// Padding scales with the screen: 5% of the width on the left and 1% of the height top
			// and bottom, e.g. 54 px left on a 1080 px wide screen.
			vv.setPadding((int) (ScreenMetrics.getWidth() * 0.05), (int) (ScreenMetrics.getHeight() * 0.01), 0,
					(int) (ScreenMetrics.getHeight() * 0.01));
			TextView tv = (TextView) vv.findViewById(android.R.id.text1);
			ViewUtils.styleRegularText(tv, 0.055f);
			BluetoothDevice z = getItem(position);
			tv.setText(z.getName() + " [" + z.getAddress() + "]");
			// mac is set in onResume, so rows built after a resume compare against the latest
			// stored address.
			if (!mac.equals("")) {
				if (z.getAddress().equals(mac)) {
					tv.setTextColor(getResources().getColor(ColorRes.appIconRes));
				}
			}

			return vv;

		}

	}

}
