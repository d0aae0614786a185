package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;
import app.car.model.CarObject;
import app.car.model.PidSupport;
import obd.connection.Config;
import obd.connection.DeviceListener;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import com.valdatia.commons.database.VehicleDatabase;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.panels.BaseDialog;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.panels.NameInputDialog;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.panels.UniProDialog;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.panels.ManualInputDialog;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.panels.WheelDialog;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.TypePicker;

/**
 * Panel Nr.	Name
 * 1	Protokollauswahl
 * 2	Automarke/-modell wählen
 * 3	Leistung/Getriebe wählen
 * 4	Benennung des Autos
 */
public class Erkennung extends BaseActivity implements DeviceListener {
	
	/**
	 * Selections gathered by the panels. The values -1, "" and null mean "not chosen yet".
	 */
	public static final class VehicleRequest {
		public boolean pending = false;
		
		public String brand = "";
		public int modelId = -1;
		public int fuelType = -1;
		public int oemId = -1;
		public VehicleModel model = null;
		public String modelName = "";
		public TypePicker.ListItem engineInfo = null; // may be null
		public int displacement = -1;
		public String description = "";
		public PidSupport pids;
		public String fin = "";
		public int protocol = 0;
		
		
		/**
		 * Needs a non-null model. Power is converted from PS to kW, for example 136 PS / 1.359622
		 * gives about 100.0 kW.
		 */
		public void updateDescription() {
			// brand, model name and power
			float powerKw = (float) (model.ps / 1.359622);
			String units = AppBase.getUnits().power.format(powerKw) + " " + 
				AppBase.getUnits().power.getUnit();
			description = brand + " " + modelName + " - " + units;
		}
		
		
		/**
		 * When no model is set, displacement keeps whatever the caller stored. oemId and motorId
		 * become 0. The saved row is then reloaded by FIN, gets the PID support and becomes the
		 * current car.
		 */
		public void saveToDatabase() {
			boolean automaticGearbox;
			int motorId;
			
			if (model != null) {
				// displacement and motor ID of the selected model
				displacement = model.displacement;
				motorId = model.id;
			}
			else {
				// no model selected
				oemId = 0;
				motorId = 0;
			}
			
			// a selected engine overrides the motor ID
			if (engineInfo != null) {
				automaticGearbox = engineInfo.automatic; 
				motorId = engineInfo.motorId;
			}
			else {
				automaticGearbox = false;
			}

			// The gearbox flag is stored as 1 (automatic) or 0.
			VehicleDatabase.saveVehicle(fin, oemId, motorId, automaticGearbox?1:0, 
					description, fuelType, displacement);
			CarObject vi = VehicleDatabase.loadVehicle(fin, AppBase.getContext());
			
			vi.setEngineInfo(pids);
			AppBase.getManager().setCurrentCar(vi);
		}
	}
	
	VehicleRequest request = new VehicleRequest();
	
	// panelContainer
	LinearLayout panelContainer;
	// Panels zum Berechnen der Werte
	BaseDialog firstPanel, secondPanel, thirdPanel, fourthPanel;
	BaseDialog currentPanel;
	
	

	@Override public void onProtocolSelected(CarObject car) { }

