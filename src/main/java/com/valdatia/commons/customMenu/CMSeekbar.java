package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

import java.text.DecimalFormat;

/**Zeigt einen Slider anstatt eines Editfileds für Float-Werte.*/
public class CMSeekbar extends Preference implements SeekBar.OnSeekBarChangeListener{

	/**Seekbar die verwendet wird.*/
	SeekBar seekBar;
	
	/**Format für Integer Ausgabe in Text.*/
	final static DecimalFormat integerFormat = new DecimalFormat("0");
	/**Format für Float Ausgabe in Text.*/
	final static DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**Format für Text Ausgabe.*/
	DecimalFormat format;

	/**TextView mit derm Momentanen Wert.*/
	TextView currentValueView;
	
	/**Minimaler Wert darf er werden.*/
	final float minValue;
	/**Maximaler Wert darf er werden.*/
	final float maxValue;
	/**Schritte für die Seekbar.*/
	final float step;
	/**Moentaner Wert der Seekbar.*/
	float currentValue;

	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMSeekbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMSeekbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		setLayoutResource(LayoutIds.custom_menu_seekbar);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);

		minValue = a.getFloat(11, 0);
		maxValue = a.getFloat(12, 1);
		// step must be positive, because 0 would divide by zero when the bar range is computed.
		step = a.getFloat(14, 0.1f);
		float defaultValue = a.getFloat(13, minValue);

		a.recycle();	
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored value wins over the default and is not clamped. A value outside min..max is
		// shown unchanged as text, while the bar sits at its end.
		float prefsvalue = prefs.getFloat(getKey(), defaultValue);
		currentValue = prefsvalue;

		// integer wird verwendet, wenn sowohl step als auch min integers sind
		if (step % 1.0f == 0.0f && minValue % 1.0f == 0.0f) format = integerFormat;
		else format = decimalFormat;
	}

	/** {@inheritDoc} */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		seekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);
		seekBar.setOnSeekBarChangeListener(this);
		// Progress counts steps from min: min 0, max 1, step 0.1 gives 10. A max not reached in
		// whole steps is rounded, so step 0.3 gives 3 and the top value is 0.9.
		seekBar.setMax(Math.round((maxValue-minValue)/step));

		TextView titel = (TextView) view.findViewById(android.R.id.title);
		AppHelper.viewStyler.scaleText((View) titel, .05f);

		TextView minTextView = (TextView) view.findViewById(ViewIds.min_value);
		// A whole step and a whole min print without decimals: min 10, step 5 shows "15", while
		// step 0.5 shows "0.5".
		minTextView.setText(format.format(minValue));
		AppHelper.viewStyler.scaleText((View) minTextView, .05f);

		TextView maxTextView = (TextView) view.findViewById(ViewIds.max_value);
		maxTextView.setText(format.format(maxValue));
		AppHelper.viewStyler.scaleText((View) maxTextView, .05f);

		TextView currentTextView = (TextView) view.findViewById(ViewIds.current_value);
		AppHelper.viewStyler.scaleText((View) currentTextView, .05f);
		currentValueView = currentTextView;
		float v = currentValue;
		currentValueView.setText(format.format(v));

		// Inverse of the step mapping: value 0.3 with min 0 and step 0.1 gives progress 3.
		int progress = Math.round((v-minValue)/step);
		seekBar.setProgress(progress);
	}

	/** {@inheritDoc} */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress changes made from code leave the text alone. Only dragging updates it.
		if (fromUser) {
			currentValue = minValue + progress*step;
			currentValueView.setText(format.format(currentValue));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	/** {@inheritDoc} */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is stored only when dragging ends, recomputed from the final progress. commit
		// writes synchronously.
		float newValue = minValue + seekBar.getProgress()*step;

		Context context = getContext();
		String key = getKey();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putFloat(key, newValue).commit();
	}

}
