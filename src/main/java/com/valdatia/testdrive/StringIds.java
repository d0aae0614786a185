/*
 * Exposes the string resource ids of the DynamicDrive screens as testdrive constants, each copied
 * from R.string. Every field is an id, not a text, and a caller resolves it through Resources to
 * get the localized text. Several names appear in more than one form, and each form is its own
 * resource.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * String resource ids of the DynamicDrive screens.
 */
public final class StringIds
{
    /**
     * The acceleration, speed target and stop messages are separate ids, and each is looked up on
     * its own.
     */
    public static final int accelerationLimitMessage = R.string.accelerationLimitMessage;
    public static final int accelerationMinMessage = R.string.accelerationMinMessage;
    public static final int accelerationTitle = R.string.accelerationTitle;
    /**
     * analyse_button, comparison_button and graph_button share their names with fields of this
     * package's ViewIds, but those are R.id values and these are R.string values, so the two
     * cannot be swapped.
     */
    public static final int analyse_button = R.string.analyse_button;
    public static final int analysisLabel = R.string.analysisLabel;
    /**
     * The archiv ids are independent strings, one per text.
     */
    public static final int archivCancel = R.string.archivCancel;
    public static final int archivDelete = R.string.archivDelete;
    public static final int archivDeleteQuestion = R.string.archivDeleteQuestion;
    public static final int archivEmpty = R.string.archivEmpty;
    public static final int archivNoSamples = R.string.archivNoSamples;
    public static final int archivTitle = R.string.archivTitle;
    public static final int cancelHint = R.string.cancelHint;
    public static final int centerLabel = R.string.centerLabel;
    public static final int challengeTitle = R.string.challengeTitle;
    public static final int comparison_button = R.string.comparison_button;
    public static final int comparisonLabel = R.string.comparisonLabel;
    public static final int decelerationTitle = R.string.decelerationTitle;
    /**
     * DEFAULT_MESSAGE is an ordinary string id like the rest, and so are the other upper-case
     * fields: MEASURE_ABORTED, NOT_READY, SAMPLE_LIMIT, SAVE_DONE, TIMEOUT and UNIT_SECONDS.
     */
    public static final int DEFAULT_MESSAGE = R.string.DEFAULT_MESSAGE;
    /**
     * details_average_consumption and details_average_consumption_alt are two separate strings,
     * and the caller chooses between them.
     */
    public static final int details_average_consumption = R.string.details_average_consumption;
    public static final int details_average_consumption_alt = R.string.details_average_consumption_alt;
    public static final int details_average_range = R.string.details_average_range;
    public static final int details_average_speed = R.string.details_average_speed;
    public static final int details_distance = R.string.details_distance;
    public static final int details_max_power = R.string.details_max_power;
    public static final int details_max_speed = R.string.details_max_speed;
    public static final int details_sprint_time = R.string.details_sprint_time;
    public static final int details_time = R.string.details_time;
    public static final int deviceNotConnected = R.string.deviceNotConnected;
    public static final int elasticityTitle = R.string.elasticityTitle;
    /**
     * firstLabelOff and firstLabelOn, like secondLabelOff and secondLabelOn below, are On/Off
     * pairs made of two independent strings.
     */
    public static final int firstLabelOff = R.string.firstLabelOff;
    public static final int firstLabelOn = R.string.firstLabelOn;
    public static final int graph_button = R.string.graph_button;
    public static final int graphLabel = R.string.graphLabel;
    public static final int labelAnalyse = R.string.labelAnalyse;
    public static final int labelCompare = R.string.labelCompare;
    /**
     * These label strings differ from the similarly named title and button strings, so changing
     * one text leaves the others as they are.
     */
    public static final int labelDistance = R.string.labelDistance;
    public static final int labelDynamicDrive = R.string.labelDynamicDrive;
    public static final int labelFirst = R.string.labelFirst;
    public static final int labelGrafik = R.string.labelGrafik;
    public static final int labelHeaderLeft = R.string.labelHeaderLeft;
    public static final int labelHeaderRight = R.string.labelHeaderRight;
    public static final int labelMaxAcceleration = R.string.labelMaxAcceleration;
    public static final int labelMaxDeceleration = R.string.labelMaxDeceleration;
    public static final int labelNoSpace = R.string.labelNoSpace;
    public static final int labelTests = R.string.labelTests;
    public static final int labelTime = R.string.labelTime;
    public static final int labelVergleich = R.string.labelVergleich;
    public static final int MEASURE_ABORTED = R.string.MEASURE_ABORTED;
    public static final int measurementCancelled = R.string.measurementCancelled;
    /**
     * The menu_text ids share their position suffixes with the menu_icon ids in IconIds, so the
     * text and the icon for one position can be matched by name.
     */
    public static final int menu_text_bottom_center = R.string.menu_text_bottom_center;
    public static final int menu_text_bottom_left = R.string.menu_text_bottom_left;
    public static final int menu_text_bottom_right = R.string.menu_text_bottom_right;
    public static final int menu_text_top_center = R.string.menu_text_top_center;
    public static final int menu_text_top_left = R.string.menu_text_top_left;
    public static final int menu_text_top_right = R.string.menu_text_top_right;
    public static final int NOT_READY = R.string.NOT_READY;
    public static final int quarterMileTitle = R.string.quarterMileTitle;
    public static final int resultTitle = R.string.resultTitle;
    public static final int SAMPLE_LIMIT = R.string.SAMPLE_LIMIT;
    public static final int SAVE_DONE = R.string.SAVE_DONE;
    public static final int secondLabelOff = R.string.secondLabelOff;
    public static final int secondLabelOn = R.string.secondLabelOn;
    public static final int speedTargetLimitMessage = R.string.speedTargetLimitMessage;
    public static final int speedTargetMaxMessage = R.string.speedTargetMaxMessage;
    public static final int speedTargetMinMessage = R.string.speedTargetMinMessage;
    /**
     * startActivityClass is a string resource, so its value is text, not a Class, and any user
     * must turn that text into whatever it needs.
     */
    public static final int startActivityClass = R.string.startActivityClass;
    public static final int stopMaxMessage = R.string.stopMaxMessage;
    public static final int TIMEOUT = R.string.TIMEOUT;
    public static final int UNIT_SECONDS = R.string.UNIT_SECONDS;
    /**
     * vehicleNotConnected and deviceNotConnected are different ids with separate texts.
     */
    public static final int vehicleNotConnected = R.string.vehicleNotConnected;
}
