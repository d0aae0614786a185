/*
 * Runs a two-step screen for setting a vehicle's fuel correction factor: the first Next press
 * swaps the info text for a percentage wheel and a preview, and the second press saves and
 * finishes. The wheel listener turns positions into korrFactor. refreshHandler pushes korrFactor
 * into the RechteSeiteView preview every 200 ms, starting 100 ms after onCreate and stopping when
 * onDestroy removes its messages. saveCorrection writes the factor both to the current vehicle and
 * to VehicleDatabase under vehicleFin; Cancel finishes without either write.
 */
package com.valdatia.commons.prefs.activities.bkorr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import app.car.AppResourceIds;
import app.car.Ids;
import app.car.LayoutIds;
import obd.connection.ObdActivity;
import app.lifecycle.AppBase;

import com.valdatia.basic.wheel.ArrayWheelAdapter;
import com.valdatia.basic.wheel.WheelChangedListener;
import com.valdatia.basic.wheel.WheelView;
import com.valdatia.commons.database.VehicleDatabase;

public class BenzinKorrektur extends ObdActivity
	{
	RechteSeiteView	rightSideView;
	boolean			showingFirstStep	= true;
	float			korrFactor			= 1;
	private String	vehicleFin;
	/**
	 * Reschedules itself on every message, so the preview repaints continuously until onDestroy
	 * removes pending messages.
	 */
	Handler			refreshHandler		= new Handler()
											{
												@Override
												public void handleMessage(Message msg)
													{
													rightSideView = (RechteSeiteView) findViewById(Ids.rightSide);
													rightSideView.setKorr(korrFactor);
													rightSideView.invalidate();
													BenzinKorrektur.this.refreshHandler.sendEmptyMessageDelayed(0, 200);
													}
											};
	private WheelView	correctionWheel;

	public BenzinKorrektur()
		{
		super(AppResourceIds.fuelCorrectionTitle);
		}

	/**
	 * Inverse of setKorrFromPosition: a factor of 1.12 gives 0.12, then 12, then position 62.
	 * Factors from 0.5 to 1.5 fall on the wheel's 0 to 100 range.
	 */
	int getPositionForKorr(float corr)
		{
		corr = corr - 1;
		corr = corr * 100;
		return 50 + Math.round(corr);
		}

	void saveCorrection()
		{
		AppBase.getCallbacks().getVehicle().setScaleFactor(korrFactor);
		VehicleDatabase.setFuelCorrection(vehicleFin, korrFactor);
		}

	/**
	 * Position 50 is factor 1; for example, position 38 gives -12, then 0.88.
	 */
	void setKorrFromPosition(int position)
		{
		korrFactor = (float) (position - 50);
		korrFactor = 1 + (korrFactor / 100);
		}

	void showCorrectionView()
		{
		findViewById(Ids.correctionInfo).setVisibility(View.GONE);
		findViewById(Ids.correctionLabel).setVisibility(View.VISIBLE);
		findViewById(Ids.correctionFrame).setVisibility(View.VISIBLE);
		findViewById(Ids.correctionWheel).setVisibility(View.VISIBLE);
		findViewById(Ids.rightSide).setVisibility(View.VISIBLE);
		}

	@Override
	protected void onCreate(Bundle icicle)
		{
		super.onCreate(icicle);
		setupLayout(LayoutIds.fuelCorrection);
		setLocked(true);

		setBackVisibility(View.GONE);
		setBottomVisibility(View.GONE);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// The vehicle key comes from the "fin" extra when supplied, else from the current
		// vehicle's name; null from either source throws below.
		if (b != null && b.containsKey("fin")) vehicleFin = intent.getExtras().getString("fin");
		else vehicleFin = AppBase.getCallbacks().getVehicle().getName();

		if (vehicleFin == null) throw new IllegalArgumentException("BenzinKorrektur fin war null");

		TextView benzinOderDiesel = (TextView) findViewById(Ids.correctionInfo);
		benzinOderDiesel.setText(AppResourceIds.fuelCorrectionInfo);
		ViewUtils.styleWhiteText(benzinOderDiesel, 0.05f, false);

		rightSideView = (RechteSeiteView) findViewById(Ids.rightSide);

		// The wheel starts at the current vehicle's factor, so saving without moving it writes the
		// same factor back.
		korrFactor = AppBase.getCallbacks().getVehicle().getScaleFactor();

		rightSideView.initForSize(ScreenMetrics.getShortSide());
		rightSideView.setKorr(korrFactor);

		AppBase.getPrefs().fuelUnits.getFuelUnitName();

		createButton(AppResourceIds.cancel, new OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Analytics.logClick();
				finish();
				}
			});

		createButton(AppResourceIds.next, new OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				Analytics.logClick();
				if (showingFirstStep)
					{
					showCorrectionView();
					((Button) v).setText(AppResourceIds.save);
					showingFirstStep = false;
					}
				else
					{
					DialogUtils.showMessage(getApplicationContext(), AppResourceIds.correctionSaved);
					saveCorrection();
					finish();
					}
				}
			});

		correctionWheel = (WheelView) findViewById(Ids.correctionWheel);
		// Labels run from "-50 %" at index 0 to "+50 %" at index 100, matching the mapping in
		// setKorrFromPosition.
		String[] perc = new String[101];
		for (int i = 0; i < 101; i++)
			perc[i] = String.format("%+d %%", i - 50);

		int actualItem = getPositionForKorr(korrFactor);

		ArrayWheelAdapter adapter = new ArrayWheelAdapter(this, perc, actualItem);

		correctionWheel.setViewAdapter(adapter);
		correctionWheel.setCurrentItem(actualItem);

		WheelChangedListener listener = new WheelChangedListener()
			{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
				{
				Analytics.logClick();
				setKorrFromPosition(newValue);
				}
			};

		correctionWheel.addChangedListener(listener);

		refreshHandler.sendEmptyMessageDelayed(0, 100);
		}

	@Override
	protected void onDestroy()
		{
		// Removes the pending refresh message first, so the loop does not post again after
		// teardown.
		refreshHandler.removeMessages(0);
		rightSideView.releaseBitmap();
		super.onDestroy();
		}
	}
