/*
 * Fills a two-half trip statistics panel in the activity layout with label, unit and value texts
 * taken from the worker results of a TrackSession. setMode first builds and sizes the views lazily
 * through initViews, then either hides the panel for mode 0 or shows it and binds values.
 * onFinished, the TrackStatsTask callback, binds again with whatever mode is current. The active
 * flag decides which bind method runs: bindAltValues reads the second set of worker fields (suffix
 * 2 or b) under the alternative header, and bindValues reads the first set, but both write into
 * the same ten TextPanels. Because only initViews creates those views, setMode must run at least
 * once before any bind; a static weak reference to the panel lets setPanelVisible toggle it
 * without an instance.
 */
package com.valdatia.trackdrive.display;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.car.model.CarObject;
import app.prefs.PrefEntry;
import app.prefs.Prefs.GeneralPrefs;
import app.lifecycle.AppBase;
import app.ui2.ViewUtils;

import com.valdatia.trackdrive.ArrayRes;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.ViewIds;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.overlay.Overlay;
import com.valdatia.trackdrive.export.TrackStatsTask;

import java.lang.ref.WeakReference;

/**
 * Stellt die Werte der Auswertung in Textfeldern dar.
 * Listener bei TrackStatsTask; die Werte werden in onFinished gesetzt.
 */
public class TripInfoPanel extends Overlay implements PrefEntry.PrefListener, TrackStatsTask.Listener {
    /**
     * Both bind methods test only for 1, 2 and 3; any other value, including 0 when a bind is
     * reached through onFinished, falls to their last branch, the consumption and cost group.
     */
    private int mode = 0;       // 0 = ausgeblendet, sonst Auswahl der angezeigten Wertegruppe
    /**
     * Read by onFinished and setMode to choose bindAltValues (true) over bindValues (false);
     * setting it alone does not redraw anything.
     */
    private boolean active = false;

    /**
     * headerText is the title of the upper half and receives labelText or altLabelText on every
     * bind; altHeaderText, the lower half's title, is cleared once in initViews and no other
     * method in this class writes to it.
     */
    private TextView headerText, altHeaderText;
    /**
     * Filled from string resources in the constructor and loaded again in initViews from the
     * header view's context; the bind methods copy one of them into headerText.
     */
    private String labelText = "", altLabelText = "";
    // Texte für Detailinfos
    private TextPanel rowOne, rowTwo, rowThree, rowFour, rowFive;
    /**
     * The row fields sit in the upper layout and the alt fields in the lower one; each row pair
     * shows two related figures, e.g. rowOne distance and altRowOne duration in mode 1.
     */
    private TextPanel altRowOne, altRowTwo, altRowThree, altRowFour, altRowFive;

    /**
     * Source of every displayed number; the bind methods read only its worker fields and, in mode
     * 1, the connection mode of its car.
     */
    TrackSession data;

    /**
     * The LinearLayout found inside the activity's info container; it stays null until initViews
     * runs, so setMode calls initViews before touching it.
     */
    LinearLayout panel;
    /**
     * Static, so it holds the panel of whichever instance ran initViews last; the weak reference
     * lets setPanelVisible reach it without keeping the view alive after the activity is gone.
     */
    static WeakReference<LinearLayout> panelRef;

    /**
     * Used only in initViews to find the panel, so it must still have its content view set when
     * setMode is first called.
     */
    Activity activity;


    /**
     * Stores the activity and session and loads both header labels; no views are looked up here,
     * that waits for the first setMode.
     */
    public TripInfoPanel(Activity myActivity, TrackSession trackSession) {
        activity = myActivity;
        data = trackSession;
        // The value read here is not kept; the bind methods read fuelCost again each time they
        // compute the fuel cost row.
        GeneralPrefs.fuelCost.getValue();
        // Registers this panel so that onChanged is called when the fuel cost setting changes.
        GeneralPrefs.fuelCost.addListener(this);


        // Taken from the application context; initViews loads the same resources again from the
        // header view's context and overwrites these values.
        this.labelText = AppBase.getAppContext().getString(StringRes.infoHeader);
        this.altLabelText = AppBase.getAppContext().getString(StringRes.infoHeaderAlt);
    }

