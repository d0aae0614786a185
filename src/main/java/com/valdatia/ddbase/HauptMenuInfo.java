/*
 * Builds the info screen's single text block. It lists the edition, app version, dongle address
 * and dongle version, Android release, active OBD protocol, the engine's PID lists, and the
 * installed firmware and FzDB versions. It reads preferences and the active protocol from AppBase,
 * so AppBase callbacks must already exist when the screen opens. The firmware updater it queries
 * is chosen from the stored dongle MAC address.
 */
package com.valdatia.ddbase;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.commons.database.FirmwareUpdater;

import app.car.model.PidSupport;
import app.car.model.Protocols;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import serial.MacAddress;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;

public class HauptMenuInfo extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Uses the same layout as InfoActivity.
		setContentView(LayoutIds.info);

		// header
		TextView title = (TextView) findViewById(ViewIds.title);
		title.setText(StringIds.infoTitle);
		ViewUtils.styleCaption(title);

		TextView info = (TextView) findViewById(ViewIds.infoText);
		ViewUtils.styleWhiteText(info, 0.05f, false);
		
		Button back = (Button) findViewById(ViewIds.backButton);
		back.setTextColor(Color.WHITE);
		ViewUtils.styleButton(back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Analytics.playClick();
				finish();
			}
		});

		// get data
		boolean oemEdition = Prefs.GeneralPrefs.oemEdition.getValue();
		String versionString = "";
		String ddDongleVersionString = Prefs.GeneralPrefs.ddDongleVersion.getValue();
		String androidVersionString= android.os.Build.VERSION.RELEASE;
		String firmwareString;
		String fzdbString;
		String protString;
		// LOCKED editions show the version followed by " (x)"; if the package lookup fails, the
		// version stays an empty string.
		if(AppBase.getEdition() == AppBase.Edition.LOCKED){
			try{
				versionString = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" (x)";
			} catch (PackageManager.NameNotFoundException e) {}
		}else{
			try{
				versionString = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {}
		}
		// Dereferences AppBase.getCallbacks() directly, so initializeData must have run first.
		protString = Protocols.getProtocolName(AppBase.getCallbacks().getActiveProtocol().getProtocol());
		// The stored address is upper-cased before parsing, so the raw address shown below is
		// upper case.
		MacAddress mac = new MacAddress(Prefs.GeneralPrefs.dongleMac.getValue().toUpperCase());
		// Example: for a MAC with both checks true, installed version 42 and a non-OEM edition,
		// the line reads "42 (cypdd)" ("42 (cyp)" for OEM). With only isPrefixA true it reads "42
		// (btle)", and with isPrefixA false it reads "42".
		if (mac.isPrefixA())
		{
			if(mac.isPrefix3000()){
				FirmwareUpdater updater = FirmwareUpdater.createCypress(this, Prefs.GeneralPrefs.oemEdition.getValue());
				firmwareString = String.format("%d (cyp%s)", updater.getInstalledVersion(), Prefs.GeneralPrefs.oemEdition.getValue() ? "" : "dd");
			}else{
				FirmwareUpdater updater = FirmwareUpdater.createBtle(this);
				firmwareString = Integer.toString(updater.getInstalledVersion())+" (btle)";
			}
		}else{
			FirmwareUpdater updater = FirmwareUpdater.createClassic(this);
			firmwareString = Integer.toString(updater.getInstalledVersion());
		}
		// Uses a separate updater from FirmwareUpdater.create; only its installed version is
		// shown.
		fzdbString = Integer.toString(FirmwareUpdater.create(this).getInstalledVersion());

		StringBuilder info_string = new StringBuilder();
		info_string.append((oemEdition ? getString(StringIds.editionOem) : getString(StringIds.editionStandard))).append("\n\n");
		info_string.append(getText(StringIds.appVersionLabel)).append(" ").append(versionString).append("\n\n");
			info_string.append(getText(StringIds.dongleAddressLabel)).append(" ").append(mac.getRawAddress()).append("\n\n");
		// The dongle version line appears only when a dongle version is known.
		if (!ddDongleVersionString.equals("")){
			info_string.append(getText(StringIds.dongleVersionLabel)).append(" ").append(ddDongleVersionString).append("\n\n");
		}
		if(androidVersionString != null){
			info_string.append(getText(StringIds.androidVersionLabel)).append(" ").append(androidVersionString).append("\n\n");
		}

		// Protocol
		info_string.append("OBD: ").append(protString).append("\n\n");

		// PIDs
		if (!AppBase.getCallbacks().getActiveProtocol().isTest())
		{
			PidSupport es = AppBase.getCallbacks().getActiveProtocol().getEngineInfo();
			if (es!=null){
				// Empty lists are skipped because ar[0] is read as the header. Example: {0x00,
				// 0xBE1FA813} prints "PIDs [00]:  BE1FA813"; the format's own leading space gives
				// two spaces after the colon.
				for(Integer[] ar : es.pidLists){
					if(ar.length==0)
						continue;
					info_string.append(String.format("PIDs [%02X]: ",ar[0]));
					for(int j=1; j<ar.length;j++){
						info_string.append(String.format(" %08X",ar[j]));
					}
					info_string.append("\n");
				}
			}
		}

		info_string.append("Firmware: ").append(firmwareString).append("\n");
		info_string.append("FzDB: ").append(fzdbString).append("\n");
		info.setText(info_string.toString());
	}

}
