/*
 * Drives the home-screen widget in two steps. onUpdate inflates the widget layout and binds
 * imageButton1 to a broadcast with action CLICK aimed back at this provider. onReceive catches
 * that broadcast and launches the activity named in the component string as a new task. If the
 * launch throws, a short toast is shown instead.
 */
package com.valdatia.drivedeck.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.ui2.DialogUtils;
import com.valdatia.drivedeck.home.R;

public class WidgetProvider extends AppWidgetProvider {

	Intent clickIntent;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);
		// Request code 0 and an identical intent mean each update gets back the same PendingIntent
		// rather than adding a new one.
		clickIntent = new Intent(context, WidgetProvider.class);
		clickIntent.setAction("CLICK");
		view.setOnClickPendingIntent(R.id.imageButton1, PendingIntent
				.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE));

		// One view goes to every id in appWidgetIds, so all widget instances share the same layout
		// and click action.
		appWidgetManager.updateAppWidget(appWidgetIds, view);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the widget's own CLICK broadcast opens the app; any other action falls through to
		// super.
		if ("CLICK".equals(intent.getAction())) {
			try {
				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				intent2
						.setComponent(ComponentName
								.unflattenFromString("com.valdatia.drivedeck.home/com.valdatia.drivedeck.home.Disclaimer"));
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				intent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent2.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent2);
			} catch (Exception es) {
				// Reached when startActivity throws, for example when the target component cannot
				// be resolved.
				DialogUtils.showShortToast(context, context
						.getString(R.string.drivedeck_sport_anwendung_wurde_nicht_gefunden_));
			}
		}
		// super runs for every intent, CLICK included, so the standard widget broadcasts still
		// reach onUpdate.
		super.onReceive(context, intent);
	}
}
