/*
 * An Android screen that shows a graph with a linked top button bar and works through a shared
 * panel controller. onCreate attaches the screen to that controller and links the graph and the
 * bar to each other. It also wires buttons that leave for the analysis, comparison and menu
 * screens. onResume turns the unit preferences into controller states and redraws the graph. The
 * back key and back button go through switchScreen, which reads the controller's navigation
 * target. Touches pass the finger position to the graph and go to a fling detector.
 */
package com.valdatia.testdrive;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.testdrive.archiv.DD_Archiv;
import com.valdatia.testdrive.control.PanelController;

/**
 * Grafische Darstellung der Daten.
 */

public class DD_GrafikProZeit extends BaseActivity
{
	/**
	 * Singleton from TestDriveState, set in onCreate and set to null in onDestroy; the other
	 * methods here use it between those two points.
	 */
	PanelController controller;
	private GraphView graph;
	private GestureDetector gestureDetector;
	private TopButtonView topButtons;

	void switchScreen()
	{
		Intent intent;
			// Only Archiv and Messung start another screen and finish this one; any other target
			// leaves this screen open, but Analytics.track still runs.
			switch (controller.getNavigationTarget())
		{
			case Archiv:
			{
				intent = new Intent(controller.getContext(), DD_Archiv.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // ruft die bereits existierende Activity auf.
				startActivity(intent);
				finish();
				break;
			}
			case Messung:
			{
				intent = new Intent(controller.getContext(), DD_MessungNEW.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // ruft die bereits existierende Activity auf.
				startActivity(intent);
				finish();
				break;
			}
			default:
				break;
		}
		Analytics.track();
	}	

	/**
	 * Prueft die Einstellungen und setzt das PanelController-Objekt entsprechend.
	 */
	public void refreshToggles()
	{
		// Each unit preference picks one of two numeric states, e.g. metric elevation gives left
		// state 110 and imperial gives 111; right uses 20/21 and the graph 100/101.
		if(AppBase.getPrefs().elevationUnits.isMetric()) controller.setLeftState(110);
		else controller.setLeftState(111);

		if (AppBase.getPrefs().speedUnits.isMetric()) controller.setRightState(20);
		else controller.setRightState(21);
		
		if (AppBase.getPrefs().distanceUnits.isMetric()) controller.setGraphState(100);
		else controller.setGraphState(101);
		
		Prefs.ClickPrefs.resetClicked();
		// Runs after all three states are set, so the redraw uses the new states.
		graph.refresh();
	}

	/**
	 * Leitet Events weiter.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Only delegates; a touch reaches onTouchEvent below only when no view consumes it.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Lautstaerketasten ansteuern MEDIA

		setContentView(LayoutIds.layoutMain);
		// refreshToggles and switchScreen depend on this controller being attached.
		controller = TestDriveState.getInstance();
		controller.attach(this);

		//findViews
		graph = (GraphView) findViewById(ViewIds.graph);
					
		topButtons = (TopButtonView) findViewById(ViewIds.topButtons);
		// Graph and top bar hold references to each other; both links exist before refreshLabels
		// and invalidate run.
		graph.setTopLeiste(topButtons);
		topButtons.setGraph(graph);

		topButtons.refreshLabels();
		graph.invalidate();
		// Fed from onTouchEvent below; its result becomes that method's return value.
		gestureDetector = new GestureDetector(new FlingListener());

		Button btnAnalyse = (Button) findViewById(ViewIds.btnAnalyse);
		btnAnalyse.setText(StringIds.labelAnalyse);
		ViewUtils.applyStyle(btnAnalyse);
		btnAnalyse.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(controller.getContext(), DD_Analyse.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // ruft die bereits existierende Activity auf.					
				startActivity(intent);
				finish();
				// Turns off the transition animation so the screen change looks instant.
				overridePendingTransition(0, 0);
				Analytics.track();
			}
		});
		Button btnFirst = (Button) findViewById(ViewIds.btnFirst);
		btnFirst.setText(StringIds.labelFirst);
		ViewUtils.applyStyle(btnFirst);
		// This button gets no click listener, so tapping it does nothing.
		btnFirst.setTextColor(getResources().getColor(Colors.colorHighlight)); // first is highlighted

		Button btnCompare = (Button) findViewById(ViewIds.btnCompare);
		btnCompare.setText(StringIds.labelCompare);
		ViewUtils.applyStyle(btnCompare);
		btnCompare.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(controller.getContext(), DD_Vergleich.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // ruft die bereits existierende Activity auf.					
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				Analytics.track();
			}
		});
		
		Button btnHidden = (Button) findViewById(ViewIds.btnHidden);
		// Styled like the others even though it is never shown.
		btnHidden.setVisibility(View.GONE);
		ViewUtils.applyStyle(btnHidden);
		
		ImageButton btnMenu = (ImageButton) findViewById(ViewIds.btnMenu);

		btnMenu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				CustomMenuActivity.start(DD_GrafikProZeit.this, TitleIds.menuTitle);
				Analytics.track();
			}

		});
		ImageButton btnBack = (ImageButton) findViewById(ViewIds.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchScreen();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		controller = null;
		graph = null;
		gestureDetector = null;
		topButtons = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back runs switchScreen and is then still passed to super; the two volume keys are
		// consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) switchScreen();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return true; // Override key
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return true; // Override key

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		// Runs before super.onResume, so unit preferences are re-read every time the screen comes
		// back.
		refreshToggles();

		super.onResume();
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Leitet Touches weiter an den GestureDetector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The graph gets the x position of every touch event, before and regardless of gesture
		// detection.
		graph.setFingers(event.getX());
		if (gestureDetector.onTouchEvent(event)) return true;
		else return false;
	}

	class FlingListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// More than 800 px of vertical travel rejects the fling. Otherwise, e.g. 900 to
				// 300 in x is 600 px, over 500, which counts as a right-to-left swipe if the
				// vertical speed exceeds 100.
				if (Math.abs(e1.getY() - e2.getY()) > 800) return false;

				// right to left swipe
				if (e1.getX() - e2.getX() > 500 && Math.abs(velocityY) > 100)
				{
					return true;
				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > 500 && Math.abs(velocityY) > 100)
				{
					return true;
				}
			}
			catch (Exception e)
			{
				// nothing
			}
			// Reached when no swipe matched or when an exception was caught above.
			return false;
		}
	}
}
