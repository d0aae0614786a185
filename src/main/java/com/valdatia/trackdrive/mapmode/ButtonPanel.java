/*
 * Binds the activity's button bar (a menu button, four text tabs, four image buttons and an info
 * button) to a RecordingControls listener, and switches which of them are shown for each mode. The
 * constructor looks up every view once and routes all clicks through one shared listener. That
 * listener maps each button id to one listener call, so what a tap does depends on the listener
 * set through setListener. The show and hide methods only change visibility, texts, icons and text
 * colors; none of them touches the listener.
 */
package com.valdatia.trackdrive.mapmode;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.car.model.CarObject;
import app.prefs.Prefs.GeneralPrefs;

import app.ui2.Analytics;
import app.ui2.ViewUtils;

import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.ViewIds;
import com.valdatia.trackdrive.display.TripInfoPanel;
import com.valdatia.trackdrive.n.IndexSetter;
import com.valdatia.trackdrive.n.RecordingControls;

/** Die Button-Leiste */
public class ButtonPanel
{
	/**
	 * Package-visible, so the mode classes can reach topButton and fourthButton through the host's
	 * text panel and change their icons and texts directly.
	 */
	ImageButton topButton, leftButton, rightButton, bottomButton, infoButton;
	private ImageButton menuButton;
	Button firstButton, secondButton, thirdButton, fourthButton;

	/**
	 * Receives setIndex(0) from the info button; unlike every other button, this path does not go
	 * through listener.
	 */
	IndexSetter host;

	/**
	 * Highlight color for the selected tab, read once here; the highlight methods set the other
	 * tabs to white.
	 */
	private int textColor;

	RecordingControls listener;

	/**
	 * Must run after the activity's layout is set, because each findViewById result is used at
	 * once and a missing view would throw a NullPointerException here.
	 */
	public ButtonPanel(Activity act, IndexSetter hostIf)
	{
		host = hostIf;
		textColor = act.getResources().getColor(ColorIds.tab_highlight);

		// Shows the whole bar; the single buttons inside it are then shown or hidden by the layout
		// methods.
		act.findViewById(ViewIds.button_bar).setVisibility(View.VISIBLE);

		menuButton = act.findViewById(ViewIds.menu_button);
		// clickListener is declared below, but its instance initializer runs before this
		// constructor body, so it is not null here.
		menuButton.setOnClickListener(clickListener);

		firstButton = act.findViewById(ViewIds.first_tab);
		firstButton.setOnClickListener(clickListener);
		// All four tabs get the same text scaling, so they stay the same size.
		ViewUtils.scaleTextSize(firstButton, .064f, false);
		secondButton = act.findViewById(ViewIds.second_tab);
		secondButton.setOnClickListener(clickListener);
		ViewUtils.scaleTextSize(secondButton, .064f, false);
		thirdButton = act.findViewById(ViewIds.third_tab);
		thirdButton.setOnClickListener(clickListener);
		ViewUtils.scaleTextSize(thirdButton, .064f, false);
		fourthButton = act.findViewById(ViewIds.fourth_tab);
		fourthButton.setOnClickListener(clickListener);
		ViewUtils.scaleTextSize(fourthButton, .064f, false);

		topButton = act.findViewById(ViewIds.top_button);
		topButton.setOnClickListener(clickListener);
		leftButton = act.findViewById(ViewIds.left_button);
		leftButton.setOnClickListener(clickListener);
		rightButton = act.findViewById(ViewIds.right_button);
		rightButton.setOnClickListener(clickListener);
		bottomButton = act.findViewById(ViewIds.bottom_button);
		bottomButton.setOnClickListener(clickListener);

		infoButton = act.findViewById(ViewIds.info_button);
		infoButton.setOnClickListener(clickListener);
	}

