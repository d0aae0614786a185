/*
 * Shows one of three dialogs and routes their buttons to a StatusListener given at construction.
 * The constructor builds three shared click listeners: confirm calls onReady, retry calls
 * onMessage(null), and cancel only dismisses. Each show method wires two or three of them to its
 * buttons. The dialog field remembers the last dialog shown, so a new one is not opened while that
 * one is still on screen.
 */
package com.valdatia.trackdrive;

import android.content.Context;
import android.content.DialogInterface;

import app.ui.CustomDialog;
import com.valdatia.trackdrive.n.StatusListener;

public class TrackDialogs
{

	private CustomDialog dialog=null;

	/**
	 * Listeners are created here and reused for every dialog this object shows, so each button of
	 * a kind reaches the same listener instance.
	 */
	protected TrackDialogs(
			final StatusListener listener)
	{
		confirmListener=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
					DialogInterface dialog,
					int which)
			{
				listener.onReady();
				dialog.dismiss();
			}
		};

		retryListener=new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(
					DialogInterface dialog,
					int which)
			{
				listener.onMessage(null);
				dialog.dismiss();
			}
		};
		cancelListener=new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(
					DialogInterface dialog,
					int which)
			{
				dialog.dismiss();
			}
		};
	}

	public void showConfirmDialog(
			Context context)
	{
		// Returns without showing anything if the previous dialog from this object is still
		// visible.
		if ((dialog!=null)&&dialog.isShowing()) return;
		CustomDialog.DialogBuilder builder=new CustomDialog.DialogBuilder(context);

		builder.setTitleText(context.getString(StringRes.confirm_title));
		builder.setMessageText(context.getString(StringRes.confirm_message));
		builder.setPositiveButtonText(context.getString(StringRes.dialog_yes),confirmListener);
		builder.setNegativeButtonText(context.getString(StringRes.dialog_no),cancelListener);

		dialog=builder.create();
		dialog.show();
	}

	public void showErrorDialog(
			Context context)
	{
		if ((dialog!=null)&&dialog.isShowing()) return;
		CustomDialog.DialogBuilder builder=new CustomDialog.DialogBuilder(context);

		builder.setTitleText(context.getString(StringRes.error_title));
		builder.setMessageText(context.getString(StringRes.error_message));
		// The error dialog reuses the confirm listeners, so its yes button also reports onReady.
		builder.setPositiveButtonText(context.getString(StringRes.dialog_yes),confirmListener);
		builder.setNegativeButtonText(context.getString(StringRes.dialog_no),cancelListener);

		dialog=builder.create();
		dialog.show();
	}

	public void showDeleteDialog(
			Context context)
	{
		if ((dialog!=null)&&dialog.isShowing()) return;
		CustomDialog.DialogBuilder builder=new CustomDialog.DialogBuilder(context);

		builder.setTitleText(context.getString(StringRes.delete_title));
		builder.setMessageText(context.getString(StringRes.delete_message));
		// Here the positive button retries via onMessage(null) and the negative one confirms via
		// onReady, the reverse of the other two dialogs, and a neutral button cancels.
		builder.setPositiveButtonText(context.getString(StringRes.dialog_retry),retryListener);
		builder.setNegativeButtonText(context.getString(StringRes.dialog_confirm),confirmListener);
		builder.setNeutralButton(context.getString(StringRes.cancel),cancelListener);

		dialog=builder.create();
		dialog.show();
	}

	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener retryListener;

	private DialogInterface.OnClickListener cancelListener;

}
