/*
 * Turns a String array into wheel rows, either creating centred 24sp TextViews or reusing the ones
 * passed in, and colours a single marked index differently. Observers are only kept in a
 * DataSetObservable.
 */
package com.valdatia.basic.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel items from a string array, one TextView per item. The item at markedIndex (for example the
 * stored value when the screen opened) is drawn in the marker colour.
 */
public class ArrayWheelAdapter implements WheelAdapter
{
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int MARKED_COLOR = Color.rgb(255, 150, 23);
    private static final float TEXT_SIZE_SP = 24;

    private final Context context;
    private final String[] items;
    private final int markedIndex;
    private final DataSetObservable observers = new DataSetObservable();

    public ArrayWheelAdapter(Context context, String[] items)
    {
        // -1 matches no index, so no row is marked.
        this(context, items, -1);
    }

    public ArrayWheelAdapter(Context context, String[] items, int markedIndex)
    {
        this.context = context;
        this.items = items;
        this.markedIndex = markedIndex;
    }

    @Override
    public int getItemsCount()
    {
        // A null array counts as empty, so every row comes from the empty view.
        return items == null ? 0 : items.length;
    }

    @Override
    public View getItemView(int index, View convertView, ViewGroup parent)
    {
        // Indexes outside the array get a blank row instead of an exception.
        if (index < 0 || index >= getItemsCount())
            return getEmptyItemView(convertView, parent);
        TextView view = getTextView(convertView);
        view.setText(items[index]);
        // The colour is set on every bind because a reused view may still carry the marked colour
        // of another index.
        view.setTextColor(index == markedIndex ? MARKED_COLOR : TEXT_COLOR);
        return view;
    }

    @Override
    public View getEmptyItemView(View convertView, ViewGroup parent)
    {
        TextView view = getTextView(convertView);
        // Clearing the text matters because a reused view still shows its old item. The colour is
        // left unchanged, since nothing is shown.
        view.setText("");
        return view;
    }

    private TextView getTextView(View convertView)
    {
        // A passed-in TextView is reused as it is; any other view is dropped and a new one is
        // made.
        if (convertView instanceof TextView)
            return (TextView) convertView;
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.unregisterObserver(observer);
    }
}
