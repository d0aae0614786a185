/*
 * Renders a preference row with up to four checkboxes that act as a single-choice group. Each box
 * stands for an int read from the styled attributes and is labelled through
 * UnitSettings.getUnitLabel. onBindView wires the boxes, makes sure a value is persisted, then
 * calls selectValue to tick the box matching the stored int. A tap reaches onCheckedChanged, which
 * persists that box's value and runs selectValue again. The updating flag is shared by these two
 * methods so the programmatic checks inside selectValue do not re-enter the listener.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.ViewUtils;
import app.car.Ids;
import app.car.LayoutIds;
import app.car.StyleableRes;
import app.units.prefs.UnitSettings;

public class CMMultiCheckbox extends Preference implements CompoundButton.OnCheckedChangeListener
	{
	/**
	 * Values tied to boxes 1 to 4 are -1 when the attribute is absent, and only values above 0
	 * make boxes 2 to 4 visible.
	 */
	private int			value1			= -1;
	private int			value2			= -1;
	private int			value3			= -1;
	private int			value4			= -1;
	private CheckBox	checkBox1		= null;
	private CheckBox	checkBox2		= null;
	private CheckBox	checkBox3		= null;
	private CheckBox	checkBox4		= null;
	/**
	 * True while selectValue changes check states, so onCheckedChanged ignores the callbacks those
	 * setChecked calls fire.
	 */
	boolean				updating		= false;

	public CMMultiCheckbox(Context context, AttributeSet attrs)
		{
		this(context, attrs, 0);
		}

	public CMMultiCheckbox(Context context, AttributeSet attrs, int defStyle)
		{
		super(context, attrs, defStyle);
		setLayoutResource(LayoutIds.multiCheckbox);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.attrIds);
		value1 = a.getInt(StyleableRes.ATTR_0, -1);
		value2 = a.getInt(StyleableRes.ATTR_1, -1);
		value3 = a.getInt(StyleableRes.ATTR_2, -1);
		value4 = a.getInt(StyleableRes.ATTR_3, -1);
		a.recycle();
		}

	/**
	 * Unchecks every box, then checks the first box whose value equals the argument, testing
	 * value1 first, so a duplicated value lands on the lower box. An unmatched value ticks box 1
	 * without changing what is persisted; for example, a stored 7 with values 1, 2, 3 and -1. The
	 * ticked box is made unclickable, so a user can only tick another box, never untick the
	 * current one.
	 */
	private void selectValue(int value)
		{
		updating = true;
		checkBox1.setChecked(false);
		checkBox1.setClickable(true);
		checkBox2.setChecked(false);
		checkBox2.setClickable(true);
		checkBox3.setChecked(false);
		checkBox3.setClickable(true);
		checkBox4.setChecked(false);
		checkBox4.setClickable(true);
		CheckBox checkToDeaktivieren = null;

		if (value == value1)
			{
			checkBox1.setChecked(true);
			checkToDeaktivieren = checkBox1;
			}

		else if (value == value2)
			{
			checkBox2.setChecked(true);
			checkToDeaktivieren = checkBox2;
			}

		else if (value == value3)
			{
			checkBox3.setChecked(true);
			checkToDeaktivieren = checkBox3;
			}

		else if (value == value4)
			{
			checkBox4.setChecked(true);
			checkToDeaktivieren = checkBox4;
			}

		else
			{
			checkBox1.setChecked(true);
			checkToDeaktivieren = checkBox1;
			}

		checkToDeaktivieren.setClickable(false);
		updating = false;
		}

	@Override
	protected void onBindView(View view)
		{
		TextView title = (TextView) view.findViewById(android.R.id.title);
		ViewUtils.fitText(title, 0.05f);
		title.setText((String) getTitle());

		checkBox1 = (CheckBox) view.findViewById(Ids.checkbox1);
		checkBox1.setOnCheckedChangeListener(this);
		TextView unit1 = (TextView) view.findViewById(Ids.checkboxLabel1);

		// Box 1 is required: a value1 of 0 or below, including the missing-attribute -1, throws
		// here.
		if (value1 > 0)
			{
			checkBox1.setVisibility(View.VISIBLE);
			unit1.setVisibility(View.VISIBLE);
			}
		else throw new IllegalStateException("Checkbox 1 muss vorhanden sein");

		unit1.setText(UnitSettings.getUnitLabel(value1, getContext()));
		ViewUtils.fitText(unit1, 0.05f);

		checkBox2 = (CheckBox) view.findViewById(Ids.checkbox2);
		checkBox2.setOnCheckedChangeListener(this);
		TextView unit2 = (TextView) view.findViewById(Ids.checkboxLabel2);

		if (value2 > 0)
			{
			checkBox2.setVisibility(View.VISIBLE);
			unit2.setVisibility(View.VISIBLE);
			}

		unit2.setText(UnitSettings.getUnitLabel(value2, getContext()));
		ViewUtils.fitText(unit2, 0.05f);

		checkBox3 = (CheckBox) view.findViewById(Ids.checkbox3);
		checkBox3.setOnCheckedChangeListener(this);
		TextView unit3 = (TextView) view.findViewById(Ids.checkboxLabel3);

		if (value3 > 0)
			{
			checkBox3.setVisibility(View.VISIBLE);
			unit3.setVisibility(View.VISIBLE);
			}

		unit3.setText(UnitSettings.getUnitLabel(value3, getContext()));
		ViewUtils.fitText(unit3, 0.05f);

		checkBox4 = (CheckBox) view.findViewById(Ids.checkbox4);
		checkBox4.setOnCheckedChangeListener(this);
		TextView unit4 = (TextView) view.findViewById(Ids.checkboxLabel4);

		if (value4 > 0)
			{
			checkBox4.setVisibility(View.VISIBLE);
			unit4.setVisibility(View.VISIBLE);
			}

		unit4.setText(UnitSettings.getUnitLabel(value4, getContext()));
		ViewUtils.fitText(unit4, 0.05f);

		// With nothing stored yet (-1 marks absence), value1 becomes the default so selectValue
		// always receives a stored value.
		if (getPersistedInt(-1) == -1) persistInt(value1);

		selectValue(getPersistedInt(-1));

		super.onBindView(view);
		}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
		if (updating) return;
		// A tap cannot reach here unchecked, because selectValue makes the checked box
		// unclickable; other boxes are only unchecked while updating is true.
		if (!isChecked) throw new IllegalStateException("DEBUG darf garned gehen");
		Analytics.logClick();

		int value;
		if (buttonView.getId() == checkBox1.getId() && isChecked)
			{
			persistInt(value1);
			value = value1;
			}

		else if (buttonView.equals(checkBox2) && isChecked)
			{
			persistInt(value2);
			value = value2;
			}

		else if (buttonView == checkBox3 && isChecked)
			{
			persistInt(value3);
			value = value3;
			}

		else if (buttonView == checkBox4 && isChecked)
			{
			persistInt(value4);
			value = value4;
			}

		else return;

		selectValue(value);
		}
	}
