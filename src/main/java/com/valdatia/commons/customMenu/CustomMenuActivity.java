/*
 * Opens a preference-style menu whose entries come from a preference XML resource, passed by id in
 * the "prefXml" extra that launch puts into the intent. onCreate checks the extra, sets the custom
 * layout with a scaled OK button, then inflates the entries, which store their choice and finish
 * this activity themselves. Lifecycle methods register the activity with AppHelper on each resume
 * and unregister it on stop and on a finishing pause.
 */
package com.valdatia.commons.customMenu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.valdatia.commons.AnimRes;
import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.debug.DebugConsole;
import com.valdatia.commons.main.AppHelper;

/**
 * Formatierbare Alternative zum Menu. Es wird eine neue android.app.Activity gestartet. Componentenliste wird in XML definiert und via Bundle der Activity
 * übergegben.
 */
public class CustomMenuActivity extends PreferenceActivity
{

	Button okButton;
	BroadcastReceiver resultReceiver;


	/**
	 * Starte CustomMenu
	 * @param context aufrufende Activity
	 * @param prefXML Referenz auf die XML-preferenc -Datei
	 */
	public static void launch(Activity context, int prefXML)
	{
		Intent i = new Intent(context, CustomMenuActivity.class);
		// The key must match the one onCreate checks for and reads.
		i.putExtra("prefXml", prefXML);
		context.startActivity(i);
	}

	@Override
	public void onBackPressed()
	{
		AppHelper.handleBack();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		Bundle extras = getIntent().getExtras();
		// A missing bundle or missing key closes the activity at once without loading any entries.
		if(extras == null)
		{
			DebugConsole.log("CustomMenu called without Bundle");
			finish();
		}
		else if(!extras.containsKey("prefXml"))
		{
			DebugConsole.log("CustomMenu called without XML info");
			finish();
		}
		else
		{

			// The layout has to be set before the button lookup and before the entries are added.
			setContentView(LayoutIds.custom_menu);

			okButton = (Button) findViewById(ViewIds.menue_activity_ok_button);
			AppHelper.scaler.scaleText((View) okButton, 0.07f);
			okButton.setOnClickListener(new MenuCloseListener(this));

			addPreferencesFromResource(getIntent().getExtras().getInt("prefXml"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result except request code 3 closes the menu as well, with a fade.
		if(requestCode != 3)
		{
			finish();
			overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
		}
	}

	@Override
	protected void onPause()
	{
		// This happens only when finishing, so a finishing activity is unregistered here and again
		// in onStop.
		if(isFinishing())
		{
			// finish() wurde aufgerufen
			AppHelper.unregisterActivity(this);
			resultReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppHelper.registerActivity(this);
	}

	@Override
	protected void onStop()
	{
		AppHelper.unregisterActivity(this);
		super.onStop();
	}
}
