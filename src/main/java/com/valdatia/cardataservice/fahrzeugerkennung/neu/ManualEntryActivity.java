/*
 * Lets the user correct the current car's name, displacement and fuel type and saves them to the
 * vehicle database, then makes the reloaded car the current car. onCreate fills the shared request
 * either from intent extras (FIN, PIDs, protocol) or, without extras, from the current car, and
 * then pre-fills every field from the current car. saveAndFinish validates the displacement before
 * anything is written and picks its save path by the same extras test as onCreate. The petrol and
 * diesel boxes are kept opposite by two listeners, and the activity is a device listener from the
 * end of onCreate until onDestroy.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.PreferenceDialog;
import app.car.model.CarObject;
import app.car.model.PidSupport;
import obd.connection.Config;
import obd.connection.DeviceListener;
import app.lifecycle.AppBase;
import com.valdatia.commons.database.VehicleDatabase;

/**
 * Manual entry of name, displacement and fuel type. No model or engine is chosen, so the save
 * stores oemId 0, motorId 0 and a manual gearbox.
 * Started without extras (the vehicle screen) it keeps the car's stored OEM id, engine and gearbox.
 */
public class ManualEntryActivity extends BaseActivity implements DeviceListener {

	@Override public void onProtocolSelected(CarObject car) { }
	@Override public void onConnecting() { }
	@Override public void onReady() { }
	@Override public void onDisconnected() { }
	@Override public void onStatusChanged(ConnectionStatus status) { }
	
	/**
	 * Uses the same request type as Erkennung; onCreate fills fin, pids and protocol, and
	 * saveAndFinish adds displacement, description and fuel type.
	 */
	Erkennung.VehicleRequest request = new Erkennung.VehicleRequest();
	
	// CarObject mit Infos ueber das Auto
	CarObject vehicle;
	// gestartet aus dem Hauptmenü
	boolean fromMainMenu = true;
	
	/**
	 * Text that is empty, not a number or beyond the int range makes parseInt throw, which shows
	 * the message and returns without saving or finishing.
	 */
	public void saveAndFinish() {
		EditText disp = (EditText)findViewById(Ids.displacementEdit);
		int d;
		try {
			d = Integer.parseInt(disp.getText().toString());
		} catch (Exception e) {
			DialogUtils.showMessage(this, Strings.invalidDisplacement);
			return;
		}
		// Values below 500 are refused the same way, e.g. "499" is rejected while "1998" passes.
		if (d < 500) {
			DialogUtils.showMessage(this, Strings.invalidDisplacement);
			return;
		}
		// saveToDatabase keeps this displacement when no model is set.
		request.displacement = d;
		EditText desc = (EditText)findViewById(Ids.nameEdit);
		request.description = desc.getText().toString();
		
		CheckBox cb = (CheckBox)findViewById(Ids.petrolCheckBox);
		// The fuel type: 1 for petrol, 2 for diesel.
		request.fuelType = cb.isChecked() ? 1 : 2;
		
		// This is the same extras test as in onCreate, so the save path always matches how the
		// request was filled.
		if (getIntent().getExtras() == null) {
			// vom Fahrzeugbildschirm: gespeicherter OEM, Motor und Getriebe bleiben (-1)
			VehicleDatabase.saveVehicle(request.fin, -1, -1, -1, request.description, request.fuelType, d);
			// The row is reloaded by FIN and given the request's PIDs before it becomes the
			// current car.
			CarObject car = VehicleDatabase.loadVehicle(request.fin, this);
			car.setEngineInfo(request.pids);
			AppBase.getManager().setCurrentCar(car);
		} else
		request.saveToDatabase();
		
		// Reached after either save path; the early returns above leave the screen open for a
		// corrected entry.
		finish();
	}
	
	
	//--------------------------------------------//
	@Override
	public void onBackPressed() {
		// fromMainMenu is false only when extras exist without the "hauptmenu" key; in that case
		// back only shows a message.
		if (!fromMainMenu) {
			DialogUtils.showMessage(this, Strings.backNotAllowed);
			return;
		}
		else {
			Analytics.trackClick();
			finish();
		}
	}
	
	
	
	//---------------------------------------------//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // hw-volume
		// Read before the extras check because the no-extras branch and the field pre-fill below
		// both take their values from it.
		vehicle = AppBase.getManager().getCurrentCar();

