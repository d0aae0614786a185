/*
 * Shows the saved tracks as a cover flow of preview images, with the date, start point, note and
 * distance of the selected track, and lets the user open, export or render, or delete it. onCreate
 * styles the views, reads whether secondary storage is ready and builds the delete dialog, then
 * calls setupCoverFlow. setupCoverFlow loads rows through loadTracks, drops those lacking files
 * and hands the rest to a ThumbnailAdapter. The list tracks, the adapter items and the cover flow
 * positions share one index. The selected index is stored in the archivPosition preference so the
 * screen reopens on that track.
 */
package com.valdatia.trackdrive.archiv;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prefs.Prefs;
import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.CustomDialog;
import app.ui.logging.AppLog;

import com.valdatia.commons.CoverFlow;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.trackdrive.IdRes;
import com.valdatia.trackdrive.RunData;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TrackDriveV2;
import com.valdatia.trackdrive.TrackTable;
import com.valdatia.trackdrive.ViewIds;
import com.valdatia.trackdrive.export.ExportTask;
import com.valdatia.trackdrive.videorender.gl.RenderActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class LadeBildschirm extends BaseActivity {

	CoverFlow coverFlow;

	/**
	 * Index i here must stay equal to adapter item i and cover flow position i, so removals are
	 * made in both lists together.
	 */
	ArrayList<ContentValues> tracks;

	private TextView dateView, startView, distanceView, detailView;

	/**
	 * The 24-hour time is appended after the locale date, giving a date followed by, for example,
	 * ", 14:05".
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Set in onCreate before setupCoverFlow runs; it decides whether deleteTrackFiles may fall
	 * back to the second storage root.
	 */
	private boolean useSecondaryStorage = false;

	ThumbnailAdapter adapter;

	/**
	 * Cleared in onDestroy, after which the export and toast calls that use it are no longer
	 * expected to run.
	 */
	Context context = this;

	CustomDialog deleteDialog;

	protected static final String separator = File.separator;

	/**
	 * Runs before leaving the screen and after most menu actions; it only delegates to
	 * Analytics.playClick.
	 */
	static void releaseResources() {
		Analytics.playClick();
	}

	/** Formatiert die angegebene Streckenlänge im kurzen Format. */
	private static String formatDistance(ContentValues track) {
		// Requires a "strecke" value, since it is unboxed into an int; the number and the unit
		// name both come from the user's distance units.
		int distance_m = track.getAsInteger("strecke");
		return AppBase.getPrefs().distanceUnits.formatDistanceShort(distance_m) + " "
				+ AppBase.getPrefs().distanceUnits.getShortDistanceName(distance_m);
	}

	/** Extrahiert die Bemerkung aus einem ContentValues*/
	private static String extractNote(ContentValues track) {
		String filename = track.getAsString("filename");
		if (filename == null) return "";
		else {
			// Example: "Tour(Alps)" splits into "Tour" and "Alps)", and the note becomes "Alps"; a
			// filename without "(" gives "". With a limit of 2, later parentheses stay inside the
			// note, but every ")" is removed.
			String[] parts = filename.split("\\(", 2); //Aufsplitten an der ersten Klammer
			if (parts.length > 1) return parts[1].replace(")", ""); //Limiter abschneiden
		}
		return "";
	}
	/** Extrahiert den Startpunkt aus einem ContentValues*/
	private String getStartPoint(ContentValues track) {
		// "nA" and the empty string are treated like a missing value and replaced by the localized
		// default text.
		String startpunktNeu = track.getAsString("startpunkt");
		if (startpunktNeu == null || startpunktNeu.contentEquals("nA")
				|| startpunktNeu.contentEquals("")) {
			return getString(StringRes.misc_startpoint);
		}
		return startpunktNeu;
	}

	private static long getTimestamp(ContentValues track) {
		// Unboxed from getAsLong, so each row must carry a "timestamp".
		return track.getAsLong("timestamp");
	}

	/**
	 * Lädt die Tracks aus der Datenbank und entfernt Einträge ohne Datei oder Bild.
	 * Gibt die Anzahl der Tracks zurück, oder -1, wenn nichts geladen werden konnte.
	 */
	private int loadTracks() {
		// A null result makes this method return -1; an empty list returns 0, and setupCoverFlow
		// treats both as "no tracks".
		tracks = TrackTable.loadTracks();

		if (tracks != null) {
			String secondaryDir = null;
			if (useSecondaryStorage) {
				secondaryDir = StorageManager.getCurrentDir();
			}
			String primaryDir = Environment.getExternalStorageDirectory().getPath();

			// After tracks.remove(i), the next row shifts into slot i, so --i makes the loop's ++i
			// look at it again. For example, removing index 2 of 5 moves the old index 3 into 2,
			// and 2 is checked next.
			for (int i = 0; i < tracks.size(); i++) {
				String filename = tracks.get(i).getAsString("filename");
				if (filename == null) {
					AppLog.error("Ein DB-Track-Eintrages hat einen fehlerhaften Dateinamen!");
					tracks.remove(i);
					--i;
					continue;
				}

				File file_dat = new File(primaryDir + StorageManager.getFolderName() + filename + separator, filename + ".dat");
				File file_dat2 = new File(secondaryDir + StorageManager.getFolderName() + filename + separator, filename + ".dat");

				// A row is kept only when its .dat file exists under at least one of the two
				// roots.
				if (!(file_dat.exists() || file_dat2.exists())) {
					AppLog.warning("Die Datei eines DB-Track-Eintrages existiert nicht! " + filename);
					tracks.remove(i);
					--i;
					continue;
				}

				File file_png = new File(primaryDir + StorageManager.getFolderName() + filename + separator, filename + ".png");
				File file_png2 = new File(secondaryDir + StorageManager.getFolderName() + filename + separator, filename + ".png");

				// The PNG is checked as well, because CoverItem loads the cover from this file.
				if (!(file_png.exists() || file_png2.exists())) {
					AppLog.warning("Das Bild eines DB-Track-Eintrages existiert nicht! " + filename);
					tracks.remove(i);
					--i;
					continue;
				}

			}
			AppLog.debug("Anzahl gefundener Tracks: " + tracks.size());
		} else {
			return -1;
		}
		return tracks.size();
	}

	/** Baut den Löschen-Dialog zusammen. */
	private void createDeleteDialog() {
		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);

		builder.setTitleText(getString(StringRes.archiv_deletetrack));
		builder.setMessageText(getString(StringRes.archiv_deletetrack_text));

		builder.setPositiveButtonText(getString(StringRes.yes), new DialogInterface.OnClickListener() {
			public void onClick(final android.content.DialogInterface dialog, final int which) {

				// Returns -1 when nothing is selected; the dialog then stays open and nothing is
				// deleted.
				int i = coverFlow.getSelectedItemPosition();
				if (i != -1) {
					// The same index is removed from tracks and from the adapter so the two lists
					// stay aligned.
					deleteTrackFiles(tracks.remove(i));
					adapter.removeItem(i);
					int savedPosition = getSavedPosition();
					// Keeps the stored index pointing at the same track. For example, with 5 saved
					// and 2 deleted, it becomes 4; if the saved track itself was deleted, it goes
					// back to 0.
					if (savedPosition == i) {
						// der gespeicherte Eintrag wurde gelöscht
						savePosition(0);
					} else if (savedPosition > i) {
						// die Nummer wird einen runter gesetzt
						savePosition(savedPosition - 1);
					}

					dialog.dismiss();
					DialogUtils.showShortToast(getApplicationContext(), getString(StringRes.archiv_deletetrack_done));
					// If the old index now lies past the end, updateInfo steps back to the last
					// track; an empty list hides the info views.
					updateInfo(coverFlow.getSelectedItemPosition());
				}
			}
		});

		builder.setNegativeButtonText(getString(StringRes.no), new DialogInterface.OnClickListener() {
			public void onClick(final android.content.DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
			}
		});

		deleteDialog = builder.create();
	}

	/**Löscht die Dateien zum angegebenen ContentValue Eintrag*/
	void deleteTrackFiles(ContentValues track) {
		String filename = track.getAsString("filename");
		if (filename == null) return;
		// Looks in the primary root first and in the secondary root only when it is in use; if
		// neither directory exists, the method returns before deleting files or the database row.
		String dir = Environment.getExternalStorageDirectory() + StorageManager.getFolderName() + filename + separator;
		if (!new File(dir).exists()) {
			if (useSecondaryStorage) {
				dir = StorageManager.getCurrentDir() + StorageManager.getFolderName() + filename + separator;
				if (!new File(dir).exists()) return; //Kann nicht gelöscht werden, da Ordner nicht vorhanden.
			} else return; //Kann nicht gelöscht werden, da Ordner nicht vorhanden.
		}

		File file_dat = new File(dir, filename + ".dat");
		if (file_dat.exists()) {
			file_dat.delete();
		}

		File file_png = new File(dir, filename + ".png");
		if (file_png.exists()) {
			file_png.delete();
		}

		String videoName = track.getAsString("videoName");
		if (videoName != null && !videoName.contentEquals("")) {
			File file_video = new File(dir, videoName + ".mp4");
			if (file_video.exists()) {
				file_video.delete();
			}
		}

		// File.delete removes a directory only when it is empty, so any other file left in it
		// keeps the folder.
		File dir_weg = new File(dir);
		if (dir_weg.exists()) {
			dir_weg.delete();
		}

		// The database row is deleted by its "_id" only after the files were handled, and only
		// when an id is present.
		Integer id = track.getAsInteger("_id");
		if (id != null) {
			TrackTable.deleteTrack(Integer.toString(id));
		}
	}

	int getSavedPosition() {
		return Prefs.tdPrefs.archivPosition.getValue();
	}

	public void setupCoverFlow() {

		// Any result of 0 or less, including -1 for a failed load, takes the empty branch below.
		int trackCount = loadTracks();

		// Den Button nach der Anzahl der Tracks anpassen
		if (trackCount > 0) {

			//Den angezeigten Track berechnen
			int showePosition = getSavedPosition();
			// A stored index beyond the current list falls back to the first track; for example, 7
			// with 5 tracks becomes 0.
			if (showePosition >= tracks.size()) showePosition = 0;

			// The adapter starts loading the shown item and its two neighbours right away.
			adapter = new ThumbnailAdapter(this, tracks, showePosition, useSecondaryStorage);
			adapter.setCurrentPosition(showePosition);
			coverFlow.setAdapter(adapter);

			coverFlow.setVisibility(View.VISIBLE);

			findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt).setEnabled(true);
			findViewById(ViewIds.menu).findViewById(ViewIds.save_video).setEnabled(true);
			findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt_delete).setEnabled(true);
			findViewById(ViewIds.menu).findViewById(ViewIds.applicationHome).setEnabled(true);

			updateInfo(0);

			// Selection callbacks also fire while flinging, so the info text and the preloading
			// follow the scroll.
			coverFlow.setCallbackDuringFling(true);

			coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// A tap opens a track only when it hits the centred selected view; a tap on a
					// side item just scrolls it into the centre.
					if (v == coverFlow.getSelectedView()) {
						openTrack(position);
					}
				}
			});

			coverFlow.setOnItemSelectedListener(itemSelectedListener);

			// Jumps to the stored track without animation, then refreshes the info text, replacing
			// the text set by updateInfo(0) above.
			coverFlow.setSelection(showePosition, false);
			updateInfo(showePosition);

		} else {
			// Keine Tracks vorhanden
			distanceView.setText(StringRes.gallery_track_error);
			// A height of 0 with weight 1.44f lets the error text take its weighted share of the
			// layout once the other views are gone.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.44f);
			distanceView.setLayoutParams(lp);
			startView.setText("");
			dateView.setText("");
			detailView.setText("");
			dateView.setVisibility(View.GONE);
			startView.setVisibility(View.GONE);
			detailView.setVisibility(View.GONE);

			findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt).setEnabled(false);
			findViewById(ViewIds.menu).findViewById(ViewIds.save_video).setEnabled(false);
			findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt_delete).setEnabled(false);
			findViewById(ViewIds.menu).findViewById(ViewIds.applicationHome).setEnabled(false);

			coverFlow.setVisibility(View.GONE);

		}
	}

	void openTrack(final int position) {

		// The track lives on external storage, so nothing opens unless that storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Stored before leaving so that the archive reopens on this track.
			savePosition(position);
			Bundle bundle = new Bundle();
			bundle.putBoolean("gotFile", true);
			bundle.putParcelable("parcel", tracks.get(position)); //Den Eintrag des Arrays öffnen
			Intent intent = new Intent(getApplicationContext(), TrackDriveV2.class);
			// The parcel carries the whole track row, and gotFile marks that a track is being
			// passed.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtras(bundle);
			startActivity(intent);
			LadeBildschirm.releaseResources();
			finish();
		} else {
			DialogUtils.showShortToast(this, getString(StringRes.sdcard_missing));
		}
	}

	void updateInfo(int position) {
		// Steps back one position at a time while the index is too large. For example, with 3
		// tracks, position 3 shows track 2; with none, position 0 recurses to -1 and reaches the
		// hiding branch.
		if (tracks.size() <= position) {
			updateInfo(position - 1);
			return;
		}
		if (position < 0) {
			distanceView.setText(StringRes.gallery_track_error);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.44f);
			distanceView.setLayoutParams(lp);
			startView.setText("");
			startView.setVisibility(View.GONE);
			dateView.setText("");
			dateView.setVisibility(View.GONE);
			detailView.setText("");
			detailView.setVisibility(View.GONE);

			findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt).setEnabled(false);
			findViewById(ViewIds.menu).findViewById(ViewIds.save_video).setEnabled(false);
			findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt_delete).setEnabled(false);
			findViewById(ViewIds.menu).findViewById(ViewIds.applicationHome).setEnabled(false);

			coverFlow.setVisibility(View.GONE);

			return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTimestamp(tracks.get(position)));
		String day = DateFormat.getDateFormat(context).format(new Date(calendar.getTimeInMillis()));
		String time = timeFormat.format(calendar.getTime());
		dateView.setText(day + ", " + time);
		startView.setText(getStartPoint(tracks.get(position)));
		detailView.setText(extractNote(tracks.get(position)));
		distanceView.setText(formatDistance(tracks.get(position)));
	}

	/**
	 * Keeps the adapter's current position in step with the selection so that preloadAround can
	 * tell the scroll direction.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			adapter.setCurrentPosition(position);
			updateInfo(position);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	void savePosition(int thePosition) {
		Prefs.tdPrefs.archivPosition.setValue(thePosition);
	}

	@Override
	public void onBackPressed() {
		// Closes the screen in this order: the release call, then the screen-closed callback, then
		// finish, and only then the default back handling.
		releaseResources();
		AppBase.getCallbacks().onScreenClosed();
		finish();
		super.onBackPressed();

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AppBase.getCallbacks().onScreenOpened();

		setContentView(IdRes.archiv_screen);
		TextView texview = (TextView) findViewById(ViewIds.headerText);
		ViewUtils.styleWhiteText(texview, 0.053f, false);
		texview.setText(StringRes.archiv_title);

		dateView = (TextView) findViewById(ViewIds.date);
		startView = (TextView) findViewById(ViewIds.start);
		coverFlow = (CoverFlow) findViewById(ViewIds.coverflow_custom);
		detailView = (TextView) findViewById(ViewIds.detail);
		distanceView = (TextView) findViewById(ViewIds.strecke);

		ViewUtils.styleRegularText(dateView, 0.05f);
		ViewUtils.styleRegularText(startView, 0.04f);
		ViewUtils.styleRegularText(distanceView, 0.05f);
		ViewUtils.styleRegularText(detailView, 0.04f);

		findViewById(ViewIds.menu).findViewById(ViewIds.backButton).setOnClickListener(clickListener);
		findViewById(ViewIds.menu).findViewById(ViewIds.applicationHome).setOnClickListener(clickListener);

		Button startB = (Button) findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt);
		startB.setOnClickListener(clickListener);
		startB.setText(StringRes.save_fahrt_start);
		ViewUtils.styleRegularText(startB, 0.064f);
		startB.setVisibility(View.VISIBLE);

		Button saveB = (Button) findViewById(ViewIds.menu).findViewById(ViewIds.save_video);
		saveB.setOnClickListener(clickListener);
		saveB.setText(StringRes.save_video);
		ViewUtils.styleRegularText(saveB, 0.064f);
		saveB.setVisibility(View.VISIBLE);

		Button deleteB = (Button) findViewById(ViewIds.menu).findViewById(ViewIds.save_fahrt_delete);
		deleteB.setOnClickListener(clickListener);
		deleteB.setText(StringRes.save_fahrt_delete);
		ViewUtils.styleRegularText(deleteB, 0.064f);
		deleteB.setVisibility(View.VISIBLE);

		findViewById(ViewIds.menu).findViewById(ViewIds.gmaps).setVisibility(View.GONE);

		// Must be set before createDeleteDialog and setupCoverFlow, because loadTracks and
		// deleteTrackFiles both read it.
		useSecondaryStorage = StorageManager.isSdReady();

		//Löschen Dialog zusammenbauen
		createDeleteDialog();

		// Coverflow aufbauen
		setupCoverFlow();

	}

	@Override
	protected void onDestroy() {
		// releaseAll marks every item released, so bitmaps that decoders deliver later are
		// recycled instead of shown.
		if (adapter != null) {
			adapter.releaseAll();
			adapter = null;
		}
		coverFlow = null;
		context = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu key opens the custom menu screen instead; returning false keeps the system
		// options menu from appearing.
		CustomMenuActivity.start(this, RunData.customMenu);
		LadeBildschirm.releaseResources();
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Prefs.clickPrefs.resetClicked();
	}

	/**
	 * Back and open return early without calling releaseResources; unknown ids also return, and
	 * every other button falls through to it at the end.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int vId = v.getId();
			if (vId == ViewIds.backButton) {
				onBackPressed();
				return;
			} else if (vId == ViewIds.applicationHome) {
				CustomMenuActivity.start(LadeBildschirm.this, RunData.customMenu);
			} else if (vId == ViewIds.save_fahrt) {
				openTrack(coverFlow.getSelectedItemPosition());
				return;
			} else if (vId == ViewIds.save_video) {
				//Laden können wir nur wenn die Karte vorhanden ist
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// The track is read when the button is clicked; the render choice reads the
					// selection again when its button is pressed.
					final ContentValues track = tracks.get(coverFlow.getSelectedItemPosition());

					// Without a video name, export starts at once; otherwise a dialog offers
					// export or a new render in RenderActivity.
					if (!TrackFileUtil.hasVideo(track)) {
						new ExportTask(context).execute(track);
					} else {
						CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(LadeBildschirm.this);

						builder.setTitle(StringRes.video_exists_title);
						builder.setMessage(StringRes.video_exists_text);

						builder.setPositiveButton(StringRes.video_export, new DialogInterface.OnClickListener() {
							public void onClick(final android.content.DialogInterface dialog, final int which) {
								dialog.dismiss();
								new ExportTask(context).execute(track);
							}
						});

						builder.setNegativeButton(StringRes.video_render, new DialogInterface.OnClickListener() {
							public void onClick(final android.content.DialogInterface dialog, final int whichButton) {
								dialog.dismiss();
								Bundle bundle = new Bundle();
								bundle.putBoolean("gotFile", true);

								bundle.putParcelable("parcel", tracks.get(coverFlow.getSelectedItemPosition())); //Den Eintrag des Arrays öffnen

								Intent intent = new Intent(getApplicationContext(), RenderActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
						CustomDialog dialog = builder.create();
						dialog.show();
					}
				} else {
					DialogUtils.showShortToast(context, getString(StringRes.sdcard_missing));
				}
			} else if (vId == ViewIds.save_fahrt_delete) {
				//Löschen können wir nur wenn die Karte vorhanden ist
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					deleteDialog.show();
				} else {
					DialogUtils.showShortToast(context, getString(StringRes.sdcard_missing));
				}
			} else {
				return;
			}
			LadeBildschirm.releaseResources();
		}
	};
}