    /**
     * Looks up the panel and its two RelativeLayout halves, sets their padding and margins as
     * fractions of the screen size, and wraps every label, unit and value TextView triple in a
     * TextPanel.
     */
    private void initViews() {
        // rowOne doubles as the "already built" marker, since it is created near the end, so
        // repeated setMode calls build nothing a second time.
        if (rowOne == null) {

            // The height-based value scales the horizontal paddings and margins and the
            // width-based one scales the vertical ones, for both halves alike.
            float buttonsize = DisplayStyles.screenHeight;
            float xbuttonsize = DisplayStyles.screenWidth;

            RelativeLayout topRelativeLayout,
                    bottomRelativeLayout;


            /* PANEL */
            panel = (LinearLayout) activity.findViewById(ViewIds.infoContainer).findViewById(ViewIds.infoPanel);
            // The upper and lower halves contain views with the same ids, so every later lookup
            // has to start from one specific half rather than from the panel or the activity.
            topRelativeLayout = (RelativeLayout) panel.findViewById(ViewIds.infoUpper);
            bottomRelativeLayout = (RelativeLayout) panel.findViewById(ViewIds.infoLower);

            // Published before any sizing so that setPanelVisible can reach the panel from then
            // on.
            panelRef = new WeakReference<LinearLayout>(panel);

            /* PANEL SIZE */
            panel.setPadding((int) (buttonsize * 0.05f), 0, (int) (buttonsize * 0.05f), 0);
            // Top
            LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Example with a 1920 by 1080 screen: the side margins are (int)(1920 * 0.04) = 76 px
            // and the top and bottom margins are (int)(1080 * 0.025) = 27 px.
            rparams.setMargins((int) (buttonsize * 0.04f), (int) (xbuttonsize * 0.025f), (int) (buttonsize * 0.04f), (int) (xbuttonsize * 0.025f));
            rparams.gravity = Gravity.CENTER_VERTICAL;

            RelativeLayout.LayoutParams mlparams = new RelativeLayout.LayoutParams(topRelativeLayout.findViewById(ViewIds.infoRow1).getLayoutParams());
            mlparams.setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            // The same params object, with weight 1, is given to both halves, so they get equal
            // shares of the panel's height and identical margins.
            topRelativeLayout.setLayoutParams(rparams);
            // With a 1080 px screen width the top padding is (int)16.2 = 16 px and the bottom
            // padding is (int)21.6 = 21 px; the side padding is 2.5 % of the screen height.
            topRelativeLayout.setPadding((int) (buttonsize * 0.025f), (int) (xbuttonsize * 0.015f), (int) (buttonsize * 0.025f), (int) (xbuttonsize * 0.02f));
            ((RelativeLayout.LayoutParams) (headerText = (TextView) topRelativeLayout.findViewById(ViewIds.infoHeader)).getLayoutParams()).setMargins(0, 0, 0, (int) (xbuttonsize * 0.03));
            ((RelativeLayout.LayoutParams) topRelativeLayout.findViewById(ViewIds.infoRow1).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) topRelativeLayout.findViewById(ViewIds.infoRow2).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) topRelativeLayout.findViewById(ViewIds.infoRow3).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) topRelativeLayout.findViewById(ViewIds.infoRow4).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) topRelativeLayout.findViewById(ViewIds.infoRow5).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));

            // Bottom
            bottomRelativeLayout.setLayoutParams(rparams);
            // The lower half gets exactly the upper half's padding, so the two halves line up.
            bottomRelativeLayout.setPadding((int) (buttonsize * 0.025f), (int) (xbuttonsize * 0.015f), (int) (buttonsize * 0.025f), (int) (xbuttonsize * 0.02f));
            ((RelativeLayout.LayoutParams) (altHeaderText = (TextView) bottomRelativeLayout.findViewById(ViewIds.infoHeader)).getLayoutParams()).setMargins(0, 0, 0, (int) (xbuttonsize * 0.03));
            ((RelativeLayout.LayoutParams) bottomRelativeLayout.findViewById(ViewIds.infoRow1).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) bottomRelativeLayout.findViewById(ViewIds.infoRow2).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) bottomRelativeLayout.findViewById(ViewIds.infoRow3).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) bottomRelativeLayout.findViewById(ViewIds.infoRow4).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));
            ((RelativeLayout.LayoutParams) bottomRelativeLayout.findViewById(ViewIds.infoRow5).getLayoutParams()).setMargins(0, (int) (xbuttonsize * 0.005f), 0, (int) (xbuttonsize * 0.005f));

            /* STYLES */
            float TextSizeHeadline = 0.0625f;

            // Replaces the texts loaded in the constructor with the same resources read through
            // the header view's context.
            labelText = headerText.getContext().getString(StringRes.infoHeader);
            altLabelText = headerText.getContext().getString(StringRes.infoHeaderAlt);

            // Computed once and passed to all ten TextPanels; with a 1080 px screen width it is
            // (int)54.0 = 54.
            int trenner = (int) ((float) DisplayStyles.screenWidth * 0.05);

            // Both headers get the same scale factor, 0.0625, so they render at one size.
            ViewUtils.setTextScale(headerText, TextSizeHeadline);
            ViewUtils.setTextScale(altHeaderText, TextSizeHeadline);
            // The lower header stays empty because the bind methods set only headerText.
            altHeaderText.setText("");

            // Each TextPanel receives the top, middle and bottom TextView of one row; the bind
            // methods use them as label, unit symbol and formatted value.
            rowOne = new TextPanel((TextView) topRelativeLayout.findViewById(ViewIds.infoTop1), (TextView) topRelativeLayout.findViewById(ViewIds.infoMiddle1), (TextView) topRelativeLayout.findViewById(ViewIds.infoBottom1), trenner);
            rowTwo = new TextPanel((TextView) topRelativeLayout.findViewById(ViewIds.infoTop2), (TextView) topRelativeLayout.findViewById(ViewIds.infoMiddle2), (TextView) topRelativeLayout.findViewById(ViewIds.infoBottom2), trenner);
            rowThree = new TextPanel((TextView) topRelativeLayout.findViewById(ViewIds.infoTop3), (TextView) topRelativeLayout.findViewById(ViewIds.infoMiddle3), (TextView) topRelativeLayout.findViewById(ViewIds.infoBottom3), trenner);
            rowFour = new TextPanel((TextView) topRelativeLayout.findViewById(ViewIds.infoTop4), (TextView) topRelativeLayout.findViewById(ViewIds.infoMiddle4), (TextView) topRelativeLayout.findViewById(ViewIds.infoBottom4), trenner);
            rowFive = new TextPanel((TextView) topRelativeLayout.findViewById(ViewIds.infoTop5), (TextView) topRelativeLayout.findViewById(ViewIds.infoMiddle5), (TextView) topRelativeLayout.findViewById(ViewIds.infoBottom5), trenner);
            // Bottom
            altRowOne = new TextPanel((TextView) bottomRelativeLayout.findViewById(ViewIds.infoTop1), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoMiddle1), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoBottom1), trenner);
            // The lower rows are built from the same ids as the upper rows, but they are looked up
            // in bottomRelativeLayout, so they refer to different views.
            altRowTwo = new TextPanel((TextView) bottomRelativeLayout.findViewById(ViewIds.infoTop2), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoMiddle2), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoBottom2), trenner);
            altRowThree = new TextPanel((TextView) bottomRelativeLayout.findViewById(ViewIds.infoTop3), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoMiddle3), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoBottom3), trenner);
            altRowFour = new TextPanel((TextView) bottomRelativeLayout.findViewById(ViewIds.infoTop4), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoMiddle4), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoBottom4), trenner);
            altRowFive = new TextPanel((TextView) bottomRelativeLayout.findViewById(ViewIds.infoTop5), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoMiddle5), (TextView) bottomRelativeLayout.findViewById(ViewIds.infoBottom5), trenner);
        }
    }


    /**
     * Left empty because all of this overlay's content lives in the Android views filled by the
     * bind methods, not on the canvas.
     */
    @Override
    public void draw(Canvas c) {

    }

    /**
     * Fills all ten rows from the first set of worker fields; mode 1 is trip basics, mode 2
     * driving dynamics, mode 3 braking, and any other mode consumption and cost. Rows without a
     * value in the chosen mode are set to empty strings so no text from an earlier mode is left
     * behind, and the shared tail at the end clears row five for every path that does not return
     * early.
     */
    private void bindValues(TrackSession data) {
        // Mode 1 shows distance, duration and speeds in rows one and two, then switches rows three
        // to five on the car's connection mode.
        if (mode == 1) {
            headerText.setText(labelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelDistance));
            // Symbol and value are both derived from sampleCount, so the unit shown always belongs
            // to the number shown.
            rowOne.setMiddleText(AppBase.getPrefs().distanceUnit.getSymbol(data.worker.sampleCount));
            rowOne.setBottomText(AppBase.getPrefs().distanceUnit.format(data.worker.sampleCount));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelDuration));
            altRowOne.setMiddleText(AppBase.getPrefs().durationUnit.getTimeUnitLabel(data.worker.durationSec));
            altRowOne.setBottomText(AppBase.getPrefs().durationUnit.formatDuration(data.worker.durationSec));
            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelAverageSpeed));
            rowTwo.setMiddleText(AppBase.getPrefs().speedUnit.getSymbol());
            rowTwo.setBottomText(AppBase.getPrefs().speedUnit.format(data.worker.avgSpeed));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxSpeed));
            altRowTwo.setMiddleText(AppBase.getPrefs().speedUnit.getSymbol());
            altRowTwo.setBottomText(AppBase.getPrefs().speedUnit.format(data.worker.peakValue));
            // GPS-only connections show acceleration and g-forces in rows three to five. Every
            // other adapter type shows rpm, and optionally power and torque.
            if (data.car.getConnectionMode() == CarObject.AdapterType.GPS) {
                // The GPS layout fills all five row pairs, so the return at its end skips the
                // shared tail that would otherwise clear row five.
                rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxAcceleration));
                rowThree.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
                rowThree.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelPos));
                altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxDeceleration));
                altRowThree.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
                altRowThree.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelNeg));
                rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceForward));
                rowFour.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                rowFour.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelPos));
                altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceBackward));
                altRowFour.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                altRowFour.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelNeg));
                rowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceLeft));
                rowFive.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                rowFive.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.maxAbsX));
                altRowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceRight));
                altRowFive.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                altRowFive.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAbsX));
                return;
            } else {
                rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelAverageRpm));
                rowThree.setMiddleText(AppBase.getPrefs().rpmUnit.getSymbol());
                rowThree.setBottomText(AppBase.getPrefs().rpmUnit.format(data.worker.avgRpm));
                altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxRpm));
                altRowThree.setMiddleText(AppBase.getPrefs().rpmUnit.getSymbol());
                altRowThree.setBottomText(AppBase.getPrefs().rpmUnit.format(data.worker.maxRpm));
                // With elm set, power and torque are left out. Row four is blanked just
                // below, and row five by the shared tail of the method.
                if (!GeneralPrefs.elm.getValue()) {
                    rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelWaterTemperature));
                    rowFour.setMiddleText(AppBase.getPrefs().powerUnit.getUnit());
                    rowFour.setBottomText(AppBase.getPrefs().powerUnit.format(data.worker.maxPower));
                    altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelOilTemperature));
                    altRowFour.setMiddleText(AppBase.getPrefs().powerUnit.getUnit());
                    altRowFour.setBottomText(AppBase.getPrefs().powerUnit.format(data.worker.avgPower));
                    rowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelPressureHigh));
                    rowFive.setMiddleText(AppBase.getPrefs().torqueUnit.getUnit());
                    rowFive.setBottomText(AppBase.getPrefs().torqueUnit.format(data.worker.maxTorque));
                    altRowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelPressureLow));
                    altRowFive.setMiddleText(AppBase.getPrefs().torqueUnit.getUnit());
                    altRowFive.setBottomText(AppBase.getPrefs().torqueUnit.format(data.worker.avgTorque));
                    // Return so the shared tail does not blank the torque values in row five.
                    return;
                }
                // Reached only with elm set: row four is cleared here and row five by the tail
                // after the mode chain.
                rowFour.setTopText("");
                rowFour.setMiddleText("");
                rowFour.setBottomText("");
                altRowFour.setTopText("");
                altRowFour.setMiddleText("");
                altRowFour.setBottomText("");
            }

        } else if (mode == 2) {
            // Mode 2 fills rows one to four with acceleration, g-force, throttle and shift
            // figures; row five is left to the shared tail, which clears it.
            headerText.setText(labelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxAcceleration));
            rowOne.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
            rowOne.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelPos));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxDeceleration));
            altRowOne.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
            altRowOne.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelNeg));
            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceForward));
            rowTwo.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            rowTwo.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelPos));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceBackward));
            altRowTwo.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            altRowTwo.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelNeg));
            rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceLeft));
            rowThree.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            rowThree.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.maxAbsX));
            altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceRight));
            altRowThree.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            altRowThree.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAbsX));
            rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelThrottle));
            rowFour.setMiddleText("%");
            // The cast truncates rather than rounds, e.g. a highFraction of 73.9 is shown as "73".
            rowFour.setBottomText(String.valueOf((int) data.worker.highFraction));
            altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelShiftCount));
            altRowFour.setMiddleText("#");
            altRowFour.setBottomText(Integer.toString(data.worker.gearChanges));
        } else if (mode == 3) {
            // Mode 3 shows the trip distance, braking distances and two counts; rows four and five
            // are cleared.
            headerText.setText(labelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelDistance));
            rowOne.setMiddleText(AppBase.getPrefs().distanceUnit.getSymbol(data.worker.sampleCount));
            rowOne.setBottomText(AppBase.getPrefs().distanceUnit.format(data.worker.sampleCount));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelBrakingDistance));
            altRowOne.setMiddleText(AppBase.getPrefs().distanceUnit.getSymbol(data.worker.altGain));
            altRowOne.setBottomText(AppBase.getPrefs().shortDistanceUnit.format(data.worker.altGain));

            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMinBrakingDistance));
            rowTwo.setMiddleText(AppBase.getPrefs().shortDistanceUnit.getSymbol());
            rowTwo.setBottomText(AppBase.getPrefs().shortDistanceUnit.format(data.worker.minAlt));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxBrakingDistance));
            altRowTwo.setMiddleText(AppBase.getPrefs().shortDistanceUnit.getSymbol());
            altRowTwo.setBottomText(AppBase.getPrefs().shortDistanceUnit.format(data.worker.maxAlt));

            rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelBrakingCount));
            rowThree.setMiddleText("#");
            // The counts are shown unformatted through String.valueOf, with "#" in the unit slot.
            rowThree.setBottomText(String.valueOf(data.worker.maxNegCount));
            altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelStopCount));
            altRowThree.setMiddleText("#");
            altRowThree.setBottomText(String.valueOf(data.worker.maxPosCount));

            // Row four is cleared here and row five by the shared tail, so mode 3 shows only three
            // row pairs.
            rowFour.setTopText("");
            rowFour.setMiddleText("");
            rowFour.setBottomText("");
            altRowFour.setTopText("");
            altRowFour.setMiddleText("");
            altRowFour.setBottomText("");
        } else {
            // Every mode other than 1, 2 and 3 lands here, so this group is also what fills a
            // hidden panel when onFinished runs while the mode is 0.
            headerText.setText(labelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelConsumption));
            rowOne.setMiddleText(AppBase.getPrefs().fuelUnit.getSymbol());
            // formatEfficiency receives two values, consumptionPer100 and consumption, both cast
            // to float, and builds the shown text from them.
            rowOne.setBottomText(AppBase.getPrefs().fuelUnit.formatEfficiency((float) data.worker.consumptionPer100, (float) data.worker.consumption));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelPeakConsumption));
            altRowOne.setMiddleText(AppBase.getPrefs().fuelUnit.getSymbol());
            altRowOne.setBottomText(AppBase.getPrefs().fuelUnit.formatEfficiency((float) data.worker.avgSpeedRatio, (float) data.worker.maxSpeedMs));

            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEmissionRate));
            rowTwo.setMiddleText("kg/h");
            // The int cast drops the fraction, e.g. a costPower of 2.97 is shown as "2".
            rowTwo.setBottomText(Integer.toString((int) data.worker.costPower));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEmissionPerKm));
            altRowTwo.setMiddleText("g/km");
            altRowTwo.setBottomText(Integer.toString((int) data.worker.costPer100));

            rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelFuelUsed));
            rowThree.setMiddleText(AppBase.getPrefs().fuelUnit.getShortUnitName());
            rowThree.setBottomText(AppBase.getPrefs().fuelUnit.formatFuel((float) data.worker.fuelMl));
            altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEmissionTotal));
            altRowThree.setMiddleText("kg");
            // Any comma in the formatted text is turned into a dot, so a result such as "12,5" is
            // shown as "12.5" whatever the locale's separator.
            altRowThree.setBottomText(DisplayStyles.oneDecimalFormat.format(data.worker.fuelCost).replace(",", "."));
            int cur = GeneralPrefs.currencyId.getValue();               // ID der Einheit
            // The currency id from the settings indexes the currencyUnits string array directly,
            // so it has to lie within that array's bounds or the lookup throws.
            String cur_string = headerText.getContext().getResources().getStringArray(ArrayRes.currencyUnits)[cur];     // Einheit aus Array mit Einheiten
            rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelFuelCost));
            rowFour.setMiddleText(cur_string);
            // The cost is fuelMl times the fuel cost setting, read fresh on each bind; e.g. 3.5
            // times 1.8 gives 6.3, which is formatted and then has its comma swapped for a dot.
            rowFour.setBottomText(DisplayStyles.twoDecimalFormat.format(data.worker.fuelMl * GeneralPrefs.fuelCost.getValue()).replace(",", "."));
            // With elm set only the lower fourth row is cleared, and both fifth rows are cleared
            // by the shared tail.
            if (GeneralPrefs.elm.getValue()) {
                altRowFour.setTopText("");
                altRowFour.setMiddleText("");
                altRowFour.setBottomText("");
            } else {
                altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEnergy));
                altRowFour.setMiddleText("kWh");
                // Math.round rounds half up, e.g. a fuelLiters of 12.5 becomes 13.
                altRowFour.setBottomText(Integer.toString(Math.round(data.worker.fuelLiters)));
                rowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelLoad));
                rowFive.setMiddleText("%");
                rowFive.setBottomText(Integer.toString(Math.round(data.worker.efficiency)));
                altRowFive.setTopText("");
                altRowFive.setMiddleText("");
                altRowFive.setBottomText("");
                // Returning here keeps the load value in row five; altRowFive has already been
                // cleared just above, so the tail has nothing left to do.
                return;
            }
        }

        // Shared tail: reached by mode 1 without GPS but with elm, by mode 2, by mode 3, and by
        // the last branch with elm set, and it clears both fifth rows.
        rowFive.setTopText("");
        rowFive.setMiddleText("");
        rowFive.setBottomText("");
        altRowFive.setTopText("");
        altRowFive.setMiddleText("");
        altRowFive.setBottomText("");
    }

    /**
     * Mirror of bindValues for the second set of worker fields, shown under altLabelText in the
     * same rows. Each branch clears its unused upper rows itself, and the tail clears only
     * altRowFive, for every mode but mode 1.
     */
    private void bindAltValues(TrackSession data) {
        if (mode == 1) {
            // The same header view as in bindValues receives the alternative label, so the active
            // flag decides which title is shown.
            headerText.setText(altLabelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelDistance));
            // Every value in this method comes from the fields with suffix 2 or b, the
            // counterparts of those bindValues reads.
            rowOne.setMiddleText(AppBase.getPrefs().distanceUnit.getSymbol(data.worker.sampleCount2));
            rowOne.setBottomText(AppBase.getPrefs().distanceUnit.format(data.worker.sampleCount2));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelDuration));
            altRowOne.setMiddleText(AppBase.getPrefs().durationUnit.getTimeUnitLabel(data.worker.durationSec2));
            altRowOne.setBottomText(AppBase.getPrefs().durationUnit.formatDuration(data.worker.durationSec2));
            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelAverageSpeed));
            rowTwo.setMiddleText(AppBase.getPrefs().speedUnit.getSymbol());
            rowTwo.setBottomText(AppBase.getPrefs().speedUnit.format(data.worker.avgSpeed2));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxSpeed));
            altRowTwo.setMiddleText(AppBase.getPrefs().speedUnit.getSymbol());
            altRowTwo.setBottomText(AppBase.getPrefs().speedUnit.format(data.worker.peakValue2));
            // The fifth row pair reads the Y fields, maxAbsY and avgAbsY, where bindValues reads
            // the X fields under the same labels.
            if (data.car.getConnectionMode() == CarObject.AdapterType.GPS) {
                rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxAcceleration));
                rowThree.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
                rowThree.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelPos2));
                altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxDeceleration));
                altRowThree.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
                altRowThree.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelNeg2));
                rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceForward));
                rowFour.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                rowFour.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelPos2));
                altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceBackward));
                altRowFour.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                altRowFour.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelNeg2));
                rowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceLeft));
                rowFive.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                rowFive.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.maxAbsY));
                altRowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceRight));
                altRowFive.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
                altRowFive.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAbsY));
            } else {
                // This branch has no elm check, so power and torque are filled into rows four and
                // five whatever that setting is.
                rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelAverageRpm));
                rowThree.setMiddleText(AppBase.getPrefs().rpmUnit.getSymbol());
                rowThree.setBottomText(AppBase.getPrefs().rpmUnit.format(data.worker.avgRpm2));
                altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxRpm));
                altRowThree.setMiddleText(AppBase.getPrefs().rpmUnit.getSymbol());
                altRowThree.setBottomText(AppBase.getPrefs().rpmUnit.format(data.worker.maxRpm2));
                rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelWaterTemperature));
                rowFour.setMiddleText(AppBase.getPrefs().powerUnit.getUnit());
                rowFour.setBottomText(AppBase.getPrefs().powerUnit.format(data.worker.maxPower2));
                altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelOilTemperature));
                altRowFour.setMiddleText(AppBase.getPrefs().powerUnit.getUnit());
                altRowFour.setBottomText(AppBase.getPrefs().powerUnit.format(data.worker.avgPower2));
                rowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelPressureHigh));
                rowFive.setMiddleText(AppBase.getPrefs().torqueUnit.getUnit());
                rowFive.setBottomText(AppBase.getPrefs().torqueUnit.format(data.worker.maxTorque2));
                altRowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelPressureLow));
                altRowFive.setMiddleText(AppBase.getPrefs().torqueUnit.getUnit());
                altRowFive.setBottomText(AppBase.getPrefs().torqueUnit.format(data.worker.avgTorque2));
            }
            // Return so the shared altRowFive blanking at the end is skipped and the g-force or
            // torque value stays.
            return;
        } else if (mode == 2) {
            // Mode 2 clears rowFive in this branch, and altRowFive is cleared by the tail at the
            // end.
            headerText.setText(altLabelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxAcceleration));
            rowOne.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
            rowOne.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelPos2));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxDeceleration));
            altRowOne.setMiddleText(AppBase.getPrefs().accelerationUnit.getSymbol());
            altRowOne.setBottomText(AppBase.getPrefs().accelerationUnit.format(data.worker.maxAccelNeg2));
            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceForward));
            rowTwo.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            rowTwo.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelPos2));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceBackward));
            altRowTwo.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            altRowTwo.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAccelNeg2));
            rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceLeft));
            rowThree.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            rowThree.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.maxAbsY));
            altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelGForceRight));
            altRowThree.setMiddleText(AppBase.getPrefs().gForceUnit.getSymbol());
            altRowThree.setBottomText(AppBase.getPrefs().gForceUnit.format(data.worker.avgAbsY));
            rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelThrottle));
            rowFour.setMiddleText("%");
            rowFour.setBottomText(String.valueOf((int) data.worker.highFraction2));
            altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelShiftCount));
            altRowFour.setMiddleText("#");
            altRowFour.setBottomText(Integer.toString(data.worker.gearChanges2));
            // Needed here because the tail of this method clears only altRowFive.
            rowFive.setTopText("");
            rowFive.setMiddleText("");
            rowFive.setBottomText("");
        } else if (mode == 3) {
            // Same layout as mode 3 in bindValues, fed from the second set of fields.
            headerText.setText(altLabelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelDistance));
            rowOne.setMiddleText(AppBase.getPrefs().distanceUnit.getSymbol(data.worker.sampleCount2));
            rowOne.setBottomText(AppBase.getPrefs().distanceUnit.format(data.worker.sampleCount2));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelBrakingDistance));
            altRowOne.setMiddleText(AppBase.getPrefs().distanceUnit.getSymbol(data.worker.altGain2));
            altRowOne.setBottomText(AppBase.getPrefs().shortDistanceUnit.format(data.worker.altGain2));
            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMinBrakingDistance));
            rowTwo.setMiddleText(AppBase.getPrefs().shortDistanceUnit.getSymbol());
            rowTwo.setBottomText(AppBase.getPrefs().shortDistanceUnit.format(data.worker.minAlt2));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelMaxBrakingDistance));
            altRowTwo.setMiddleText(AppBase.getPrefs().shortDistanceUnit.getSymbol());
            altRowTwo.setBottomText(AppBase.getPrefs().shortDistanceUnit.format(data.worker.maxAlt2));
            rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelBrakingCount));
            rowThree.setMiddleText("#");
            rowThree.setBottomText(String.valueOf(data.worker.maxNegCount2));
            altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelStopCount));
            altRowThree.setMiddleText("#");
            altRowThree.setBottomText(String.valueOf(data.worker.maxPosCount2));

            // Clears both fourth rows and rowFive here; altRowFive is cleared by the tail.
            rowFour.setTopText("");
            rowFour.setMiddleText("");
            rowFour.setBottomText("");
            altRowFour.setTopText("");
            altRowFour.setMiddleText("");
            altRowFour.setBottomText("");
            rowFive.setTopText("");
            rowFive.setMiddleText("");
            rowFive.setBottomText("");
        } else {
            // Reached by every mode other than 1, 2 and 3, as in bindValues.
            headerText.setText(altLabelText);
            rowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelConsumption));
            rowOne.setMiddleText(AppBase.getPrefs().fuelUnit.getSymbol());
            rowOne.setBottomText(AppBase.getPrefs().fuelUnit.formatEfficiency((float) data.worker.consumptionPer100b, (float) data.worker.consumption2));
            altRowOne.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelPeakConsumption));
            altRowOne.setMiddleText(AppBase.getPrefs().fuelUnit.getSymbol());
            altRowOne.setBottomText(AppBase.getPrefs().fuelUnit.formatEfficiency((float) data.worker.avgSpeedRatio2, (float) data.worker.maxSpeedMs2));

            rowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEmissionRate));
            rowTwo.setMiddleText("kg/h");
            rowTwo.setBottomText(Integer.toString((int) data.worker.costPower2));
            altRowTwo.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEmissionPerKm));
            altRowTwo.setMiddleText("g/km");
            altRowTwo.setBottomText(Integer.toString((int) data.worker.costPer100b));

            rowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelFuelUsed));
            rowThree.setMiddleText(AppBase.getPrefs().fuelUnit.getShortUnitName());
            rowThree.setBottomText(AppBase.getPrefs().fuelUnit.formatFuel((float) data.worker.fuelMl2));
            altRowThree.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEmissionTotal));
            altRowThree.setMiddleText("kg");
            // Unlike bindValues, this text is not passed through replace, so it keeps the decimal
            // separator the format produces.
            altRowThree.setBottomText(DisplayStyles.oneDecimalFormat.format(data.worker.fuelCost2));
            int cur = GeneralPrefs.currencyId.getValue();               // ID der Einheit
            String cur_string = headerText.getContext().getResources().getStringArray(ArrayRes.currencyUnits)[cur];     // Einheit aus Array mit Einheiten
            rowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelFuelCost));
            rowFour.setMiddleText(cur_string);
            // Same product as in bindValues, fuel amount times the fuel cost setting, but shown
            // without swapping commas for dots.
            rowFour.setBottomText(DisplayStyles.twoDecimalFormat.format(data.worker.fuelMl2 * GeneralPrefs.fuelCost.getValue()));

            // With elm set both altRowFour and rowFive are cleared here; otherwise they receive
            // energy and load, while altRowFive is cleared by the tail either way.
            if (GeneralPrefs.elm.getValue()) {
                altRowFour.setTopText("");
                altRowFour.setMiddleText("");
                altRowFour.setBottomText("");

                rowFive.setTopText("");
                rowFive.setMiddleText("");
                rowFive.setBottomText("");
            } else {
                altRowFour.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelEnergy));
                altRowFour.setMiddleText("kWh");
                altRowFour.setBottomText(Integer.toString(Math.round(data.worker.fuelLiters2)));
                rowFive.setTopText(headerText.getContext().getApplicationContext().getString(StringRes.labelLoad));
                rowFive.setMiddleText("%");
                rowFive.setBottomText(Integer.toString(Math.round(data.worker.efficiency2)));
            }
        }

        // Reached by modes 2 and 3 and by the last branch; mode 1 fills altRowFive and returns
        // before this point.
        altRowFive.setTopText("");
        altRowFive.setMiddleText("");
        altRowFive.setBottomText("");
    }

    /**
     * Does nothing before any initViews has run or once the panel has been collected; INVISIBLE
     * hides the panel but keeps its space in the layout.
     */
    public static void setPanelVisible(boolean visible) {
        // The reference is read twice, so the second get can still return null if the panel is
        // collected between the two reads.
        if (panelRef != null && panelRef.get() != null)
            panelRef.get().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Callback from TrackStatsTask: binds again with the current mode and active flag, so the
     * fresh results appear without a setMode call.
     */
    @Override
    public void onFinished() {
        // The views are null until setMode has run initViews, so this callback relies on setMode
        // having been called first.
        if (isActive()) {
            bindAltValues(data);
        } else {
            bindValues(data);
        }
    }

    // PrefEntry Listener bei Einstellungänderung
    @Override
    public void onChanged(PrefEntry entry) {
        // Reads the new value without keeping it and rebinds nothing; a changed fuel cost appears
        // at the next setMode or onFinished, when the cost row is computed again.
        GeneralPrefs.fuelCost.getValue();
    }

    /**
     * Read by onFinished and setMode to choose between the two bind methods.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Entry point for showing the panel: builds the views if needed, stores the mode, then hides
     * the panel for 0 or shows it and fills it from the current session.
     */
    public void setMode(int mode) {
        // Has to come before the visibility change, because panel stays null until initViews has
        // run.
        initViews();
        this.mode = mode;

        // Mode 0 only hides the panel; the texts from the last bind remain in the views.
        if (mode == 0) {
            panel.setVisibility(View.INVISIBLE);
        } else {
            panel.setVisibility(View.VISIBLE);
            if (isActive()) {
                bindAltValues(data);
            } else {
                bindValues(data);
            }
        }
    }

    /**
     * Only stores the flag; the other set of values is shown from the next setMode or onFinished
     * onward.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
