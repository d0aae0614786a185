/*
 * Runs timed diagnostic sessions from four buttons and mails the collected lines to support.
 * runTest shows a progress dialog that cannot be cancelled, runs an optional pre step, and
 * schedules a runnable on the shared static handler. After the given number of seconds that
 * runnable runs the optional post step, writes the buffer to a CSV file in the external cache,
 * opens a send chooser and dismisses the dialog. Tests 3 and 4 use the pre step to schedule
 * onPermissionResultWithFlag calls at fixed offsets, and the post step to call connectDevice;
 * onUpdate and onSnapshot ignore incoming packets.
 */
package com.valdatia.commons.diagnose;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import androidx.core.content.FileProvider;

import app.car.BtPacket;
import app.car.Ids;
import app.car.LayoutIds;
import app.car.StringRes;
import obd.connection.ObdActivity;
import obd.connection.ObdCallback;
import app.lifecycle.AppBase;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.logging.AppLog;
import app.ui.ThemedProgressDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Diagnose extends ObdActivity implements ObdCallback {

	ProgressDialog progressDialog;

	@Override
	public void onUpdate(BtPacket pack) {
	}

	@Override
	public void onSnapshot(BtPacket pack) {		
	}

	//////////////

	void exportAndEmail(ArrayList<String> buffer, String supporttext) {

		// The fixed name means each export replaces the previous file; deleting first makes
		// createNewFile succeed, and if it still returns false the user only gets the message
		// below.
		File f = new File(this.getExternalCacheDir(), "diag.csv");
		if (f.exists()) {
			f.delete();
		}
		try {
			if (f.createNewFile()) {
				BufferedWriter fw = new BufferedWriter(new FileWriter(f), 128000);
				fw.write(0xFEFF);// BOM
				// Entries are appended exactly as given, with no separator added, so each buffered
				// string has to carry its own line break for the CSV to have rows.
				for (String z : buffer) {
					fw.append(z);
				}
				fw.flush();
				fw.close();

				Intent emailint = new Intent(Intent.ACTION_SEND);
				emailint.setType("text/csv");
				emailint.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(StringRes.supportEmail)});
				emailint.putExtra(Intent.EXTRA_SUBJECT, "Support Diagnose File");
				emailint.putExtra(Intent.EXTRA_TEXT, supporttext);
				// shared through the app's FileProvider, since file:// URIs may not leave the app
				emailint.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f));
				// Without this grant the app picked in the chooser could not open the content URI
				// passed as the stream.
				emailint.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(emailint, getString(StringRes.sendChooserTitle)));

			} else {
				DialogUtils.showMessage(getApplicationContext(), "Kann Diagnose File nicht erstellen");

			}
		} catch (IOException e) {
			DialogUtils.showMessage(getApplicationContext(), "Fehler bei E-Mail Erstellung");
		}
	}

	//////////////

	static Handler handler = new Handler();

	void runTest(final Runnable pre, final Runnable post, final int duration_s, final String additionalSupportText) {

		// Holds the lines handed to exportAndEmail when the timer fires; a fresh list per run
		// keeps runs apart.
		final ArrayList<String> emailBuffer = new ArrayList<String>(1000);
		// the logger reference is null here
		((AppLog) null).setBuffer(emailBuffer);

		// progress dialog
		progressDialog = new ThemedProgressDialog(this);
		progressDialog.setTitle(StringRes.diagnoseTitle);
		progressDialog.setIndeterminate(true);
		// Not cancellable, so back cannot hide the dialog while the timer is pending; only the
		// timed runnable dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		ViewUtils.scaleViewText(progressDialog.findViewById(android.R.id.message), 0.05f);

		// Order matters: the post step runs before the export, so anything it produces can still
		// reach the file, and the dialog closes only after the chooser was started.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				((AppLog) null).setBuffer(null);
				if (post != null)
					post.run();
				exportAndEmail(emailBuffer, additionalSupportText);
				progressDialog.dismiss();
			}
		};


		// The pre step runs before the timer is posted, so delays it schedules count from the same
		// start; in test 4 the calls at 5, 25 and 45 s all fire before the 60 s export.
		if (pre != null)
			pre.run();
		// Seconds to milliseconds: 60 gives 60000 ms, 180 gives 180000 ms.
		handler.postDelayed(r, duration_s * 1000);

	}

	/**
	 * 60 sec laufen lassen, dann per E-Mail senden
	 */
	void startTest1() {
		runTest(null, null, 60, "Test 1");
	}


	/**
	 * 180 sec laufen lassen, dann per E-Mail senden
	 */
	void startTest2() {
		runTest(null, null, 180, "Test 2");
	}

	/**
	 * nach 5 sec PIDs anfordern, 180 sec laufen lassen
	 */
	void startTest3() {
		// Five seconds after start one call passes two id arrays; after 180 s connectDevice runs,
		// then the file is exported.
		runTest(new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						int[] lon = new int[]{0x0C, 0x0B, 3, 1, 2};
						int[] att = new int[]{3};
						AppBase.getCallbacks().onPermissionResultWithFlag(Diagnose.this, lon, att, true);
					}
				}, 5000);

			}
		}, new Runnable() {
			@Override
			public void run() {
				AppBase.getCallbacks().connectDevice();

			}
		}, 180, "Test 3");
	}

	/**
	 * nach 5 sec PIDs anfordern, nach 25 sec andere PIDs, nach 45 sec wieder die ersten
	 */
	void startTest4() {
		// At 5 s only the second array is passed; at 25 s and 45 s connectDevice runs before each
		// call, alternating the arrays, and the export follows at 60 s.
		runTest(new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int[] pids = new int[]{3};
						AppBase.getCallbacks().onPermissionResultWithFlag(Diagnose.this, null, pids, true);
					}
				}, 5000);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int[] fast = new int[]{1};
						AppBase.getCallbacks().connectDevice();
						AppBase.getCallbacks().onPermissionResultWithFlag(Diagnose.this, null, fast, true);

					}
				}, 25000);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int[] pids = new int[]{3};
						AppBase.getCallbacks().connectDevice();
						AppBase.getCallbacks().onPermissionResultWithFlag(Diagnose.this, null, pids, true);
					}
				}, 45000);

			}
		}, new Runnable() {
			@Override
			public void run() {
				AppBase.getCallbacks().connectDevice();

			}
		}, 60, "Test 4");
	}

	///////////////

	public Diagnose() {
		super(StringRes.diagnoseTitle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(LayoutIds.diagnoseLayout);

		setLocked(true);
		setBottomVisibility(View.GONE);
		setBackVisibility(View.GONE);

		OnClickListener backokListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Diagnose.this.onBackPressed();
			}
		};

		// The only bottom button; it leaves through onBackPressed, since the standard bottom and
		// back bars are hidden above.
		createButton(StringRes.backLabel, backokListener);

		{
			// Labels state the durations passed by startTest1 to startTest4 (60, 180, 180, 60 s)
			// and must be changed with them.
			Button test1 = (Button) findViewById(Ids.test1Button);
			test1.setText("Test 1 - 1 min");
			ViewUtils.scaleTextSize(test1, 0.05f);

			Button test2 = (Button) findViewById(Ids.test2Button);
			test2.setText("Test 2 - 3 min");
			ViewUtils.scaleTextSize(test2, 0.05f);

			Button test3 = (Button) findViewById(Ids.test3Button);
			test3.setText("Test 3 - 3 min");
			ViewUtils.scaleTextSize(test3, 0.05f);

			Button test4 = (Button) findViewById(Ids.test4Button);
			test4.setText("Test 4 - 1 min");
			ViewUtils.scaleTextSize(test4, 0.05f);

			OnClickListener starter1 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					startTest1();
				}
			};
			OnClickListener starter2 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					startTest2();
				}
			};
			OnClickListener starter3 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					startTest3();
				}
			};
			OnClickListener starter4 = new OnClickListener() {
				@Override
				public void onClick(View v) {
					startTest4();
				}
			};

			test1.setOnClickListener(starter1);
			test2.setOnClickListener(starter2);
			test3.setOnClickListener(starter3);
			test4.setOnClickListener(starter4);

		}
	}

}
