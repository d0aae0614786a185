/*
 * Copies the generated view ids used by this screen into constants of this package.
 */
package com.valdatia.cardataservice.auto_erkenn;

import com.valdatia.drivedeck.home.R;

/**
 * View ids of the gear detection screen.
 */
public final class ViewIds {
	/**
	 * View ids are app-wide numbers; findViewById with them only finds views in whichever layout
	 * declares those ids.
	 */
	public static final int headerText = R.id.headerText;
	public static final int abortButton = R.id.abortButton;
	public static final int configButton = R.id.configButton;
	public static final int measureView = R.id.measureView;
	public static final int infoText = R.id.infoText;
	public static final int pickerFrameTop = R.id.pickerFrameTop;
	public static final int pickerFrameBottom = R.id.pickerFrameBottom;
	public static final int sampleWheel = R.id.sampleWheel;
}
