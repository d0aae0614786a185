package com.valdatia.cardataservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.commons.car.Car;
import com.valdatia.commons.car.CarFactory;
import com.valdatia.commons.car.GearRatios;
import com.valdatia.commons.car.PidSet;
import com.valdatia.commons.database.CarDatabase;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.main.CarDataListener;
import com.valdatia.commons.main.CarDataProvider;
import com.valdatia.commons.main.LicenseStatus;
import com.valdatia.commons.main.OrderListener;

import java.util.ArrayList;

/**
 * Service welcher Daten des OBD2 Adapters erhält und an die Apps verteilt.
 * Die Apps erhalten nur eine Referenz auf das Interface CarDataProvider.
 */
public class CarDataService extends Service implements CarDataProvider {

	/**
	 * Static, so other components can read it without a bound instance. It is set true at the end
	 * of onCreate and false in onDestroy.
	 */
	public static boolean running = false;

	/**
	 * Static and shared by every instance. getGang returns this start value until setGang is first
	 * called.
	 */
	private static int gang = 301;

	private Car carObject;

	// Objekt welches die Nachrichten vom Adapter verarbeitet
	ObdProcessor recognizer;

	private final IBinder binder = new CarDataBinder(this);

	private ArrayList<CarDataListener> listeners = new ArrayList<CarDataListener>();

	OrderListener orderListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// erzeugen von Objekten die in weiteren Klassen genutzt werden sollen
		recognizer = new ObdProcessor(this, handler);

		// Aus den Prefs das letzt genutzte (wenn vorhanden) Auto finden und
		// setzen
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String lastautofin;
		// An empty string means no car has been selected yet, because selectCar writes this key. A
		// default car is then created instead of loading one from the database.
		lastautofin = prefs.getString("lastcarobjfin", "");
		if ("".equals(lastautofin)) // neues Auto erzeugen
			carObject = new CarFactory().createDefault();
		else {
			getApplicationContext();
			carObject = CarDatabase.load(lastautofin);
		}
		running = true;
		// The same listener object is unregistered in onDestroy. prefsListener must stay the same
		// instance between the two calls.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}

