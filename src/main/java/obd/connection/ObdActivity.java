/*
 * Base screen that builds a shared layout with header, back button, custom-menu button, center
 * area and button bar, and shows the active vehicle's name in the header. Between onStart and
 * onStop it is registered as a DeviceListener; of the callbacks, only onProtocolSelected acts, by
 * refreshing the title. The setContentView overrides throw, so subclasses build their screen
 * through setupLayout or setMainLayout, which reach the superclass directly. The lock flag stops
 * registration, and either the flag or the locked edition makes the header show the message
 * resource instead of the name.
 */
package obd.connection;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;
import app.car.Drawables;
import app.car.Ids;
import app.car.LayoutIds;
import app.lifecycle.AppBase;
import app.car.model.CarObject;

import com.valdatia.basic.customMenu.CustomMenuActivity;

/**
 * Activity mit Methoden fuer Kopfzeile, Button-Leiste und OBD-Verbindungsstatus.
 */
public class ObdActivity extends BaseActivity implements DeviceListener {

	/**
	 * openCustomMenu starts the menu screen only when this is positive.
	 */
	private int prefXmlId = 0;
	/**
	 * Header text used while locked; 0 or less clears the header instead.
	 */
	private int messageResId = 0;

	/**
	 * When true, onStart neither registers this activity nor loads the title, and updateTitle
	 * shows the message text.
	 */
	private boolean locked = false;
	/**
	 * onBackPressed does nothing while this is false.
	 */
	private boolean backEnabled = true;

	public ObdActivity(int messageResId) {
		setMessageResId(messageResId);
	}

	//**************************************************************************************************
	//* connection
	//**************************************************************************************************
	/**
	 * Zeige den Protokollnamen, oder den Meldungstext falls gesperrt.
	 */
	private void updateTitle(CarObject protocol) {
		if (locked || AppBase.getEdition() == AppBase.Edition.LOCKED) {
			if (messageResId > 0) {
				showMessage(messageResId);
			} else {
				setMessageText("");
			}
		} else {
			// onStart passes null, so the current protocol is then fetched from the app callbacks
			// and must be non-null.
			if (protocol == null) {
				protocol = AppBase.getCallbacks().getActiveProtocol();
			}
			String name = protocol.getDisplayName();
			// A vehicle without a display name leaves the previous header text in place.
			if (name == null) {
				return;
			}
			setMessageText(name);
		}
	}

	/**
	 * Empty status hooks that subclasses override as needed.
	 */
	@Override
	public void onStatusChanged(DeviceListener.ConnectionStatus state) {
	}

