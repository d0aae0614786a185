/*
 * Copies the generated menuItem styleable array and its attribute indexes into constants of this
 * package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

/**
 * The styleable menuItem of the menu rows and the index of each of its attributes.
 */
public final class AttrIds {
	/**
	 * Pass this array to obtainStyledAttributes. The other constants are positions in the returned
	 * TypedArray, not resource ids, so they only index arrays obtained with this one.
	 */
	public static final int[] menuItem = R.styleable.menuItem;
	public static final int infoText = R.styleable.menuItem_infoText;
	public static final int runnableClass = R.styleable.menuItem_runnableClass;
	public static final int closeMenu = R.styleable.menuItem_closeMenu;
	public static final int nextClass = R.styleable.menuItem_nextClass;
	public static final int prefXml = R.styleable.menuItem_prefXml;
	public static final int minValue = R.styleable.menuItem_minValue;
	public static final int maxValue = R.styleable.menuItem_maxValue;
	public static final int step = R.styleable.menuItem_step;
	public static final int checkKey = R.styleable.menuItem_checkKey;
	public static final int stringValue = R.styleable.menuItem_stringValue;
	public static final int defaultValue = R.styleable.menuItem_defaultValue;
	public static final int intValue = R.styleable.menuItem_intValue;
}
