/*
 * Entry screen of the test-drive feature: a menu panel reports the chosen test to onSelect, which
 * either opens the archive or configures the shared controller and starts a measurement through a
 * permission request. The controller sits in a public static field taken from TestDriveState;
 * onDestroy clears it, and onStart obtains it again when it is null. When the HUD is enabled,
 * onCreate adds and connects a status icon, onStart sends a progress packet and onDestroy
 * disconnects. formatDateTime is a static helper that other screens use for result timestamps.
 */
package com.valdatia.testdrive;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.PopupQueue;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.commons.hud.HUDSettingsActivity;
import com.valdatia.commons.hud.HudManager;
import com.valdatia.commons.hud.Packet;
import com.valdatia.commons.hud.StatusIcon;
import com.valdatia.testdrive.archiv.DD_Archiv;
import com.valdatia.testdrive.control.PanelController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DynamicDrive extends BaseActivity implements DDMenuPanel.MenuSelectionListener {

	/*
	 * Set in onCreate(), obtained again in onStart() if null, cleared in onDestroy().
	 */
	public static PanelController controller;
	/**
	 * Fixed 24-hour hours and minutes, appended after the locale's date format.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private View menuPanel;

	private PopupQueue menuHelper;

	/**
	 * Reports no space while external storage is shared over USB. Otherwise free space must be
	 * strictly greater than minspace, so a value exactly equal to minspace fails.
	 */
	private boolean hasFreeSpace(int minspace) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED))
			return false;
		return StorageManager.getSdFreeSpace() > minspace;
	}

	/**
	 * Builds the text from the user's locale date format, then ", ", then HH:mm; the Calendar
	 * round trip keeps the same instant.
	 */
	public static String formatDateTime(long timestamp, int style) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return DateFormat.getDateFormat(AppBase.getAppContext()).format(new Date(cal.getTimeInMillis())) + ", "
				+ timeFormat.format(cal.getTime());
	}

	public void resetState() {
		Prefs.clickPrefs.resetClicked();
	}

	/**
	 * Type 5 opens the archive with no storage check and leaves this activity open. Types 0 to 4
	 * require free space above 50 and map to test indexes 1 to 5 with a matching test type; for
	 * example, type 2 gives index 3 and QUARTERMILE.
	 */
	@Override
	public void onSelect(int testType) {
		if (testType == 5) {
			Intent i = new Intent(this, DD_Archiv.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			Analytics.trackScreenView();
		} else {
			if (hasFreeSpace(50)) {
				switch (testType) {
				case 0:
					controller.setTestIndex(1);
					controller.setTestType(TestDriveState.TestType.BESCHLEUNIGUNG);
					break;
				case 1:
					controller.setTestIndex(2);
					controller.setTestType(TestDriveState.TestType.ELASTIZITAET);
					break;
				case 2:
					controller.setTestIndex(3);
					controller.setTestType(TestDriveState.TestType.QUARTERMILE);
					break;
				case 3:
					controller.setTestIndex(4);
					controller.setTestType(TestDriveState.TestType.VERZOEGERUNG);
					break;
				case 4:
					controller.setTestIndex(5);
					controller.setTestType(TestDriveState.TestType.CHALLENGE);
					break;
				// An unknown type gets index 1 but keeps whatever test type the controller already
				// holds.
				default:
					controller.setTestIndex(1);
					break;
				}
				Intent i = new Intent(this, DD_MessungNEW.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The measurement is launched through the permission request helper rather than by
				// startActivity directly.
				AppBase.getCallbacks().startPermissionRequest(i, this);
				Analytics.trackScreenView();
			} else {
				// Without enough space, the controller is left untouched and only a toast is
				// shown.
				DialogUtils.showLargeToast(this, getString(StringIds.labelNoSpace));
			}
		}

	}

	@Override
	public void onBackPressed() {
		Analytics.trackScreenView();
		finish();
		// Shared test-drive state is released when leaving through the back key, as the on-screen
		// back button also does.
		TestDriveState.release();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(LayoutIds.dynamicDriveLayout);

		// The status icon is inserted first in the HUD container and handed to the HUD manager,
		// which onDestroy disconnects.
		if (HUDSettingsActivity.isHudEnabled()) {
			StatusIcon statusIcon = new StatusIcon(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			statusIcon.setLayoutParams(lp);
			((LinearLayout) findViewById(ViewIds.hudContainer)).addView(statusIcon, 0);
			HudManager.getInstance().connect(statusIcon);
		}

		menuHelper = new PopupQueue(this, findViewById(ViewIds.popupAnchor));

		// Hole den PanelController
		controller = TestDriveState.obtain();

		// Auswahl im Menü-Panel wird an onSelect() gemeldet
		menuPanel = findViewById(ViewIds.menuPanelView);
		// The listener is registered statically on DDMenuPanel and cleared through the panel
		// instance in onDestroy.
		DDMenuPanel.setListener(this);

		int titleId = ViewIds.titleText;

		TextView title = (TextView) findViewById(titleId);
		title.setText(StringIds.labelDynamicDrive);
		ViewUtils.styleWhiteText(title, 0.053f, false);

		// Top buttons
		Button primaryButton = (Button) findViewById(ViewIds.primaryButton);
		primaryButton.setText(StringIds.labelTests);
		ViewUtils.styleButton(primaryButton);
		Button secondaryButton = (Button) findViewById(ViewIds.secondaryButton);
		ViewUtils.styleButton(secondaryButton);
		secondaryButton.setVisibility(View.GONE);
		Button tertiaryButton = (Button) findViewById(ViewIds.tertiaryButton);
		ViewUtils.styleButton(tertiaryButton);
		tertiaryButton.setVisibility(View.GONE);
		Button quaternaryButton = (Button) findViewById(ViewIds.quaternaryButton);
		ViewUtils.styleButton(quaternaryButton);
		quaternaryButton.setVisibility(View.GONE);
		ImageButton extraImageButton = (ImageButton) findViewById(ViewIds.extraImageButton);
		extraImageButton.setVisibility(View.GONE);

		// 'Menu'
		((ImageButton) findViewById(ViewIds.menuButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomMenuActivity.start(DynamicDrive.this, TitleIds.dynamicDrive);
				Analytics.trackScreenView();
			}
		});

		// 'Back'
		((ImageButton) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.trackScreenView();
				TestDriveState.release();
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		((DDMenuPanel) menuPanel).clearListener();
		// Nulling the static field lets onStart of a later instance obtain the controller again.
		controller = null;
		if (HUDSettingsActivity.isHudEnabled()) {
			HudManager.getInstance().disconnect();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Open popups are dismissed so none stay attached to a paused activity.
		if (menuHelper != null) {
			menuHelper.dismissAll();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		resetState();

		super.onResume();
	}

	@Override
	protected void onStart() {
		// Because the field is static, any instance's onDestroy may have cleared it, so it is
		// obtained again before attach.
		if (controller == null) {
			controller = TestDriveState.obtain();
		}
		controller.attach(this);

		if (HUDSettingsActivity.isHudEnabled()) {
			Packet.PacketBuilder builder = new Packet.PacketBuilder(true);
			// Each start sends the HUD a packet built with this fixed progress value.
			final float progress = 0.01f;
			builder.setProgress(progress);
			HudManager.getInstance().sendData(builder.build());
		}
		super.onStart();
	}
}
