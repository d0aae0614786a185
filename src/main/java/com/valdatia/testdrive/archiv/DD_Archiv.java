/*
 * Lists every saved measurement as a two-line text row. A tap opens the entry in the analysis
 * screen, and a long press deletes it after a confirmation dialog. loadList always replaces runs
 * and the adapter together, so a list position indexes the same entry in runs; both click
 * listeners rely on that. onResume reloads the list each time the screen comes back and scrolls to
 * the first visible row that onPause stored in the preferences. openRun reads the full measurement
 * and its samples by the datum key, puts them into the shared TestDriveState and then starts the
 * analysis.
 */
package com.valdatia.testdrive.archiv;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatia.testdrive.DD_Analyse;
import com.valdatia.testdrive.DynamicDrive;
import com.valdatia.testdrive.DynamicDriveDb;
import com.valdatia.testdrive.LayoutIds;
import com.valdatia.testdrive.LoadHistoryTask;
import com.valdatia.testdrive.MeasurementResult;
import com.valdatia.testdrive.ScaleLabels;
import com.valdatia.testdrive.StringIds;
import com.valdatia.testdrive.TestDriveState;
import com.valdatia.testdrive.ViewIds;

import java.util.ArrayList;

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui.CustomDialog;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;

/**
 * Archiv der gespeicherten Messungen. Ein Eintrag wird in den Slot der aktuellen Messung geladen
 * und in der Analyse geoeffnet; ein langer Druck loescht ihn.
 */
public class DD_Archiv extends BaseActivity {

	/**
	 * Bound once to the same view; only its adapter is swapped by loadList.
	 */
	private ListView list;
	/**
	 * Registered as the list's empty view, so it shows whenever runs has no rows.
	 */
	private TextView emptyText;

	/**
	 * Kerndaten der Messungen, neueste zuerst, in der Reihenfolge der Liste.
	 */
	private ArrayList<ContentValues> runs = new ArrayList<ContentValues>();

	/**
	 * Only wires up the views; the data is loaded in onResume, and the listeners read the runs
	 * field at click time rather than capturing a list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(LayoutIds.archivLayout);

		TextView title = (TextView) findViewById(ViewIds.titleText);
		title.setText(StringIds.archivTitle);
		ViewUtils.styleWhiteText(title, 0.053f, false);

		emptyText = (TextView) findViewById(ViewIds.emptyText);
		emptyText.setText(StringIds.archivEmpty);

		list = (ListView) findViewById(ViewIds.archivList);
		list.setEmptyView(emptyText);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position comes from the adapter built in loadList, so it indexes runs
				// directly.
				openRun(runs.get(position));
				Analytics.playClick();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askDelete(runs.get(position));
				Analytics.playClick();
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});

		((ImageButton) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.playClick();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up measurements that changed while the screen was
		// hidden.
		loadList();
		// Springt an die zuletzt sichtbare Stelle der Liste
		int position = Prefs.DdPrefs.archivPosition.getValue();
		// The stored position can point past the end after entries were removed; then the list
		// stays at the top where setAdapter left it.
		if (position < runs.size()) {
			list.setSelection(position);
		}
	}

	@Override
	protected void onPause() {
		// Stored in the preferences, so the next onResume can scroll back here even after the
		// activity was recreated.
		Prefs.DdPrefs.archivPosition.setValue(list.getFirstVisiblePosition());
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only adds the click sound; passing the event on to super keeps the normal back behaviour
		// of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Analytics.playClick();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Liest alle Messungen und baut die Zeilen der Liste.
	 */
	private void loadList() {
		// A null result is treated as an empty archive, so the loop and the click listeners never
		// see null.
		ArrayList<ContentValues> all = DynamicDriveDb.getAllMeasurements();
		runs = (all != null) ? all : new ArrayList<ContentValues>();

		ArrayList<String> rows = new ArrayList<String>(runs.size());
		for (ContentValues cv : runs) {
			rows.add(rowText(cv));
		}
		// A fresh adapter built in the same order as runs keeps row positions and runs indexes in
		// step.
		list.setAdapter(new ArrayAdapter<String>(this, LayoutIds.archivRow, rows));
	}

	/**
	 * Datum, Testart, Messbereich und Ergebnis einer Messung in zwei Zeilen.
	 */
	private String rowText(ContentValues cv) {
		// Missing or non-numeric values read as 0 through asInt, so an unknown modus gets the
		// acceleration title from titleOf.
		int modus = asInt(cv, "modus");
		int left = asInt(cv, "borderLeft");
		int right = asInt(cv, "borderRight");

		String range;
		String result;
		// For modus 3, borderRight holds a distance instead of a speed; the ScaleLabels mile label
		// is used when one exists, otherwise the distance is formatted in the chosen units.
		if (modus == 3) {
			String mile = ScaleLabels.mileLabel(right);
			range = (mile != null) ? mile
					: AppBase.getPrefs().distanceUnits.formatDistance(right) + " "
							+ AppBase.getPrefs().distanceUnits.getDistanceAbbrev(right);
		} else {
			// All other modes show the speed window, e.g. borders 0 and 100 become the two
			// formatted values joined by " - " followed by the unit abbreviation.
			range = AppBase.getPrefs().speedUnits.formatValue(left) + " - "
					+ AppBase.getPrefs().speedUnits.formatValue(right) + " "
					+ AppBase.getPrefs().speedUnits.getUnitAbbrev();
		}
		if (modus == 4) {
			// Bremsweg als Ergebnis der Verzoegerung
			float strecke = asFloat(cv, "strecke");
			result = AppBase.getPrefs().distanceUnits.formatDistance(strecke) + " "
					+ AppBase.getPrefs().distanceUnits.getDistanceAbbrev(strecke);
		} else {
			// resultTime is stored in milliseconds; 5432 becomes 5.432 before twoDecimalFormat
			// renders it.
			result = ViewUtils.twoDecimalFormat.format(asFloat(cv, "resultTime") / 1000f) + " "
					+ getString(StringIds.UNIT_SECONDS);
		}

		// A locality of "-" counts as missing, so no comma is appended after the date.
		String locality = cv.getAsString("locality");
		return DynamicDrive.formatDateTime(asLong(cv, "datum"), 0)
				+ ((locality != null && !locality.equals("-")) ? ", " + locality : "")
				+ "\n" + getString(titleOf(modus)) + "  " + range + "  " + result;
	}

