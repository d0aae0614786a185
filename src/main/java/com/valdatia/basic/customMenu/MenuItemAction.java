package com.valdatia.basic.customMenu;

import android.preference.PreferenceActivity;

/**
 * Action that a CMClick row creates by class name (attribute runnableClass) and runs on the UI
 * thread of the menu. The class needs a public constructor without arguments.
 */
public interface MenuItemAction extends Runnable {

	/**
	 * Called before run with the menu that holds the row.
	 */
	void setActivity(PreferenceActivity activity);
}
