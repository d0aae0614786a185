/*
 * Copies view ids from the R class of com.valdatia.drivedeck.home in ASCII order of their names,
 * so a new id goes in by name rather than by screen.
 */
package com.valdatia.trackdrive;

import com.valdatia.drivedeck.home.R;

/**
 * View ids in the TrackDrive layouts.
 */
public final class ViewIds {
    public static final int applicationHome = R.id.applicationHome;
    public static final int backButton = R.id.backButton;
    public static final int bottom_button = R.id.bottom_button;
    public static final int button_bar = R.id.button_bar;
    public static final int button_close = R.id.button_close;
    public static final int button_import = R.id.button_import;
    public static final int button_menu = R.id.button_menu;
    public static final int button_simple = R.id.button_simple;
    public static final int button_title = R.id.button_title;
    public static final int button_video = R.id.button_video;
    public static final int caption = R.id.caption;
    public static final int coverflow_custom = R.id.coverflow_custom;
    public static final int date = R.id.date;
    public static final int detail = R.id.detail;
    public static final int draw_layer = R.id.draw_layer;
    /**
     * The four tab ids first_tab to fourth_tab are spread through the list by that ordering;
     * second_tab and third_tab appear further down.
     */
    public static final int first_tab = R.id.first_tab;
    public static final int fourth_tab = R.id.fourth_tab;
    public static final int gmaps = R.id.gmaps;
    public static final int headerText = R.id.headerText;
    /**
     * infoBottom, infoMiddle, infoRow and infoTop each come as numbered sets of five separate ids.
     */
    public static final int infoBottom1 = R.id.infoBottom1;
    public static final int infoBottom2 = R.id.infoBottom2;
    public static final int infoBottom3 = R.id.infoBottom3;
    public static final int infoBottom4 = R.id.infoBottom4;
    public static final int infoBottom5 = R.id.infoBottom5;
    public static final int infoContainer = R.id.infoContainer;
    public static final int infoHeader = R.id.infoHeader;
    public static final int infoLower = R.id.infoLower;
    public static final int infoMiddle1 = R.id.infoMiddle1;
    public static final int infoMiddle2 = R.id.infoMiddle2;
    public static final int infoMiddle3 = R.id.infoMiddle3;
    public static final int infoMiddle4 = R.id.infoMiddle4;
    public static final int infoMiddle5 = R.id.infoMiddle5;
    public static final int infoPanel = R.id.infoPanel;
    public static final int infoRow1 = R.id.infoRow1;
    public static final int infoRow2 = R.id.infoRow2;
    public static final int infoRow3 = R.id.infoRow3;
    public static final int infoRow4 = R.id.infoRow4;
    public static final int infoRow5 = R.id.infoRow5;
    public static final int infoTop1 = R.id.infoTop1;
    public static final int infoTop2 = R.id.infoTop2;
    public static final int infoTop3 = R.id.infoTop3;
    public static final int infoTop4 = R.id.infoTop4;
    public static final int infoTop5 = R.id.infoTop5;
    public static final int infoUpper = R.id.infoUpper;
    public static final int info_button = R.id.info_button;
    public static final int left_button = R.id.left_button;
    public static final int map_view = R.id.map_view;
    public static final int menu = R.id.menu;
    public static final int menu_button = R.id.menu_button;
    public static final int menu_panel = R.id.menu_panel;
    public static final int overlay = R.id.overlay;
    public static final int popup_container = R.id.popup_container;
    public static final int right_button = R.id.right_button;
    /**
     * save_fahrt, save_fahrt_delete and save_video are three distinct view ids.
     */
    public static final int save_fahrt = R.id.save_fahrt;
    public static final int save_fahrt_delete = R.id.save_fahrt_delete;
    public static final int save_video = R.id.save_video;
    public static final int second_tab = R.id.second_tab;
    public static final int start = R.id.start;
    public static final int strecke = R.id.strecke;
    public static final int third_tab = R.id.third_tab;
    public static final int top_button = R.id.top_button;
    public static final int video_view = R.id.video_view;
}
