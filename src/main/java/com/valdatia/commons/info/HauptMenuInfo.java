/*
 * Builds the main-menu information page. It collects the app version, the stored dongle MAC and
 * version, the Android release, the OBD protocol, the supported PID masks, and the firmware and
 * vehicle database versions, then writes them as one text into the content view. Header, content
 * and OK button are scaled through AppHelper.scaler, and the button closes the page via
 * HauptMenuCloseListener.
 */
package com.valdatia.commons.info;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.database.DatabaseVersion;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.main.LicenseStatus;
import com.valdatia.commons.obd.PidResponse;

public class HauptMenuInfo extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.info_layout);
		TextView tv = (TextView) findViewById(ViewIds.header_title);
		tv.setText(StringIds.information);
		AppHelper.scaler.scaleHeader(tv);
		// tv now refers to the content view, which receives the assembled text at the end.
		tv = (TextView) findViewById(ViewIds.infoContent);

		AppHelper.scaler.scaleText((View) tv, 0.05f);

		Button b = (Button) findViewById(ViewIds.okbutton);
		b.setTextColor(Color.WHITE);
		AppHelper.scaler.scaleButton(b);
		b.setOnClickListener(new HauptMenuCloseListener(this));
		AppHelper.scaler.scaleText((View) tv, 0.05f);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The variant decides which introduction string heads the text.
		boolean init = AppHelper.appVariant == 2; // bei BMWSV

		String versionnr = "";
		String extension = "";
		// If the package info can't be found, versionnr stays empty and the version line shows no
		// number.
		try
		{
			// A locked license makes the shown version name end in " (x)".
			if(AppHelper.getLicenseStatus() == LicenseStatus.LOCKED)
			{
				extension = " (x)";
				versionnr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + extension;
			}
			else
				versionnr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

		}
		catch(PackageManager.NameNotFoundException e)
		{
		}

		String dongleVersion = prefs.getString("dd_dongleversion", "");

		String androidVersion = Build.VERSION.RELEASE;
		String protocol = "";

		// Codes without a case, such as 0, leave protocol empty, so the line reads just "OBD: ".
		switch(AppHelper.getConnectionSettings().getProtocol())
		{
		case 2:
			protocol = "CAN11250";
			break;
		case 1:
			protocol = "CAN11500";
			break;
		case 4:
			protocol = "CAN29250";
			break;
		case 3:
			protocol = "CAN29500";
			break;
		case 6:
			protocol = "KWPfast";
			break;
		case 5:
			protocol = "KWPslow";
			break;
		case 7:
			protocol = "ISO";
			break;
		}
		String pid1 = "";
		String pid2 = "";
		String pid3 = "";

		// Without vehicle data the three PID lines stay empty.
		if(!AppHelper.getVehicleData().isUnavailable())
		{
			PidResponse pids = AppHelper.getVehicleData().getSupportedPids();
			// Each mask is written as eight upper-case hex digits; 255, for example, gives
			// "000000FF".
			pid1 = String.format("%08X", pids.pidMask1);
			pid2 = String.format("%08X", pids.pidMask2);
			pid3 = String.format("%08X", pids.pidMask3);
		}

		// true selects the firmware version and false the vehicle database version.
		String firm = Integer.toString(new DatabaseVersion(true).getVersion());
		String db = Integer.toString(new DatabaseVersion(false).getVersion());

		StringBuilder sb = new StringBuilder();

		if(init)
			sb.append(getString(StringIds.info_hm_bmw)).append("\n\n");
		else
			sb.append(getString(StringIds.info_hm_dd)).append("\n\n");

		sb.append(getText(StringIds.info_version_string)).append(" ").append(versionnr).append("\n\n");

		// An empty stored MAC skips the serial number line, and an empty dongle version skips the
		// sensor line below.
		String mac = prefs.getString("dongle_mac", "").toUpperCase();
		if(!mac.equals(""))
			sb.append(getText(StringIds.obd_stick_seriennummer)).append(" ").append(mac).append("\n\n");

		if(!dongleVersion.equals(""))
			sb.append(getText(StringIds.info_sensor_version)).append(" ").append(dongleVersion).append("\n\n");

		// Build.VERSION.RELEASE is checked for null before it is appended.
		if(androidVersion != null)
			sb.append(getText(StringIds.android_version)).append(" ").append(androidVersion).append("\n\n");

		sb.append("OBD: ").append(protocol).append("\n\n");

		sb.append("PID1: ").append(pid1).append("\n");
		sb.append("PID2: ").append(pid2).append("\n");
		sb.append("PID3: ").append(pid3).append("\n");

		sb.append("Firmware: ").append(firm).append("\n");
		sb.append("FzDB: ").append(db).append("\n");

		tv.setText(sb.toString());
	}
}
