/*
 * Lets the user pick the OBD adapter. onResume fills the list with paired devices and starts a BLE
 * scan that appends named devices as they turn up, and onPause stops the scan. Tapping a scanned
 * device opens a GATT connection whose ServiceLookup callback discovers services, saves a serial
 * description in the default preferences under lastELMBLEDevice and then stores the device name.
 * Tapping a paired device stores its address directly. store writes dongleMac, confirms with a
 * toast and finishes the activity, and the found set is how a tap tells scanned devices from
 * paired ones.
 */
package com.valdatia.drivedeck.elm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import obd.connection.ObdActivity;

import com.valdatia.drivedeck.home.R;

/**
 * ELM mode: lists the paired Bluetooth devices and the Bluetooth LE devices a scan finds, and
 * stores the picked one as the adapter: a paired one as dongle_mac with colons (the classic
 * Bluetooth link), one on Bluetooth LE as its name, which has no colons (the BLE link).
 */
public class BTSelect extends ObdActivity {

	/**
	 * Created in onCreate, which the activity lifecycle runs before onResume and before any scan
	 * result arrives.
	 */
	DeviceAdapter deviceAdapter;
	/**
	 * Non-null from onResume until onPause, which stops the scan with the same callback and then
	 * drops the reference.
	 */
	BluetoothLeScanner scanner;
	/** the devices the scan found */
	final Set<BluetoothDevice> found = new HashSet<>();
	final ScanCallback scan = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// HashSet.add returns false for a device already found, so repeated advertisements of
			// one device add only one row. Devices with no name are skipped because the BLE link
			// stores and finds the adapter by its name.
			if (device.getName() != null && found.add(device))
				deviceAdapter.add(device);
		}
	};

	public BTSelect() {
		super(R.string.btSelectTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This reuses the exGpsLayout list screen, whose gpsList view holds the devices here.
		setupLayout(R.layout.exGpsLayout);
		setLocked(true);
		setBottomVisibility(View.GONE);

		deviceAdapter = new DeviceAdapter(this);
		ListView list = (ListView) findViewById(R.id.gpsList);
		list.setAdapter(deviceAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Analytics.playClick();
				BluetoothDevice device = deviceAdapter.getItem(position);
				// A device in found came from the scan, so it takes the BLE path. The connection
				// runs ServiceLookup, which stores the device later, or stores nothing if no
				// suitable service turns up.
				if (found.contains(device)) {
					device.connectGatt(BTSelect.this, false, new ServiceLookup());
					return;
				}
				String address = device.getAddress();
				// A paired device with a missing or empty address is refused with a toast, and the
				// screen stays open for another pick.
				if (address == null || address.equals("")) {
					DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectNoAddress);
					return;
				}
				store(address);
			}
		});
	}

	/** The new dongle_mac makes the app connect to the adapter. */
	void store(String address) {
		// Called with a colon address for a paired device and with a device name for a BLE one.
		// finish runs right after the toast, so every successful pick closes the screen.
		Prefs.GeneralPrefs.dongleMac.setValue(address);
		DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectSaved);
		finish();
	}

	/**
	 * Looks up the serial service of an adapter on Bluetooth LE (a characteristic that notifies, one
	 * that takes writes) and stores it as BleDeviceStore.loadLastDevice reads it. The BLE link finds
	 * the adapter by its advertised name, so the name stands for its address there and in dongle_mac.
	 */
	class ServiceLookup extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Any other state is ignored. onServicesDiscovered is then never reached, and nothing
			// is stored.
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// GATT callbacks run on a binder thread, not the UI thread, which is why store is
			// posted with runOnUiThread below.
			final String name = gatt.getDevice().getName();
			String stored = null;
			// Within one service, the last notifying and the last writable characteristic win, and
			// a single characteristic with both properties can fill both. Example: device X,
			// service A, notify B and write C give "X;S;A;B;C", where the second field is the
			// literal S.
			for (BluetoothGattService s : gatt.getServices()) {
				UUID read = null, write = null;
				for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
					if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						read = c.getUuid();
					if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						write = c.getUuid();
				}
				// The stored == null check keeps the first matching service even when later
				// services also match.
				if (stored == null && read != null && write != null)
					stored = name + ";S;" + s.getUuid() + ";" + read + ";" + write;
			}
			// Closed whether or not a service matched, since only the collected UUIDs are needed
			// from here on.
			gatt.close();
			// If no service has both kinds of characteristic, dongleMac stays unchanged and the
			// screen stays open.
			if (stored == null)
				return;
			// Written before store runs, so the description is already in preferences when the new
			// dongle_mac is set.
			PreferenceManager.getDefaultSharedPreferences(BTSelect.this).edit()
					.putString("lastELMBLEDevice", stored).apply();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// store shows a toast and finishes the activity, and both must happen on the
					// UI thread.
					store(name);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list and the found set are cleared together, so a device scanned again after resume
		// is listed exactly once.
		deviceAdapter.clear();
		found.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without Bluetooth hardware, the list stays empty and no scan starts, so onPause finds
		// scanner null.
		if (adapter == null) {
			DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectNoBluetooth);
			return;
		}
		try {
			// reloaded on every resume, so devices paired in the meantime show up
			Set<BluetoothDevice> bonded = adapter.getBondedDevices();
			// A null result is skipped, and only the scan then adds rows.
			if (bonded != null)
				deviceAdapter.addAll(bonded);
			// getBluetoothLeScanner returns null while Bluetooth is off, and then only paired
			// devices are listed.
			scanner = adapter.getBluetoothLeScanner();
			if (scanner != null)
				scanner.startScan(scan);
		} catch (SecurityException e) {
			// Whatever was added before the permission failure stays listed, but no scan runs.
			DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectNoPermission);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scan is stopped with the same ScanCallback object that started it.
		if (scanner != null)
			scanner.stopScan(scan);
		scanner = null;
	}

	class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

		DeviceAdapter(Context context) {
			// Rows come from deviceItemLayout, whose android.R.id.text1 TextView is restyled in
			// getView.
			super(context, R.layout.deviceItemLayout);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The left padding is 5% of the screen width, and the top and bottom padding 1% of the
			// height. For example, 1080 by 1920 gives 54 px and 19 px after truncation.
			view.setPadding((int) (ScreenMetrics.getWidth() * 0.05), (int) (ScreenMetrics.getHeight() * 0.01), 0,
					(int) (ScreenMetrics.getHeight() * 0.01));
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			ViewUtils.styleRegularText(tv, 0.055f);
			BluetoothDevice device = getItem(position);
			String name;
			// getName may throw SecurityException without the Bluetooth permission. Name N and
			// address A give "N [A]", and a null name gives "[A]".
			try {
				name = device.getName();
			} catch (SecurityException e) {
				name = null;
			}
			tv.setText((name == null ? "" : name + " ") + "[" + device.getAddress() + "]");
			return view;
		}
	}
}