	/**
	 * Laedt die Messung mit ihren Samples in den Slot der aktuellen Messung und oeffnet die
	 * Analyse. Die Vergleichsslots werden wie nach einer Messung neu gefuellt.
	 */
	private void openRun(ContentValues run) {
		// datum is the key that links a list row to the full measurement and to its samples.
		long datum = asLong(run, "datum");
		ContentValues data = DynamicDriveDb.getMeasurementByDatum(datum);
		ArrayList<ContentValues> samples = DynamicDriveDb.getSamples(datum);
		// When either read fails, TestDriveState is left untouched and the user only sees a toast.
		if (data.size() == 0 || samples == null) {
			DialogUtils.showShortToast(this, getString(StringIds.archivNoSamples));
			return;
		}
		MeasurementResult result = MeasurementResult.fromRows(samples, data);
		int modus = asInt(run, "modus");

		TestDriveState state = TestDriveState.getInstance();
		// Every slot from bestRunSlot through lastRecentSlot, inclusive, is emptied, so no earlier
		// result stays beside the loaded one.
		for (int m = TestDriveState.bestRunSlot; m <= TestDriveState.lastRecentSlot; m++) {
			state.addResult(null, m);
		}
		// The test index, type and borders are taken from the stored run after the main result is
		// set; the view mode marks the state as coming from the archive.
		state.addResult(result, TestDriveState.MAIN_LAYER);
		state.setTestIndex(modus);
		state.setTestType(typeOf(modus));
		state.setLeftValue(result.getBorderLeft());
		state.setRightValue(result.getBorderRight());
		state.setViewMode(TestDriveState.ViewMode.Archiv);
		state.attach(this);

		new LoadHistoryTask().execute();

		Intent intent = new Intent(this, DD_Analyse.class);
		// With SINGLE_TOP, an analysis screen already at the top of the stack is reused instead of
		// a second one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// No transition animation, so the switch is immediate.
		overridePendingTransition(0, 0);
	}

	/**
	 * The dialog message is the run's row text, so the user sees which entry goes; Cancel has no
	 * listener and only closes the dialog.
	 */
	private void askDelete(final ContentValues run) {
		new CustomDialog.DialogBuilder(this)
				.setTitle(StringIds.archivDeleteQuestion)
				.setMessageText(rowText(run))
				.setPositiveButton(StringIds.archivDelete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Der Verlauf haengt am Datum, die Messung an der _id
						DynamicDriveDb.deleteMeasurement(asLong(run, "datum"), asInt(run, "_id"));
						// Rebuilds runs and the adapter, so positions stay in step after the
						// deletion.
						loadList();
						Analytics.playClick();
					}
				})
				.setNegativeButton(StringIds.archivCancel, null)
				.create().show();
	}

	/**
	 * Maps the stored modus to the test type; 1 and every unknown value, including 0 for a missing
	 * column, yield BESCHLEUNIGUNG.
	 */
	private static TestDriveState.TestType typeOf(int modus) {
		switch (modus) {
		case 2:
			return TestDriveState.TestType.ELASTIZITAET;
		case 3:
			return TestDriveState.TestType.QUARTERMILE;
		case 4:
			return TestDriveState.TestType.VERZOEGERUNG;
		case 5:
			return TestDriveState.TestType.CHALLENGE;
		case 1:
		default:
			return TestDriveState.TestType.BESCHLEUNIGUNG;
		}
	}

	/**
	 * Same mapping as typeOf but to a title string id; unknown values get the acceleration title.
	 */
	private static int titleOf(int modus) {
		switch (modus) {
		case 2:
			return StringIds.elasticityTitle;
		case 3:
			return StringIds.quarterMileTitle;
		case 4:
			return StringIds.decelerationTitle;
		case 5:
			return StringIds.challengeTitle;
		case 1:
		default:
			return StringIds.accelerationTitle;
		}
	}

	/**
	 * getAllMeasurements liefert Zahlen als Long oder Double, NULL als null.
	 */
	private static int asInt(ContentValues cv, String key) {
		// Anything that is not a Number, such as null or a String, reads as 0; a Double such as
		// 3.7 becomes 3 through intValue.
		Object o = cv.get(key);
		return (o instanceof Number) ? ((Number) o).intValue() : 0;
	}

	/**
	 * Same fallback to 0 as asInt; used for the datum timestamps.
	 */
	private static long asLong(ContentValues cv, String key) {
		Object o = cv.get(key);
		return (o instanceof Number) ? ((Number) o).longValue() : 0;
	}

	/**
	 * Same fallback to 0, so a missing resultTime shows as 0 seconds.
	 */
	private static float asFloat(ContentValues cv, String key) {
		Object o = cv.get(key);
		return (o instanceof Number) ? ((Number) o).floatValue() : 0;
	}
}