	/**
	 * One listener serves all buttons: it reads the view id and forwards the tap, so first_tab,
	 * left_button and top_button all end in the same pauseRecording call.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{

			// Until setListener is called, every tap is ignored, including the info button's.
			if( listener == null ) return;
			final int id = v.getId();

			// Several buttons share one action: the second tab and right button call
			// resumeRecording, and the third tab and bottom button call stopRecording.
			if( id == ViewIds.menu_button ) listener.resetTrack();
			else if( id == ViewIds.first_tab || id == ViewIds.left_button || id == ViewIds.top_button ) listener.pauseRecording();
			else if( id == ViewIds.second_tab || id == ViewIds.right_button ) listener.resumeRecording();
			else if( id == ViewIds.third_tab || id == ViewIds.bottom_button ) listener.stopRecording();
			else if( id == ViewIds.fourth_tab ) listener.startRecording();
			else
			{
				// Any id not matched above ends here without logging; only the info button does
				// something, and it bypasses the listener.
				if( id == ViewIds.info_button )
				{
					Analytics.logClick();
					host.setIndex(0);
				}
				return;
			}
			// Logged only after one of the five listener calls has run.
			Analytics.logClick();
		}
	};

	// LAYOUTS /////////////////////////////////

	private void hideSideButtons()
	{
		// The top button is not included; each layout method sets it itself.
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		bottomButton.setVisibility(View.GONE);
	}

	public void setMenuButtonActive()
	{
		menuButton.setBackgroundResource(DrawableIds.menu_button_active);
	}

	public void setMenuButtonInactive()
	{
		menuButton.setBackgroundResource(DrawableIds.menu_button_inactive);
	}

	/**
	 * Clears any highlight without selecting a tab.
	 */
	public void resetTabColors()
	{
		firstButton.setTextColor(Color.WHITE);
		secondButton.setTextColor(Color.WHITE);
		thirdButton.setTextColor(Color.WHITE);
		fourthButton.setTextColor(Color.WHITE);
	}

	/**
	 * Exactly one tab gets textColor and the other three are set to white, so calling any
	 * highlight method replaces an earlier highlight.
	 */
	public void highlightFirstTab()
	{
		firstButton.setTextColor(textColor);
		secondButton.setTextColor(Color.WHITE);
		thirdButton.setTextColor(Color.WHITE);
		fourthButton.setTextColor(Color.WHITE);
	}

	public void highlightSecondTab()
	{
		firstButton.setTextColor(Color.WHITE);
		secondButton.setTextColor(textColor);
		thirdButton.setTextColor(Color.WHITE);
		fourthButton.setTextColor(Color.WHITE);
	}

	public void highlightThirdTab()
	{
		firstButton.setTextColor(Color.WHITE);
		secondButton.setTextColor(Color.WHITE);
		thirdButton.setTextColor(textColor);
		fourthButton.setTextColor(Color.WHITE);
	}

	public void highlightFourthTab()
	{
		firstButton.setTextColor(Color.WHITE);
		secondButton.setTextColor(Color.WHITE);
		thirdButton.setTextColor(Color.WHITE);
		fourthButton.setTextColor(textColor);
	}

	/** Versteckt alle Tab-Buttons, zeigt nur den oberen Button. */
	public void showIdleLayout()
	{
		topButton.setVisibility(View.VISIBLE);
		// The icon mirrors the voice checkbox preference; pauseRecording in MessageState and
		// OverlayState flips that preference and this icon together.
		if( GeneralPrefs.voiceCheckbox.getValue() ) topButton.setImageResource(DrawableIds.checkbox_on);
		else topButton.setImageResource(DrawableIds.checkbox_off);
		hideSideButtons();
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		thirdButton.setVisibility(View.GONE);
		fourthButton.setVisibility(View.GONE);
	}

