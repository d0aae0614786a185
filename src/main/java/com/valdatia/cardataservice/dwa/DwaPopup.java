/*
 * Keeps at most one CustomDialog open, plus a cancelled flag. Once the button sets that flag, show
 * does nothing and dismiss no longer starts the intent.
 */
package com.valdatia.cardataservice.dwa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.ui.CustomDialog;

import com.valdatia.drivedeck.home.R;

/**
 * Waiting popup of a guarded launch. It shows while the link to the vehicle is being made and
 * starts the waiting screen when it is dismissed after the vehicle was identified. Cancel runs
 * the given action, which stops connecting, and nothing is started.
 */
public class DwaPopup {

	private final Intent intent;
	private final Runnable cancelAction;
	private final Activity activity;

	private CustomDialog dialog;
	private boolean cancelled = false;

	public DwaPopup(Intent intent, Runnable cancelAction, Activity activity) {
		this.intent = intent;
		this.cancelAction = cancelAction;
		this.activity = activity;
	}

	/**
	 * Shows the popup with the given message; an open popup is replaced.
	 */
	public void show(int msgRes) {
		// A late message after cancel, or while the activity is finishing, cannot reopen the
		// popup.
		if (cancelled || activity.isFinishing())
			return;
		closeDialog();

		CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(activity);
		builder.setTitle(R.string.dwa_title);
		builder.setMessage(msgRes);
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// The flag is set before cancelAction runs, so a dismiss reached from inside that
				// action already skips the start.
				cancelled = true;
				cancelAction.run();
			}
		});
		dialog = builder.create();
		// Back and outside touches cannot close it, so the cancel button is the user's only way to
		// close it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Closes the popup and starts the waiting screen, unless the user cancelled.
	 */
	public void dismiss() {
		closeDialog();
		if (!cancelled && !activity.isFinishing())
			activity.startActivity(intent);
	}

	private void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException ignored) {
				// the window of the activity is already gone
			}
		}
		// Cleared even when the dialog was not showing, so no stale dialog is kept.
		dialog = null;
	}
}
