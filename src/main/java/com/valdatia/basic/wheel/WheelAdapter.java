/*
 * Contract a wheel view uses to count items, get or recycle item views and empty-slot views, and
 * register observers for data changes.
 */
package com.valdatia.basic.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelAdapter
{
    int getItemsCount();
    
    View getItemView(int index, View convertView, ViewGroup parent);
    
    View getEmptyItemView(View convertView, ViewGroup parent);
    
    void registerDataSetObserver(DataSetObserver observer);
    
    void unregisterDataSetObserver(DataSetObserver observer);
}