	/** Zeigt den oberen Button und, falls gewünscht, den vierten Tab. */
	public void showLayout(boolean showTimers)
	{
		// Same as showIdleLayout except for the fourth tab.
		topButton.setVisibility(View.VISIBLE);
		if( GeneralPrefs.voiceCheckbox.getValue() ) topButton.setImageResource(DrawableIds.checkbox_on);
		else topButton.setImageResource(DrawableIds.checkbox_off);
		hideSideButtons();

		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		thirdButton.setVisibility(View.GONE);

		// MessageState.activate passes its mapToggle setting here, so with mapToggle on the map
		// starts hidden and the fourth tab shows the map-hidden label.
		if( showTimers )
		{
			fourthButton.setVisibility(View.VISIBLE);
			fourthButton.setText(StringRes.label_map_hidden);
		}
		else fourthButton.setVisibility(View.GONE);
	}

	/**
	 * The info and menu buttons keep whatever state they had.
	 */
	public void hideAllButtons()
	{
		topButton.setVisibility(View.GONE);
		hideSideButtons();
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		thirdButton.setVisibility(View.GONE);
		fourthButton.setVisibility(View.GONE);
	}

	public void setLeftIconOn()
	{
		leftButton.setImageResource(DrawableIds.left_icon_on);
	}

	public void setLeftIconOff()
	{
		leftButton.setImageResource(DrawableIds.left_icon_off);
	}

	/** Wie {@link #hideAllButtons()}, macht zusätzlich den Info-Button unsichtbar */
	public void hideAllWithInfo()
	{
		topButton.setVisibility(View.GONE);
		hideSideButtons();
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		thirdButton.setVisibility(View.GONE);
		fourthButton.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the info button's space in the bar; showInfoButton
		// brings it back.
		infoButton.setVisibility(View.INVISIBLE);
	}

	/** Zeigt die seitlichen Buttons und versteckt die ersten drei Tabs. */
	public void showZoomLayout()
	{
		// Only the fourth tab's text changes here, not its visibility, so it stays shown or hidden
		// as the previous layout left it.
		topButton.setVisibility(View.GONE);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		bottomButton.setVisibility(View.VISIBLE);
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		thirdButton.setVisibility(View.GONE);
		fourthButton.setText(StringRes.label_map_hidden);
	}

	/**
	 * Replaces any earlier listener; later taps go only to the newest one.
	 */
	public void setListener(RecordingControls c)
	{
		listener = c;
	}

	/** Zeigt den Info-Button an. */
	public void showInfoButton()
	{
		infoButton.setVisibility(View.VISIBLE);
	}

	/** Schaltet das Textfeld aus und zeigt die vier Tab-Buttons an. */
	public void showMapLayout()
	{
		// Turns off the trip info panel through a static call before the four map tabs are shown.
		TripInfoPanel.setPanelVisible(false);

		topButton.setVisibility(View.GONE);
		hideSideButtons();
		firstButton.setVisibility(View.VISIBLE);
		firstButton.setText(StringRes.map_tab_first);
		secondButton.setVisibility(View.VISIBLE);
		secondButton.setText(StringRes.map_tab_second);
		thirdButton.setVisibility(View.VISIBLE);
		thirdButton.setText(StringRes.map_tab_third);
		fourthButton.setVisibility(View.VISIBLE);
		fourthButton.setText(StringRes.map_tab_fourth);
	}

	public void showGpsLayout(CarObject rec)
	{
		// With a GPS adapter the second and fourth tabs are hidden, so only the first and third
		// remain; any other adapter type shows all four tabs.
		boolean isGps = (rec.getConnectionMode() == CarObject.AdapterType.GPS);

		topButton.setVisibility(View.GONE);
		hideSideButtons();

		firstButton.setVisibility(View.VISIBLE);
		firstButton.setText(StringRes.gps_tab_first);
		if( isGps ) secondButton.setVisibility(View.GONE);
		else
		{
			secondButton.setVisibility(View.VISIBLE);
			secondButton.setText(StringRes.gps_tab_second);
		}

		thirdButton.setVisibility(View.VISIBLE);
		thirdButton.setText(StringRes.gps_tab_third);

		if( !isGps )
		{
			fourthButton.setVisibility(View.VISIBLE);
			fourthButton.setText(StringRes.gps_tab_fourth);
		}
		else fourthButton.setVisibility(View.GONE);
	}

}
