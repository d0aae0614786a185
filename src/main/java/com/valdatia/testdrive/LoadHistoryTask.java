/*
 * Loads stored runs in the background into the shared test-drive state for comparison. It takes
 * the current start speed, end speed and mode from TestDriveState and fetches the fastest matching
 * run whose VIN equals the name from AppBase's initModules(), placing it in bestRunSlot. It then
 * loads up to five recent runs with the same speeds and mode into the recent slots. Each run's
 * samples are fetched by its datum and joined with its summary row through
 * MeasurementResult.fromRows.
 */
package com.valdatia.testdrive;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.valdatia.testdrive.control.LayerManager;
import com.valdatia.testdrive.control.PanelController;

import java.util.ArrayList;

import app.lifecycle.AppBase;

public class LoadHistoryTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        // The same TestDriveState instance serves as both interfaces, supplying the filter values
        // and receiving the loaded results.
        PanelController panelController = TestDriveState.getInstance();
        LayerManager layerManager       = TestDriveState.getInstance();
        ContentValues cv = DynamicDriveDb.getBestMeasurement(
            panelController.getStartSpeed(),
            panelController.getEndSpeed(),
            panelController.getMode(),
            AppBase.getCallbacks().initModules().getName());

        // Without a best run the method ends here, so recent runs are not loaded either, even
        // though that query does not filter by VIN.
        if (cv == null) {
            return null;
        }

        ArrayList<ContentValues> result = DynamicDriveDb.getSamples(
                cv.getAsLong("datum"));

        // A best run with no stored samples is not added to bestRunSlot, but the recent runs are
        // still loaded.
        if (result != null) {
            layerManager.addResult(MeasurementResult.fromRows(result, cv),
                    TestDriveState.bestRunSlot);
        }

        ArrayList<ContentValues> compare = DynamicDriveDb.getRecentMeasurements(
                panelController.getStartSpeed(),
                panelController.getEndSpeed(),
                panelController.getMode());

        if (compare == null) {
            return null;
        }

        // The recent runs come oldest first and fill slots from firstRecentSlot up to
        // lastRecentSlot. With 3 rows, firstRecentSlot to firstRecentSlot+2 are set.
        for (int m = TestDriveState.firstRecentSlot;
                     m <= TestDriveState.lastRecentSlot; m++) {
            // Stops once the rows run out, so slots past the number of returned runs get no
            // addResult call.
            if (compare.size() <= (m-TestDriveState.firstRecentSlot)) {
                break;
            }

            if (compare.get(m-TestDriveState.firstRecentSlot) != null ) {
                layerManager.addResult(MeasurementResult.fromRows(
                                DynamicDriveDb.getSamples(
                                        compare.get(m - TestDriveState.firstRecentSlot)
                                                .getAsLong("datum")
                                ),

                                compare.get(m - TestDriveState.firstRecentSlot)),
                        m
                );
            }
        }
        return null;
    }
}
