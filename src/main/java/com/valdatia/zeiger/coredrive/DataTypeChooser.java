/*
 * Builds a full-screen black panel with a list of dial scales above a cancel button. Picking a row
 * or pressing cancel removes the panel from its parent and passes the choice, or null for cancel,
 * to the SelectionHandler along with the MultiView given at construction. The constructor inserts
 * an EmptyScale at the head of the caller's list, so that list is changed. The list and the button
 * share the height by weight in a 7:1 ratio.
 */
package com.valdatia.zeiger.coredrive;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdatia.zeiger.DrawableIds;
import com.valdatia.zeiger.LayoutIds;
import com.valdatia.zeiger.ResourceIds;
import com.valdatia.zeiger.StringIds;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple UI used to choose data types
 */
public class DataTypeChooser extends LinearLayout {

	SelectionHandler callback;
	MultiView multiView;

	/**
	 * Adds padding, a relative text size and a fixed row height to the default rows. ArrayAdapter
	 * fills each row's text from the DialScale's toString.
	 */
	private class DataTypeAdapter extends ArrayAdapter<DialScale> {
		public DataTypeAdapter(Context context, int resource,
				int textViewResourceId, List<DialScale> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			v.setPadding((int) (ScreenMetrics.getDensity() * 0.05), 0, 0, 0);
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			// Scales whose text is empty are shown under the "unnamed" string.
			if (tv.getText().equals("")) {
				tv.setText(StringIds.unnamed);
			}
			ViewUtils.setRelativeTextSize(tv, 0.055f);
			ViewGroup.LayoutParams params = tv.getLayoutParams();
			// Runs after setRelativeTextSize, so the row is twice the new text size.
			params.height = (int) (2 * tv.getTextSize());
			tv.setLayoutParams(params);
			return v;
		}
	}

	public DataTypeChooser(Context context, ArrayList<DialScale> values,
			SelectionHandler callback, MultiView multiView) {
		super(context);
		this.callback = callback;
		this.multiView = multiView;

		// Insert an empty option at the top.
		values.add(0, new DialScale.EmptyScale());

		this.setBackgroundColor(Color.BLACK);

		this.setOrientation(VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		ListView lv = new ListView(context);
		LinearLayout.LayoutParams lv_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lv_params.weight = 7f / 8;
		lv.setLayoutParams(lv_params);
		lv.setSelector(ResourceIds.highlight);
		lv.setAdapter(new DataTypeAdapter(context, LayoutIds.dataTypeItem,
				android.R.id.text1, values));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				// Position 0 is the inserted EmptyScale, so choosing it passes that scale and not
				// null.
				onChosen((DialScale) av.getItemAtPosition(pos));
			}
		});
		addView(lv);

		Button cancel = new Button(context);
		cancel.setBackground(context.getResources().getDrawable(
				DrawableIds.buttonBackground));
		cancel.setText(StringIds.cancel);
		cancel.setPadding(0, 0, 0, 0);
		// Uses the same factor as the button's text size, and the button height is twice this
		// value.
		float height = ViewUtils.scale(0.064f);
		ViewUtils.setRelativeTextSize(cancel, 0.064f);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onChosen(null);
			}
		});
		LinearLayout.LayoutParams cancel_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, (int) (2 * height));
		cancel_params.weight = 1f / 8;
		cancel.setLayoutParams(cancel_params);
		addView(cancel);
	}

	/**
	 * Requires the panel to be attached to a ViewGroup. The panel removes itself before the
	 * handler runs, so the handler sees it already gone.
	 */
	private void onChosen(DialScale selection) {
		((ViewGroup) getParent()).removeView(this);
		callback.onSelected(selection, multiView);
	}

	/**
	 * The selection is null when cancel was pressed.
	 */
	interface SelectionHandler {
		void onSelected(DialScale selection, MultiView which);
	}
}
