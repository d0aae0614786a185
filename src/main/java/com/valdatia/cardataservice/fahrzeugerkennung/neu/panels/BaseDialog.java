/*
 * Common base for the vehicle panels: the constructor inflates a layout resource into root and
 * keeps the activity, and each subclass supplies the show, title, save, back and pause hooks.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.panels;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseDialog {

	final View root;
	
	Activity activity;
	
	public BaseDialog(Activity a1, int layout, LinearLayout container)
	{		
		activity = a1;
		LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so the container only supplies layout parameters and the caller
		// must add getRoot() to a parent itself.
		root = mInflater.inflate(layout, container, false);
	}
	
	public abstract void onShow();
	
	public abstract String getTitle();
	
	public abstract void onSave();
	
	public abstract void onBack();
		
	public abstract void onPause();	
	
	public void detach()
	{
		activity = null;
	}
	
	public final View getRoot()
	{
		return root;
	}
}
