/*
 * Shows a full-screen activity where the fuel price and currency are picked on five wheels:
 * hundreds, tens, ones and cents of the price, plus a currency list. onCreate converts the stored
 * price into the unit shown, splits it into digits and sets each wheel. onBackPressed, which the
 * OK button also calls, reverses these steps and writes price and currency to Prefs.fuelSettings
 * before finishing. usesGallons, set in onCreate, decides both the title text and whether the
 * conversion factor applies, so both methods convert the same way.
 */
package com.valdatia.commons.prefs.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.BaseActivity;
import app.ui2.Analytics;
import app.ui2.ViewUtils;
import app.car.DrawableRes;
import app.car.Ids;
import app.car.LayoutIds;
import app.car.AppResourceIds;
import app.lifecycle.AppBase;
import app.prefs.Prefs;

import com.valdatia.basic.wheel.ArrayWheelAdapter;
import com.valdatia.basic.wheel.WheelChangedListener;
import com.valdatia.basic.wheel.WheelView;

public class SpritEingabe extends BaseActivity
	{
	WheelView[]	wheels;
	boolean		usesGallons;

	@Override
	protected void onCreate(Bundle icicle)
		{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(LayoutIds.fuelPriceInput);

		TextView tv = (TextView) findViewById(Ids.priceTitle);
		ViewUtils.scaleText(tv, 0.05f);

		usesGallons = AppBase.getPrefs().fuelUnits.isLitreMode();
		String leiste = getString(usesGallons ? AppResourceIds.unitPerBaseVolume : AppResourceIds.unitPerGallon);
		tv.setText(getString(AppResourceIds.fuelPrice) + " " + leiste);

		TextView currency = (TextView) findViewById(Ids.currencyText);
		currency.setText(AppResourceIds.currency);
		ViewUtils.styleCaption(currency);

		Button ok = (Button) findViewById(Ids.okButton);
		ViewUtils.scaleText(ok, 0.064f);

		ok.setOnClickListener(new OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				int id = v.getId();
				if (id == Ids.okButton)
					{
					onBackPressed();
					}
				}
			});

		// Single digits for the hundreds, tens and ones wheels, so each wheel position equals its
		// digit value; ziffern below holds two-digit cent labels 00 to 99.
		String[] couples = new String[10];
		for (int i = 0; i < 10; i++)
			couples[i] = Integer.toString(i);

		String[] ziffern = new String[100];
		for (int i = 0; i < 100; i++)
			if (i < 10) ziffern[i] = "0" + Integer.toString(i);
			else ziffern[i] = Integer.toString(i);

		float cent = Prefs.fuelSettings.fuelCost.get();
		// When usesGallons is false, the stored price is scaled by 3.785411784 under isGallonMode
		// and by 4.54609 otherwise. onBackPressed divides by the same factor, so saving untouched
		// wheels returns the stored value up to cent rounding.
		if (!usesGallons) cent = AppBase.getPrefs().fuelUnits.isGallonMode() ? (float) (cent * 3.785411784) : (float) (cent * 4.54609);

		// split the price rounded to whole cents, so the digits and the cents agree
		int tzhm = Math.round(cent * 100) / 100;

		// Example: a shown price of 1.659 rounds to 166 cents, so tzhm is 1, giving h 0, z 0, m 1,
		// and int2 below is 66.
		int h = tzhm / 100;
		int z = (tzhm % 100) / 10;
		int m = tzhm % 10;

		int int2 = Math.round(cent * 100) % 100;

		wheels = new WheelView[5];

		wheels[0] = (WheelView) findViewById(Ids.wheelHundreds);
		wheels[1] = (WheelView) findViewById(Ids.wheelTens);
		wheels[2] = (WheelView) findViewById(Ids.wheelOnes);
		wheels[3] = (WheelView) findViewById(Ids.wheelCents);

		wheels[0].setViewAdapter(new ArrayWheelAdapter(this, couples, h));
		wheels[1].setViewAdapter(new ArrayWheelAdapter(this, couples, z));
		wheels[2].setViewAdapter(new ArrayWheelAdapter(this, couples, m));
		wheels[3].setViewAdapter(new ArrayWheelAdapter(this, ziffern, int2));

		WheelChangedListener changed = new WheelChangedListener()
			{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
				{
				Analytics.logClick();
				}
			};

		wheels[0].addChangedListener(changed);
		wheels[1].addChangedListener(changed);
		wheels[2].addChangedListener(changed);
		wheels[3].addChangedListener(changed);

		wheels[0].setCurrentItem(h);
		wheels[1].setCurrentItem(z);
		wheels[2].setCurrentItem(m);
		wheels[3].setCurrentItem(int2);

		int currency1 = Prefs.fuelSettings.currencyId.get();
		wheels[4] = (WheelView) findViewById(Ids.wheelCurrency);
		// The currency wheel's position is the stored currencyId, and it is saved back as an index
		// into the currencies array.
		wheels[4].setViewAdapter(new ArrayWheelAdapter(this, getResources().getStringArray(AppResourceIds.currencies), currency1));
		wheels[4].setCurrentItem(currency1);
		wheels[4].addChangedListener(changed);

		TextView tv2 = (TextView) findViewById(Ids.decimalPoint);

		tv2.setText(" .");

		ViewUtils.scaleText(tv2, 0.15f);
		}

	@Override
	public void onBackPressed()
		{
		// H, Z und M mit int2 zusammenfügen
		float h = wheels[0].getCurrentItem() * 100;
		float z = wheels[1].getCurrentItem() * 10;
		float m = wheels[2].getCurrentItem();
		float int2 = wheels[3].getCurrentItem();

		// Rebuilds the shown price from the wheel positions before converting it back to the
		// stored unit; for example, 0, 0, 1 and 66 give 1.66.
		float cent = 0 + h + z + m + int2 / 100;

		if (!usesGallons) cent = AppBase.getPrefs().fuelUnits.isGallonMode() ? (float) (cent / 3.785411784) : (float) (cent / 4.54609);

		Prefs.fuelSettings.fuelCost.set(cent);
		Prefs.fuelSettings.currencyId.set(wheels[4].getCurrentItem());
		finish();
		Analytics.logClick();
		}
	}
