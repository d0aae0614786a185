/*
 * Shows a boolean preference as a checkbox with an on/off state label, and opens an info dialog
 * when the user switches it on. onBindView finds the views and restores the persisted value
 * (default true) into the label and the checkbox; only after that does it attach this object as
 * the change listener. onCheckedChanged then persists each user change and calls updateState. The
 * bound flag, shared by these methods, keeps the dialog from appearing while a row is being bound.
 */
package com.valdatia.basic.customMenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdatia.basic.customMenu.AttrIds;
import com.valdatia.basic.customMenu.LayoutIds;
import app.ui2.ScreenMetrics;
import com.valdatia.basic.customMenu.StringIds;
import com.valdatia.basic.customMenu.StyleIds;
import com.valdatia.basic.customMenu.ViewIds;
import app.ui2.ViewUtils;

/**
 * Klasse für Checkbox im Menü. Zusätzlich Text und bei Checked Dialog
 */
@SuppressLint("NewApi")
public class CMCheckbox extends Preference implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Filled in onBindView; updateState dereferences it, so updateState must not run before the
	 * first bind.
	 */
	private TextView stateText;
	CheckBox checkBox;
	boolean bound = false;

	/**
	 * Message for the info dialog, read from the menu-item attributes; when the attribute is
	 * absent (null), switching on only changes the label.
	 */
	String infoText;

	public CMCheckbox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CMCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(LayoutIds.checkbox);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		infoText = a.getString(AttrIds.infoText);
		a.recycle();
	}

	public void updateState(boolean boo) {
		if (boo) {
			stateText.setText(StringIds.stateOn);
			// bound is cleared at the start of every onBindView and only set at its end, so
			// restoring the state there never opens the dialog.
			if (bound) {
				// nur bei Active und nach Bindung zeigen
				if (infoText != null) {
					AlertDialog.Builder ad;
					// From this platform level on, the builder takes the dialog style resource; on
					// older platforms the default dialog theme is used.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						ad = new AlertDialog.Builder(getContext(),
								StyleIds.dialogTheme);
					} else {
						ad = new AlertDialog.Builder(getContext());
					}

					ad.setTitle(StringIds.infoTitle);
					ad.setMessage(infoText);
					ad.setPositiveButton(StringIds.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					Dialog dialog = ad.create();
					dialog.show();
				}
			}
		} else {
			stateText.setText(StringIds.stateOff);
		}
	}

	@Override
	protected void onBindView(View view) {
		// Schriftart von Status-Text einstellen
		stateText = (TextView) view.findViewById(ViewIds.stateText);
		ViewUtils.scaleText(stateText, 0.05f);
		bound = false;
		updateState(getPersistedBoolean(true));

		checkBox = (CheckBox) view.findViewById(ViewIds.checkBox);

		// Detaching the listener before setChecked keeps the restored value from being persisted
		// again and from reaching updateState a second time. Reattaching it afterwards lets user
		// clicks reach onCheckedChanged.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(getPersistedBoolean(true));
		checkBox.setOnCheckedChangeListener(this);

		// Schriftart von Titel und Zusatztext
		ViewUtils.scaleText(view.findViewById(android.R.id.title), 0.05f);
		// The summary uses a larger scale factor on small screens: 0.032 instead of 0.024.
		if (!ScreenMetrics.isSmallScreen()) {
			ViewUtils.scaleText(view.findViewById(android.R.id.summary), 0.024f);
		} else {
			ViewUtils.scaleText(view.findViewById(android.R.id.summary), 0.032f);
		}

		bound = true;

		super.onBindView(view);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Because bound is true once binding has finished, a user switching to true reaches the
		// dialog branch in updateState.
		persistBoolean(isChecked);
		updateState(isChecked);
	}

}
