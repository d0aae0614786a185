/*
 * Exposes the view ids of the DynamicDrive layouts, copied from R.id, for findViewById. Many
 * buttons appear under both a snake_case and a camelCase name, and each form is a separate id.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * View ids of the DynamicDrive layouts.
 */
public final class ViewIds
{
    /**
     * analyse_button and analysisButton are distinct R.id entries, and so are the other pairs such
     * as back_button and backButton or menu_button and menuButton. Looking up one never finds a
     * view declared with the other.
     */
    public static final int analyse_button = R.id.analyse_button;
    public static final int analysisButton = R.id.analysisButton;
    public static final int archivList = R.id.archivList;
    public static final int back_button = R.id.back_button;
    /**
     * This has the same value as ddbase's ViewIds.backButton because both come from
     * R.id.backButton.
     */
    public static final int backButton = R.id.backButton;
    /**
     * The btn-prefixed ids are a third set of separate ids alongside the button-suffixed ones.
     */
    public static final int btnAnalyse = R.id.btnAnalyse;
    public static final int btnBack = R.id.btnBack;
    public static final int btnCompare = R.id.btnCompare;
    public static final int btnFirst = R.id.btnFirst;
    public static final int btnHidden = R.id.btnHidden;
    public static final int btnMenu = R.id.btnMenu;
    public static final int canvasView = R.id.canvasView;
    public static final int comparison_button = R.id.comparison_button;
    public static final int comparisonButton = R.id.comparisonButton;
    public static final int details_canvas = R.id.details_canvas;
    public static final int emptyText = R.id.emptyText;
    public static final int extra_button = R.id.extra_button;
    public static final int extra_image_button = R.id.extra_image_button;
    public static final int extraButton = R.id.extraButton;
    public static final int extraImageButton = R.id.extraImageButton;
    public static final int glView = R.id.glView;
    public static final int graph = R.id.graph;
    public static final int graph_button = R.id.graph_button;
    public static final int graphButton = R.id.graphButton;
    public static final int hudContainer = R.id.hudContainer;
    public static final int infoLayout = R.id.infoLayout;
    /**
     * infoText and statusText equal the ddbase ViewIds fields of the same names, since all come
     * from the same R.id entries.
     */
    public static final int infoText = R.id.infoText;
    public static final int menu_button = R.id.menu_button;
    public static final int menuButton = R.id.menuButton;
    public static final int menuPanelView = R.id.menuPanelView;
    public static final int popupAnchor = R.id.popupAnchor;
    public static final int primaryButton = R.id.primaryButton;
    /**
     * These are six separate ids. To step through them by index, collect the fields in an array
     * rather than adding an offset to progressFrame0, since R.id values carry no promised order.
     */
    public static final int progressFrame0 = R.id.progressFrame0;
    public static final int progressFrame1 = R.id.progressFrame1;
    public static final int progressFrame2 = R.id.progressFrame2;
    public static final int progressFrame3 = R.id.progressFrame3;
    public static final int progressFrame4 = R.id.progressFrame4;
    public static final int progressFrame5 = R.id.progressFrame5;
    public static final int quaternaryButton = R.id.quaternaryButton;
    public static final int scale_text = R.id.scale_text;
    public static final int secondaryButton = R.id.secondaryButton;
    public static final int speed_text = R.id.speed_text;
    public static final int statusLayout = R.id.statusLayout;
    public static final int statusText = R.id.statusText;
    public static final int tertiaryButton = R.id.tertiaryButton;
    public static final int titleText = R.id.titleText;
    public static final int topButtons = R.id.topButtons;
    public static final int voiceButton = R.id.voiceButton;
}
