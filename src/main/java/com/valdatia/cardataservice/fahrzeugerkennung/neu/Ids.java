/*
 * Holds one int constant per R.id used by these screens, covering the panel container and
 * headings, the input fields, the fuel checkboxes, the buttons and the wheel.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import com.valdatia.drivedeck.home.R;

/**
 * View ids of the vehicle recognition screens and their panels.
 */
public final class Ids {
	public static final int panelContainer = R.id.panelContainer;
	public static final int carName = R.id.carName;
	public static final int backButton = R.id.backButton;
	public static final int confirmButton = R.id.confirmButton;
	public static final int firstHeading = R.id.firstHeading;
	public static final int secondHeading = R.id.secondHeading;
	public static final int thirdHeading = R.id.thirdHeading;
	public static final int fourthHeading = R.id.fourthHeading;
	/**
	 * nameEdit and nameInput, like displacementEdit and displacementInput, are separate ids. Code
	 * must use the one its layout declares, since findViewById returns null for the other.
	 */
	public static final int nameEdit = R.id.nameEdit;
	public static final int displacementEdit = R.id.displacementEdit;
	public static final int gearsText = R.id.gearsText;
	public static final int petrolCheckBox = R.id.petrolCheckBox;
	public static final int dieselCheckBox = R.id.dieselCheckBox;
	public static final int nameLabel = R.id.nameLabel;
	public static final int nameInput = R.id.nameInput;
	public static final int displacementLabel = R.id.displacementLabel;
	public static final int displacementInput = R.id.displacementInput;
	public static final int hintText = R.id.hintText;
	public static final int descriptionLabel = R.id.descriptionLabel;
	public static final int descriptionInput = R.id.descriptionInput;
	public static final int proButton = R.id.proButton;
	public static final int basicButton = R.id.basicButton;
	/**
	 * wheel only names an id; which view class it is comes from the layout.
	 */
	public static final int wheel = R.id.wheel;
	public static final int wheelLabel = R.id.wheelLabel;
}
