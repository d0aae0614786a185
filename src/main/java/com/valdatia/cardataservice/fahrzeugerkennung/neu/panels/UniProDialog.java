/*
 * Start panel with two buttons: the pro button leads to the second panel only in the PRO edition
 * and shows a toast in the UNI edition, while the basic button always leads to the third panel.
 * Both buttons get their text size in pixels from ViewUtils.scale. The panel has an empty title,
 * has no save action, and back finishes the activity.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.panels;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Ids;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Layouts;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Strings;
import app.lifecycle.AppBase;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;

public class UniProDialog extends BaseDialog {

	public UniProDialog(final Activity activity, LinearLayout container)
	{
		super(activity, Layouts.startPanel, container);
		
		final Button a = (Button) root.findViewById(Ids.proButton);
		
		// COMPLEX_UNIT_PX makes the scaled value an absolute pixel size rather than a scaled sp
		// value.
		a.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.scale(0.05f));
		
		a.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An edition that is neither UNI nor PRO matches neither branch, so the click then
				// does nothing.
				if (AppBase.getEdition() == AppBase.Edition.UNI) {
					DialogUtils.showShortToastRes(activity, Strings.proOnly);
				} else if (AppBase.getEdition() == AppBase.Edition.PRO) {
					Analytics.playClick();
					((Erkennung)UniProDialog.this.activity).showSecondPanel();
				}
			}
		});
		
		final Button b = (Button) root.findViewById(Ids.basicButton);
		
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.scale(0.05f));
		
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.playClick();
				((Erkennung)UniProDialog.this.activity).showThirdPanel();
			}
		});
	}
	
	@Override
	public void onShow() {}
	
	@Override
	public String getTitle() { return ""; }
	
	@Override
	public void onSave() {}
	
	@Override
	public void onBack()
	{
		activity.finish();
	}
		
	@Override
	public void onPause() {}
}
