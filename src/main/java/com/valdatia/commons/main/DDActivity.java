/*
 * Base activity that puts subclass content into a shared frame with a header title, a back button,
 * a settings button, a center area and an optional row of center buttons. Subclasses set their
 * layout through setLayoutCenter2 or setBaseContentView, because every setContentView overload
 * throws. Between onStart and onStop it listens to AppHelper's title source and writes titles into
 * the header, unless lockHeaderTitle or a LOCKED license status pins the header to titleResId. The
 * system options menu is replaced by starting CustomMenuActivity with menuPrefId.
 */
package com.valdatia.commons.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatia.commons.DrawableIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.title.TitleSource;
import com.valdatia.commons.customMenu.CustomMenuActivity;

/**
 * Basis-Activity mit Header, Zurück- und Einstellungs-Button.
 * 
 */
public class DDActivity extends Activity implements TitleListener {

	/**
	 * Preference XML id passed to CustomMenuActivity as the prefXml extra; while it is 0 or
	 * negative, openCustomMenu does nothing.
	 */
	private int menuPrefId = 0;
	/**
	 * Header title used whenever the title is locked; 0 or less gives an empty header in that
	 * case.
	 */
	private int titleResId = 0;
	private boolean titleLocked = false;

	// Zurück-Taste freigegeben
	private boolean backEnabled = true;

	/**
	 * 
	 * @param titleResId Hard-coded Title-Ressource (falls abweichend von Standard-Logik).
	 */
	public DDActivity(int titleResId) {
		// The platform creates activities through a no-argument constructor, so subclasses pass
		// their title here from their own one.
		this.titleResId = titleResId;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Setzt das Layout direkt.
	 */
	protected final void setBaseContentView(int layoutId) {
		// Calls the framework setContentView directly, passing by the overrides below that throw.
		super.setContentView(layoutId);
	}

	/**
	 * 
	 * Layout mit 2-Buttons-Header und Settingsbotton.
	 */
	protected final void setLayoutCenter2(int resId) {
		super.setContentView(LayoutIds.dd_activity);

		View backb = findViewById(ViewIds.backbutton);
		if (backb != null) backb.setOnClickListener(new BackClickListener(this));

		View b = findViewById(ViewIds.settingsbutton);
		if (b != null) b.setOnClickListener(new SettingsClickListener(this));

		LinearLayout centerLayout = (LinearLayout) findViewById(ViewIds.centerLinLay);

		if (centerLayout != null) {
			// Clearing first lets a second call replace the center content instead of stacking it;
			// inflate with a root attaches the new views to centerLayout.
			centerLayout.removeAllViews();
			getLayoutInflater().inflate(resId, centerLayout);
		}
	}

	/**
	 * Nicht implementiert. setLayoutCenter verwenden
	 */
	@Deprecated
	public void setContentView(int layoutResID) {
		throw new UnsupportedOperationException("use setLayoutCenter()");
	}

	/**
	 * Nicht implementiert. setLayoutCenter verwenden
	 */
	@Deprecated
	public void setContentView(View view) {
		throw new UnsupportedOperationException("use setLayoutCenter()");
	}

	/**
	 * Nicht implementiert. setLayoutCenter verwenden
	 */
	@Deprecated
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new UnsupportedOperationException("use setLayoutCenter()");
	}

	/**
	 * Öffnet statt des Options-Menüs das eigene Menü
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		openCustomMenu();
		// Returning false keeps the system options menu from showing, so only the custom menu
		// appears.
		return false;
	}

	/* -------------------------------------------------------------------------------------------- */

	public void onBackPressed() {
		if (backEnabled) {
			AppHelper.onNavigate();
			super.onBackPressed();
		}
	}

	protected final void openCustomMenu() {
		if (menuPrefId > 0) {
			AppHelper.onNavigate();
			Intent intent = new Intent(getApplicationContext(), CustomMenuActivity.class);
			intent.putExtra("prefXml", menuPrefId);
			startActivity(intent);
		}
	}

	/**
	 * Fügt ein Button auf Center Ebene ein.
	 * 
	 * @param labelId
	 *            Button-Label Sting-Ressource
	 * @param listener
	 *            Listener
	 */
	@SuppressLint("NewApi")
	protected final void addCenterButton(int labelId, View.OnClickListener listener) {
		Button button = new Button(this);

		// setTextAlignment needs API 17 and setBackground API 16, hence the version checks around
		// them.
		AppHelper.viewHelper.setTextSizeRatio(button, 0.064f);
		button.setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}
		button.setText(labelId);
		button.setOnClickListener(listener);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackgroundDrawable(getResources().getDrawable(DrawableIds.button_confirm));
		} else {
			button.setBackground(getResources().getDrawable(DrawableIds.button_confirm));
		}
		button.setTextColor(getResources().getColorStateList(DrawableIds.button_text));

		// If the current layout has no centerbuttonsLinLay, as before setLayoutCenter2 has run,
		// the button is built but never shown.
		ViewGroup buttonParent = (ViewGroup) findViewById(ViewIds.centerbuttonsLinLay);
		if (buttonParent != null) {
			buttonParent.setVisibility(View.VISIBLE);
			// Every button gets weight 1 and is appended at the end, so buttons split the row
			// evenly, e.g. three buttons take a third of the width each.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			buttonParent.addView(button, buttonParent.getChildCount(), params);
		}
	}

	protected final void hideBackButton() {
		View backb = findViewById(ViewIds.backbutton);
		if (backb != null) backb.setVisibility(View.GONE);
	}

	protected final void hideSettingsButton() {
		View settings = findViewById(ViewIds.settingsbutton);
		if (settings != null) settings.setVisibility(View.GONE);
	}

	/**
	 * Header-Titel nicht aus der Titel-Quelle übernehmen
	 */
	protected final void lockHeaderTitle() {
		titleLocked = true;
	}

	private void setHeaderTitle(String title) {
		View headerView = findViewById(ViewIds.header_title);
		if ((headerView != null) && (title != null)) {
			AppHelper.viewHelper.prepareHeader(headerView);
			((TextView) headerView).setText(title);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registers for title changes and shows the current default title at once; onStop removes
		// the listener, so updates arrive only while the activity is started.
		if (AppHelper.getTitleSource() != null) {
			AppHelper.getTitleSource().addTitleListener(this);
			updateTitle(null);
		}
	}

	@Override
	protected void onStop() {
		if (AppHelper.getTitleSource() != null) {
			AppHelper.getTitleSource().removeTitleListener(this);
		}
		super.onStop();
	}

	private void updateTitle(TitleSource titleSource) {

		// A locked title or LOCKED license ignores the source and shows titleResId, or an empty
		// header if it is not set. Otherwise a null source, as passed from onStart, means the
		// default source is asked; a null title leaves the header unchanged, as does a missing
		// header view in setHeaderTitle.
		if (titleLocked || (AppHelper.getLicenseStatus() == LicenseStatus.LOCKED)) {

			if (titleResId > 0) {
				if (titleResId > 0) {
					setHeaderTitle(getString(titleResId));
				}
			} else {
				setHeaderTitle("");
			}
		} else {
			String t;

			if (titleSource == null) {
				t = AppHelper.getDefaultTitleSource().getTitle();
			} else {
				t = titleSource.getTitle();
			}

			if (t != null) {
				setHeaderTitle(t);
			}
		}
	}

	@Override
	public final void onTitleChanged(TitleSource titleSource) {
		updateTitle(titleSource);
	}

	@Override
	public final void onTitleModeChanged(int mode) {
	}
}
