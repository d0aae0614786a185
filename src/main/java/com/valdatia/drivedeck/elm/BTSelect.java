package com.valdatia.drivedeck.elm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import obd.connection.ObdActivity;

import com.valdatia.drivedeck.home.R;

/**
 * ELM mode: lists the paired Bluetooth devices and stores the picked one as the adapter
 * (dongle_mac, with colons, which selects the classic Bluetooth link).
 */
public class BTSelect extends ObdActivity {

	DeviceAdapter deviceAdapter;

	public BTSelect() {
		super(R.string.btSelectTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.exGpsLayout);
		setLocked(true);
		setBottomVisibility(View.GONE);

		deviceAdapter = new DeviceAdapter(this);
		ListView list = (ListView) findViewById(R.id.gpsList);
		list.setAdapter(deviceAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Analytics.playFirstSound();
				BluetoothDevice device = deviceAdapter.getItem(position);
				String address = device.getAddress();
				if (address == null || address.equals("")) {
					DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectNoAddress);
					return;
				}
				Prefs.GeneralPrefs.dongleMac.setValue(address);
				DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectSaved);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		deviceAdapter.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectNoBluetooth);
			return;
		}
		try {
			// reloaded on every resume, so devices paired in the meantime show up
			Set<BluetoothDevice> bonded = adapter.getBondedDevices();
			if (bonded != null)
				deviceAdapter.addAll(bonded);
		} catch (SecurityException e) {
			DialogUtils.showShortToastRes(getApplicationContext(), R.string.btSelectNoPermission);
		}
	}

	class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {

		DeviceAdapter(Context context) {
			super(context, R.layout.deviceItemLayout);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setPadding((int) (ScreenMetrics.getWidth() * 0.05), (int) (ScreenMetrics.getHeight() * 0.01), 0,
					(int) (ScreenMetrics.getHeight() * 0.01));
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			ViewUtils.styleRegularText(tv, 0.055f);
			BluetoothDevice device = getItem(position);
			String name;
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