	@Override
	public void onStatusChanged(ConnectionStatus status) {
		// Any state other than connected with the engine on or off closes the detection.
		if (status != ConnectionStatus.verbunden_motor_an
			&& status != ConnectionStatus.verbunden_motor_aus) {
			finish();
		}
		
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnecting() {
	}
	
	@Override public void onReady() { }
	
	// CarObject mit Infos ueber das Auto
	CarObject vehicleInfo;
	
	
	
	//--------------------------------------------//
	//-- Übergänge zwischen den Panels
	public void showFirstPanel() {
		showPanel(firstPanel);
	}
	public void showSecondPanel() {
		showPanel(secondPanel);
	}
	public void showThirdPanel() {
		showPanel(thirdPanel);
	}
	public void showFourthPanel() {
		showPanel(fourthPanel);
	}
	
	/**
	 * The panel must not be null. The previous panel is paused before the new one is shown and its
	 * view is replaced.
	 */
	void showPanel(BaseDialog panel) {
		if (currentPanel != null) {
			currentPanel.onPause();
		}
		currentPanel=panel;
		currentPanel.onShow();
		
		// Text des Bestättigtenbuttons nach dem Panel definieren
		String strB = currentPanel.getTitle();
		confirmButton.setText(strB);
		confirmButton.setEnabled(strB!=""); // not clickable with empty title
		
		panelContainer.removeAllViews();
		View root = currentPanel.getRoot();	
		panelContainer.addView(root);
		panelContainer.invalidate();
	}
	
	//--------------------------------------------//
	//-- Buttons
	Button confirmButton; // Bestätigungsbutton
	
	/**
	 * Saving comes first, so the current car is set before the activity closes. The upload is
	 * skipped in ELM mode.
	 */
	public void submitAndFinish() {
		request.saveToDatabase();
			
		// upload detectable cars to the web server
		if (!Prefs.GeneralPrefs.elm.getValue()) {
			new VehicleLookupTask(getApplicationContext()).execute(request);
		}
		
		finish();
	}
	/**
	 * leitet den Zurück-Button an das aktuelle Panel weiter
	 */
	@Override
	public void onBackPressed() {
		// Back never finishes the activity here; the panel decides what happens.
		if (currentPanel != null) {
			currentPanel.onBack();
		}
	}
    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // hw-volume

        // Daten vom Intent holen
	    Bundle bundle = getIntent().getExtras();
	    // The bundle and the "findekfin" string are required; without them the activity fails at
	    // creation.
	    if (bundle == null) {
	    	throw new IllegalArgumentException("FinDek Intent hat kein Bundle");
	    }
	    String fin = bundle.getString("findekfin");
	    if (fin==null) {
	    	throw new IllegalArgumentException("FinDek Intent hat keinen String");
	    }
	    // An empty FIN is replaced by "fz1", so the database row always has a key.
	    if (fin.contentEquals("")) {
	    	fin = "fz1";
	    }
	    request.fin = fin;
	    request.pids = (PidSupport)bundle.getSerializable("pids"); 
	    request.protocol = bundle.getInt("protok");
        
	    // The current car is read before the layout because the car name and panel 3 depend on it.
	    vehicleInfo = AppBase.getManager().getCurrentCar();
	    setContentView(Layouts.erkennung);
	    
	    // panel container
	    panelContainer = (LinearLayout) findViewById(Ids.panelContainer);
		
		// Autoname
		TextView autoname = (TextView) findViewById(Ids.carName);
		autoname.setText(vehicleInfo.getDisplayName());
		ViewUtils.scaleText(
			findViewById(Ids.carName), 0.053F);
		
		// Zurückbutton
		ImageButton backbutton = (ImageButton) findViewById(Ids.backButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentPanel != null) {
					currentPanel.onBack();
				}
				Analytics.trackClick();
			}
		});
		
		// Bestätigungsbutton	
		confirmButton = (Button) findViewById(Ids.confirmButton);
		// Stays disabled until showPanel sets a title.
		confirmButton.setEnabled(false);
		ViewUtils.scaleText(
				confirmButton, 0.064F);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(currentPanel != null) {
					currentPanel.onSave();
				}
				Analytics.trackClick();
			}
		});

		// Panels + Reihenfolge
		if (!Prefs.GeneralPrefs.elm.getValue()) {
			// Panel 1 - protocol selection
			firstPanel = new UniProDialog(this, panelContainer);
			// Panel 2 - select manufacturer
			secondPanel = new WheelDialog(this, request, panelContainer);
		}
		// Panel 3 - enter power and gears
		thirdPanel = new ManualInputDialog(this, 
			vehicleInfo, panelContainer, request);
		// Panel 4 - car naming
		fourthPanel = new NameInputDialog(this, panelContainer, request);
		
		// Startpanel festlegen: zweites Panel bei BMW, drittes wenn nur elm, sonst erstes
		BaseDialog currentP;
		// ELM mode takes precedence over the BMW setting, since panel 2 only exists outside ELM mode.
		if(Prefs.GeneralPrefs.bmw.getValue() && !Prefs.GeneralPrefs.elm.getValue()) {
			currentP = secondPanel;
		} else {
			if (Prefs.GeneralPrefs.elm.getValue()) {
				currentP = thirdPanel;
			} else {
				currentP = firstPanel;
			}
		}
		showPanel(currentP);
		
		// Removed again in onDestroy.
		AppBase.getManager().addListener(this);
    }
	
	//----------------------------------------------------------------------
	// Panels freigeben und Listener abmelden
	@Override
	protected void onDestroy() {
		// Cleared whenever this activity ends, whichever way it is closed.
		Config.enabled = false;
		if (firstPanel != null) {
			firstPanel.detach();
		}
		if (secondPanel != null) {
			secondPanel.detach();
		}
		// Panels 3 and 4 are always created; panels 1 and 2 exist only outside ELM mode.
		thirdPanel.detach();
		fourthPanel.detach();
		
		AppBase.getManager().removeListener(this);
		super.onDestroy();
	}

}