	@Override
	public void onProtocolSelected(CarObject protocol) {
		updateTitle(protocol);
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onDisconnected() {
	}

	//**************************************************************************************************
	//*
	//**************************************************************************************************
	@SuppressLint("ResourceType")
	protected Button createButton(int textId, View.OnClickListener listener) {
		// Creates a styled button, appends it to the button bar and returns it so the caller can
		// keep a reference.
		Button b = new Button(this);
		b.setSoundEffectsEnabled(false);
		ViewUtils.scaleTextSize(b, 0.064f, false);
		b.setPadding(0, 0, 0, 0);
		// setTextAlignment exists only from API 17, so older devices center the text through
		// gravity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		} else {
			b.setGravity(Gravity.CENTER);
		}
		b.setText(textId);
		b.setOnClickListener(listener);
		// setBackground exists only from API 16; older devices use the deprecated call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			//noinspection deprecation
			b.setBackgroundDrawable(getResources().getDrawable(Drawables.buttonBackground));
		} else {
			b.setBackground(getResources().getDrawable(Drawables.buttonBackground));
		}
		b.setTextColor(getResources().getColorStateList(Drawables.buttonTextColor));
		addToButtonBar(b);
		return b;
	}

	protected void addToButtonBar(View v) {
		ViewGroup buttonBar = (ViewGroup) findViewById(Ids.buttonBar);
		if (buttonBar != null) {
			buttonBar.setVisibility(View.VISIBLE);
			int index;
			LinearLayout.LayoutParams params;
			// Both branches append at the end with equal weight; from the second button on, each
			// gets a 2-pixel left margin and the bar turns black, so the gaps show as dark
			// separators.
			if (buttonBar.getChildCount() == 0) {
				index = buttonBar.getChildCount();
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			} else {
				buttonBar.setBackgroundColor(Color.BLACK);
				params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
				params.setMargins(2, 0, 0, 0);
				index = buttonBar.getChildCount();
			}
			buttonBar.addView(v, index, params);
		}
	}

	//**************************************************************************************************
	//* View
	//**************************************************************************************************
	@Override
	@Deprecated
	public void setContentView(int layoutResID) {
		// Blocked so the base layout cannot be bypassed; setupLayout and setMainLayout call the
		// superclass version instead.
		throw new UnsupportedOperationException("use setLayoutCenter()");
	}

	@Override
	@Deprecated
	public void setContentView(View view) {
		throw new UnsupportedOperationException("use setLayoutCenter()");
	}

	@Override
	@Deprecated
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		throw new UnsupportedOperationException("use setLayoutCenter()");
	}

	protected void setBackVisibility(int visibility) {
		View backButton = findViewById(Ids.backButton);
		if (backButton != null) {
			backButton.setVisibility(visibility);
		}
	}

	protected void setMainLayout(int id) {
		super.setContentView(id);
	}

	protected void showMessage(int id) {
		if (id > 0) {
			setMessageText(getString(id));
		}
	}

	/**
	 * The header view is assumed to be a TextView; a missing header or null text is ignored.
	 */
	protected void setMessageText(String message) {
		View header = findViewById(Ids.header);
		if (header != null && message != null) {
			ViewUtils.styleCaption(header);
			((TextView) header).setText(message);
		}
	}

	protected void setMessageResId(int messageResId) {
		this.messageResId = messageResId;
	}

	protected void setLocked(boolean locked) {
		this.locked = locked;
	}

	protected void setupLayout(int centerResId) {
		// Inflates the base layout first so that the header, buttons and center area exist before
		// they are wired; the given layout then replaces whatever the center holds.
		super.setContentView(LayoutIds.baseLayout);

		View backButton = findViewById(Ids.backButton);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}


		View customMenuButton = findViewById(Ids.customMenuButton);
		if (customMenuButton != null) {
			customMenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCustomMenu();
				}
			});
		}

		LinearLayout centerLayout = (LinearLayout) findViewById(Ids.centerLayout);
		if (centerLayout != null) {
			centerLayout.removeAllViews();
			getLayoutInflater().inflate(centerResId, centerLayout);
		}
	}

	protected void addContentLayout(int layoutResId) {
		// Inflates into the button bar, not the center area, and makes the bar visible.
		LinearLayout contentLayout = (LinearLayout) findViewById(Ids.buttonBar);
		if (contentLayout != null) {
			contentLayout.setVisibility(View.VISIBLE);
			getLayoutInflater().inflate(layoutResId, contentLayout, true);
		}
	}

	protected void setBottomVisibility(int visibility) {
		// Only the custom-menu button is affected.
		View bottom = findViewById(Ids.customMenuButton);
		if (bottom != null) {
			bottom.setVisibility(visibility);
		}
	}

	protected void openCustomMenu() {
		if (prefXmlId > 0) {
			Analytics.trackClick();
			Intent customMenuIntent = new Intent(getApplicationContext(), CustomMenuActivity.class);
			customMenuIntent.putExtra("prefXml", prefXmlId);
			startActivity(customMenuIntent);
		}
	}

	//**************************************************************************************************
	//* Lifecycle
	//**************************************************************************************************
	@Override
	public void onBackPressed() {
		if (backEnabled) {
			Analytics.trackClick();
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Opens the custom menu instead and returns false, so the system options menu is not shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		openCustomMenu();
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is skipped when locked or when no callbacks exist yet; updateTitle(null)
		// then loads the current vehicle name.
		if (!locked && AppBase.getCallbacks() != null) {
			AppBase.getCallbacks().addListener(this);
			updateTitle(null);
		}
	}

	@Override
	protected void onStop() {
		// Removal ignores the lock flag, so a listener added in onStart is removed even if the
		// flag changed in between.
		if (AppBase.getCallbacks() != null) {
			AppBase.getCallbacks().removeListener(this);
		}
		super.onStop();
	}
}