	@Override
	public void onDestroy() {
		Log.e("test","CDS onDestroy");
		// unregister prefs listener
		PreferenceManager
				.getDefaultSharedPreferences(AppHelper.getContext())
				.unregisterOnSharedPreferenceChangeListener(prefsListener);
		running = false;
		// The order is cancelled before shutdown. Afterwards recognizer is null, so getStatus
		// returns 0 and the null-checked control methods do nothing.
		recognizer.cancelOrder();
		recognizer.shutdown();
		recognizer = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	// Steuer Methoden für Activity

	// Variablen für Erkennung

	RecognitionState state = new RecognitionState(this);

	/**
	 * Clears the data collected for recognition. With vin set to "", startRecognition falls back
	 * to "fz1".
	 */
	protected final void resetState() {
		state.vin = "";
		state.pids1 = 0;
		state.pids2 = 0;
		state.pids3 = 0;
		state.extraPid = 0;
	}

	protected final void setExtraPid(int extra) {
		state.extraPid = extra;
	}

	protected final void setVin(String vin) {
		state.vin = vin;
	}

	protected final void setPid1(int pid1) {
		state.pids1 = pid1;
	}

	protected final void setPid2(int pid2) {
		state.pids2 = pid2;
	}

	protected final void setPid3(int pid3) {
		state.pids3 = pid3;
	}

	// Handler für das Message-Handling

	private final Handler handler = new ServiceHandler(this);

	/**
	 * Startet die Erkennung des Fahrzeugs mit den gesammelten Daten
	 */
	protected final void startRecognition() {
		Car foundCar = null;
		// Any VIN that is not exactly 17 characters long, including an empty one, is replaced by
		// "fz1". All such cars therefore share one database entry.
		if (state.vin.equals("") || state.vin.length() != 17)
			state.vin = "fz1";
		String ekfin = state.vin;
		int lPids1 = state.pids1;
		int lPids2 = state.pids2;
		int lPids3 = state.pids3;
		// Prüfen ob das Fahrzeug bereits bekannt ist
		if (CarDatabase.contains(ekfin)) { // Fahrzeug bereits bekannt
			// laden des bekannten Autos aus der db
			getApplicationContext();
			foundCar = CarDatabase.load(ekfin);
			// Prüfen ob sich die PID's geändert haben
			PidSet lPids = foundCar.getPids();

			// If any of the three PID masks differs, the car is saved with the new masks and
			// loaded again, so the selected car carries the current PidSet.
			if ((lPids1 == lPids.pids1 && lPids2 == lPids.pids2 && lPids3 == lPids.pids3) == false) {
				// Pids haben sich geändert:
				// Fahrzeug mit den neuen Pids speichern
				CarDatabase.save(ekfin, -1, foundCar.getName(), foundCar.getGearRatios()
						.encode(), foundCar.getFuelType(), foundCar.getWeight(),
						foundCar.getPower(), lPids1, lPids2, lPids3);
				// gespeichertes Fahrzeug erhalten und zum Auswählen nutzen
				getApplicationContext();
				foundCar = CarDatabase.load(ekfin);
				selectCar(foundCar);
			} else
				// Pids haben sich nicht geändert
				selectCar(foundCar);
		} else {
			// Unbekanntes Fahrzeug
			AppHelper.recognitionActive = true;
			// Unknown car: selectCar is not called here. The Erkennung activity gets the FIN and
			// the PID masks instead. NEW_TASK is required to start an activity from a Service
			// context.
			Intent i = new Intent(AppHelper.getContext(), Erkennung.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Activity über
														// Service starten
			i.putExtra("findekfin", ekfin);
			i.putExtra("pids1", lPids1);
			i.putExtra("pids2", lPids2);
			i.putExtra("pids3", lPids3);
			startActivity(i);
		}
	}

	// Methoden für Listener

	@Override
	public final Car getCar() {
		return carObject;
	}

	@Override
	public final Car getCarByFin(String fin) {
		getApplicationContext();
		return CarDatabase.load(fin);
	}

	@Override
	public final int getGang() {
		return gang;
	}

	@Override
	public final int getStatus() {
		if (recognizer == null)
			return 0;
		return recognizer.status;
	}

	/**
	 * Listener anhängen
	 */
	@Override
	public final void registerListener(CarDataListener dldc) {
		if (dldc == null)
			throw new NullPointerException(
					"der listener der reg werden soll ist NULL");
		// Duplicates are ignored, so each listener is notified once per event.
		if (!listeners.contains(dldc)) {
			listeners.add(dldc);
		}
	}

	/**
	 * Listener abhängen
	 */
	@Override
	public final void unregisterListener(CarDataListener dldc) {
		if (dldc == null)
			throw new NullPointerException(
					"der listener der unreg werden soll ist NULL");
		listeners.remove(dldc);
	}

	/**
	 * Setzt den Gang und informiert die Listener
	 */
	public final void setGang(int f) {
		gang = f;

		int i = gang;
		// Null entries are removed in place. The j-- stops the element that shifts into slot j
		// from being skipped.
		for (int j = 0; j < listeners.size(); j++) {
			CarDataListener dldc = listeners.get(j);
			if (dldc == null) {
				listeners.remove(j);
				j--;
			} else {
				dldc.onGangChanged(i);
			}
		}
	}

	/**
	 * Information der Listener über ein neues Auto
	 * 
	 * @param aawf
	 *            neu anzumeldendes Auto
	 */
	@Override
	public final void selectCar(Car aawf) {
		if (recognizer != null) {
			getApplicationContext();
			recognizer.setCar(aawf);

		}
		carObject = aawf;
		// Persisted with apply(), which writes asynchronously. onCreate restores the car from this
		// key.
		PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putString("lastcarobjfin", aawf.getFin()).apply();
		for (int j = 0; j < listeners.size(); j++) {
			CarDataListener dldc = listeners.get(j);
			if (dldc == null) {
				listeners.remove(j);
				j--;
			} else {
				dldc.onCarChanged(aawf);
			}
		}
	}

	@Override
	public final boolean placeOrder(final OrderListener app,
			final int[] ekpids1, final int[] ekpids2) {
		if (app == null)
			throw new NullPointerException(
					"der listener f\u00fcr die Bestellung ist NULL");
		recognizer.placeOrder(ekpids1, ekpids2);
		// Only one order listener is kept. A later placeOrder or updateOrder replaces it.
		orderListener = app;
		return true;
	}

	@Override
	public final boolean updateOrder(final OrderListener app,
			final int[] ekpids1, final int[] ekpids2) {
		if (app == null)
			throw new NullPointerException(
					"der listener f\u00fcr die Bestellung ist NULL");
		recognizer.updateOrder(ekpids1, ekpids2);
		orderListener = app;
		return true;
	}

	@Override
	public final void cancelOrder() {
		// The listener is cleared even when the recognizer is already gone.
		orderListener = null;
		if (recognizer != null)
			recognizer.cancelOrder();
	}

	@Override
	public final void pauseProcessing() {
		if (recognizer != null)
			recognizer.pause();
	}

	@Override
	public final void resumeProcessing() {
		if (recognizer != null)
			recognizer.resume();
	}

	@Override
	public final void startLogging() {
		// While the license is LOCKED, the call is silently ignored.
		if (AppHelper.getLicenseStatus() != LicenseStatus.LOCKED && recognizer != null)
			recognizer.startLogging();
	}

	@Override
	public final void stopLogging() {
		if (recognizer != null)
			recognizer.stopLogging();
	}

	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PrefsChangeListener(
			this);

	/**
	 * Berechnen des Ganges ohne Auf bzw. Abrunden
	 */
	@Override
	public final void calculateGears(float[] ratios, short[] rpms, byte[] gears,
			int count, Car car) {
		int start = 1;

		// Gang auf 0 setzen wenn mehr als 2.5% vom vorherigen Wert
		// abgewichen wird
		GearRatios gr = car.getGearRatios();
		// Sample 0 has no predecessor to compare with, so it always gets gear 0 and the loop
		// starts at 1.
		gears[0] = 0;
		for (int m = 1; m < count; m++) {
			if (ratios[m] == 0f) {
				gears[m] = 0;
				continue;
			}
			// The & 0xFFFF reads the short as unsigned, e.g. -25536 becomes 40000. Below 1000 rpm
			// no gear is assigned.
			if ((rpms[m] & 0xFFFF) < 1000) {
				gears[m] = 0;
				continue;
			}
			// Example: ratio 30 at 2000 rpm gives 15, and ratio 31 at 2000 rpm gives 15.5. Then c
			// = |1 - 15/15.5| ≈ 0.032, which is above 0.025, so the gear becomes 0.
			float v = ratios[m - 1] * 1000f / (rpms[m - 1] & 0xFFFF);
			float v2 = ratios[m] * 1000f / (rpms[m] & 0xFFFF);
			float c = Math.abs(1f - v / v2);
			if (c > 0.025f) {
				gears[m] = 0;
				continue;
			}
			gears[m] = (byte) gr.getGear(ratios[m], rpms[m]);
		}
		// Entfernen einzelner falsch erkannter Gänge

		int cm1 = count - 1;
		// Runs left to right, so a corrected value is already used in the next comparison. Needs
		// count >= 3 to do anything.
		for (int zä = 1; zä < cm1; zä++) {
			if (gears[zä - 1] != gears[zä] && gears[zä] != gears[zä + 1]) {
				if (gears[zä + 1] == gears[zä - 1]) {
					gears[zä] = gears[zä - 1]; // 7;8;7 -> 7;7;7
				} else {
					gears[zä] = 0; // 5;1;2 -> 5;0;2
				}
			}
		}

		// Example: 3;5;5;4 becomes 3;3;3;4. v + 2 stays below count because v < count - 2.
		int end = count - 2;
		// Gänge korrigieren: zwei einzelne abweichende Werte übernehmen den vorherigen Gang
		for (int v = start; v < end; v++) {
			if ((gears[v - 1] != gears[v])
					&& (gears[v] == gears[v + 1])
					&& (gears[v + 1] != gears[v + 2])) {
				gears[v] = gears[v - 1];
				gears[v + 1] = gears[v - 1];

			}
		}
	}

}