		// ggf. gestartet von der Erkennung mit FIN, PIDs und Protokoll
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only the presence of the key is checked; its value is never read.
			if (!bundle.containsKey("hauptmenu")) fromMainMenu = false;
			String fin = bundle.getString("findekfin");
			// A missing or empty FIN both become "fz1", matching what Erkennung does for an empty
			// one.
			if (fin == null || fin.contentEquals("")) fin = "fz1";
		    request.fin = fin;
		    request.pids = (PidSupport)bundle.getSerializable("pids"); 
		    // Bundle.getInt yields 0 when the key is absent.
		    request.protocol = bundle.getInt("protok");
		}
		else {
			// With a test protocol the activity shows a message and finishes before
			// setContentView, so none of the views below are touched.
			if (!AppBase.getManager().getActiveProtocol().isTest()) { }
			else {
				DialogUtils.showMessage(this, Strings.noCarSelected);
				finish();
				return;
			}
			// Request data are taken from the current car: the name as FIN and the protocol.
			request.fin = vehicle.getName();
			request.pids = vehicle.getEngineInfo();
			request.protocol = vehicle.getProtocol();
		}
		
		// The layout is set only after the request is filled, and every findViewById below depends
		// on it.
		setContentView(Layouts.manualEntry);
		
		// Autoname
		TextView autoname = (TextView) findViewById(Ids.carName);
		autoname.setText(vehicle.getDisplayName());	
		ViewUtils.styleRegularText(findViewById(Ids.carName), 0.053F);
		
		// Zurück-Button
		ImageButton backbutton = (ImageButton) findViewById(Ids.backButton);
		// Routes through onBackPressed so the on-screen button obeys the same fromMainMenu rule as
		// the hardware key.
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// und der Bestätigungsbutton
		Button confirmButton = (Button) findViewById(Ids.confirmButton);
		ViewUtils.scaleText(confirmButton, 0.064F);
		// saveAndFinish can return early on a bad displacement, but the click is tracked either
		// way.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndFinish();
				Analytics.trackClick();
			}
		});
		
		
		View t = findViewById(Ids.firstHeading);
		ViewUtils.scaleText(t, 0.05F);
		t = findViewById(Ids.secondHeading);
		ViewUtils.scaleText(t, 0.05F);
		t = findViewById(Ids.thirdHeading);
		ViewUtils.scaleText(t, 0.05F);
		t = findViewById(Ids.fourthHeading);
		ViewUtils.scaleText(t, 0.05F);
		
		EditText name = (EditText)findViewById(Ids.nameEdit);
		ViewUtils.scaleText(name, 0.053F);
		EditText disp = (EditText)findViewById(Ids.displacementEdit);
		ViewUtils.scaleText(disp, 0.053F);
		TextView gears = (TextView)findViewById(Ids.gearsText);
		ViewUtils.scaleText(gears, 0.053F);
		final CheckBox benzin = (CheckBox)findViewById(Ids.petrolCheckBox);
		ViewUtils.scaleText(benzin, 0.053F);
		final CheckBox diesel = (CheckBox)findViewById(Ids.dieselCheckBox);
		ViewUtils.scaleText(diesel, 0.053F);
		
		name.setText(vehicle.getDisplayName());
		// The stored displacement is shown as a decimal string, e.g. 1998, and is parsed again in
		// saveAndFinish.
		disp.setText(Integer.toString(vehicle.getDisplacement()));
		
		// Gänge anzeigen; ohne Gänge einmalig Hinweis zeigen
		String gearStr;
		// With no gears the text says unknown and a PreferenceDialog is shown under the key
		// "popupgang".
		if (vehicle.getGears().getCount() == 0) {
			gearStr = getString(Strings.gearsUnknown);
			PreferenceDialog.show(this, "popupgang", getString(Strings.gearPopupTitle), getString(Strings.gearPopupText));
		}
		else {
			// Automatic is tested before semi-automatic, e.g. 6 automatic gears give "6 " followed
			// by the automatic label.
			if (vehicle.getGears().isAutomatic())
				gearStr = vehicle.getGears().getCount() + " " + getString(Strings.gearsAutomatic);
			else if (vehicle.getGears().isSemiAutomatic())
				gearStr = vehicle.getGears().getCount() + " " + getString(Strings.gearsSemiAutomatic);
			else
				gearStr = vehicle.getGears().getCount() + " " + getString(Strings.gearsManual);
		}
		gears.setText(gearStr);
		
		benzin.setClickable(false);
		diesel.setClickable(false);

		// Exactly one box is checked here, before the listeners exist, so setting the initial
		// state fires no callbacks.
		if (vehicle.isPetrol()) {
			benzin.setChecked(true); diesel.setChecked(false);
		} else {
			benzin.setChecked(false); diesel.setChecked(true);
		}
		
		benzin.setClickable(true);
		diesel.setClickable(true);
		
		benzin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Checking petrol sets diesel to false, whose listener sets petrol to true again;
				// petrol is already true, so setChecked fires nothing more and the bounce stops.
				diesel.setClickable(false);
				diesel.setChecked(!isChecked);
				diesel.setClickable(true);	
			}
		});
		diesel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				benzin.setClickable(false);
				benzin.setChecked(!isChecked);
				benzin.setClickable(true);
			}
		});
		
		// Only reached at the end of onCreate; the test-protocol exit returns before this
		// registration.
		AppBase.getManager().addListener(this);
	}
	
	
	@Override
	protected void onDestroy() {
		// Clears the same Config flag that Erkennung clears in its onDestroy.
		Config.enabled = false;
		
		AppBase.getManager().removeListener(this);
		super.onDestroy();
	}
	
}
