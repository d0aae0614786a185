/*
 * Finds and connects to the HUD wifi network. The constructor shows a non-cancelable progress
 * dialog and turns wifi on if needed. It then either starts a ConnectThread for the saved network
 * id or scans and shows a NetworkList. The thread reports to handler: what 1 with a live thread is
 * forwarded to resultHandler, and anything else opens the list of saved networks seen in the last
 * scan. Picking an entry saves its id and starts a new ConnectThread. The connectThread and
 * networkList fields mark the active stage, and handler checks networkList so it never opens a
 * second list.
 */
package com.valdatia.commons.hud;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.car.AppResourceIds;
import app.car.Ids;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.CustomDialog;
import app.ui.ThemedProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles finding, showing, and connecting to the HUD wifi network.
 *
 * @see ConnectThread
 */
public class WifiNetworkPicker {

    WifiManager wifiManager;
    NetworkList networkList;
    ProgressDialog progressDialog;

    /**
     * On success this handler receives message 100 with the ConnectThread as its obj.
     */
    Handler resultHandler;
    Context context;

    /**
     * Non-null only while the first scan's receiver is registered.
     */
    BroadcastReceiver scanReceiver;

    /**
     * Field initializers such as handler and scanResultsReceiver run before this body, so they
     * already exist when it uses them; the no-arg Handler binds to the constructing thread's
     * Looper.
     */
    public WifiNetworkPicker(Context context, Handler resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        progressDialog = new ThemedProgressDialog(context);
        progressDialog.setTitle(AppResourceIds.PROGRESS_TITLE);
        progressDialog.setMessage(context.getString(AppResourceIds.PROGRESS_MESSAGE));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ViewUtils.scaleText(progressDialog.findViewById(android.R.id.message), 0.05f);
        // The dialog title view is found by its resource name at runtime.
        ViewUtils.scaleText(progressDialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android")), 0.05f);

        // A negative id means no HUD network is saved, which leads to a scan instead of a direct
        // connect.
        int currentNet = Prefs.hud.hudNetworkId.get();

        // Polls at most 100 times, 30 ms apart, so wifi has about 3 s to start. On timeout it sends
        // message 0, which the handler treats as a failure and answers with the network list.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            int timeout = 100;
            do {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                }
                timeout--;
                if (timeout == 0) {
                    handler.sendEmptyMessage(0);
                    // Returning here skips both scan and connect, and handler opens the network
                    // list instead.
                    return;
                }
            } while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED);
        }

        if (currentNet < 0) {
            startScan();
        } else {
            startConnectThread(currentNet);
        }
    }

    /**
     * A HUD network is already saved: starts the connection thread.
     */
    void startConnectThread(int currentNet) {
        // Replaces any earlier reference; handler uses this field to tell whether a success report
        // is current.
        connectThread = new ConnectThread(context, handler, currentNet);
        connectThread.start();
    }

    /**
     * Receives the scan results and shows the network list.
     */
    final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The receiver unregisters itself first, so it handles one broadcast and builds only
            // one list.
            c.unregisterReceiver(this);
            scanReceiver = null;
            WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults = wifi.getScanResults();
            // The NetworkList constructor shows its dialog right away.
            networkList = new NetworkList(c, scanResults);
        }
    };

    /**
     * No network is saved: starts a scan and waits for the results.
     */
    void startScan() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.startScan();
        scanReceiver = scanResultsReceiver;
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A success arriving when connectThread is already null takes the else branch and
            // opens the list if none is open.
            if (msg.what == 1 /* success */ && connectThread != null) {
                Message.obtain(resultHandler, 100, connectThread).sendToTarget();
                progressDialog.dismiss();
                connectThread = null;
            } else {
                // a thread that failed also reports its close (0): the list is open already
                if (networkList != null) return;
                // connection failed: let the user pick a network
                DialogUtils.showToast(context, AppResourceIds.CONNECTION_FAILED);
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifi.getScanResults();
                // This uses the results of the last scan without starting a new one.
                networkList = new NetworkList(context, scanResults);
                connectThread = null;
            }// else
        }
    };// handler
    /**
     * Set by startConnectThread and cleared on both success and failure.
     */
    ConnectThread connectThread = null;

    /**
     * Dialog listing the saved networks that were found in a scan.
     */
    public class NetworkList implements AdapterView.OnItemClickListener {

        final Context context;
        ListView listView;
        /**
         * Each entry maps "SSID" to the shown name and "NETID" to the network id as a string.
         */
        final ArrayList<HashMap<String, String>> networkItems = new ArrayList<HashMap<String, String>>();
        final SimpleAdapter adapter;
        final CustomDialog dialog;

        /**
         * listView must exist before populate() runs, because populate() enables or disables it.
         */
        protected NetworkList(Context context, List<ScanResult> scanResults) {
            this.context = context;
            adapter = new SimpleAdapter(context, networkItems,
                    android.R.layout.simple_list_item_2,
                    new String[]{"SSID"}, new int[]{android.R.id.text1}
            );

            listView = new ListView(context);
            listView.setBackgroundColor(Color.BLACK);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);

            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(context);
            builder.setTitle(AppResourceIds.NETWORK_LIST_TITLE);
            builder.setCustomView(listView);
            builder.setNegativeButton(AppResourceIds.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Unregistering the pending rescan receiver stops its callback from filling a
                    // dismissed dialog. The progress dialog stays open until Cancel, a successful
                    // connect, or it is closed here.
                    if (pendingReceiver != null) {
                        NetworkList.this.context.unregisterReceiver(pendingReceiver);
                        pendingReceiver = null;
                    }
                    dialog.dismiss();
                    progressDialog.dismiss();
                }
            });
            builder.setPositiveButtonDismissable(AppResourceIds.RESCAN, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rescan();
                }
            }, false);
            dialog = builder.create();
            dialog.show();
            populate(scanResults);
        }

        void populate(List<ScanResult> scanResults) {
            // A null result counts as no configured networks, so only the placeholder is shown.
            List<WifiConfiguration> wifConf = wifiManager.getConfiguredNetworks();
            if (wifConf == null) wifConf = new ArrayList<WifiConfiguration>();
            for (ScanResult scanResult : scanResults) {
                // Scan results with an empty SSID are skipped.
                if (scanResult.SSID.equals("")) continue;
                // WifiConfiguration stores the SSID in quotes, so the scanned name is quoted
                // before comparing. Only networks already configured on the device are listed.
                String quotedSSID = "\"" + scanResult.SSID + "\"";
                int storeNetID = -1;
                for (WifiConfiguration wifiConf : wifConf) {
                    if (quotedSSID.equals(wifiConf.SSID)) {
                        storeNetID = wifiConf.networkId;
                        break;
                    }
                }
                // populate() only appends, so a repeated SSID in the scan (one per access point)
                // gives repeated entries.
                if (storeNetID != -1) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("SSID", scanResult.SSID);
                    item.put("NETID", Integer.toString(storeNetID));
                    networkItems.add(item);
                }
            }//für wlanscanergebn.

            if (networkItems.size() == 0) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("SSID", context.getString(AppResourceIds.NO_NETWORK_FOUND));
                // The id 1000 marks the placeholder, which onItemClick ignores; the list is also
                // disabled.
                item.put("NETID", "1000");
                networkItems.add(item);
                listView.setEnabled(false);
            } else {
                listView.setEnabled(true);
            }
            adapter.notifyDataSetChanged();
        }

        BroadcastReceiver pendingReceiver;

        void rescan() {

            // Old entries are cleared so the list is empty while the scan runs.
            networkItems.clear();
            adapter.notifyDataSetChanged();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.startScan();
            Button posButt = (Button) dialog.findViewById(Ids.POSITIVE_BUTTON);
            // Rescan stays disabled until the receiver re-enables it, so only one rescan receiver
            // is pending at a time.
            posButt.setEnabled(false);
            posButt.setText(AppResourceIds.SCANNING);

            // The assignment inside the call keeps the receiver so Cancel can unregister it.
            context.registerReceiver(pendingReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    // Cleared first so that Cancel after this point does not unregister it twice.
                    pendingReceiver = null;
                    WifiManager w = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> scanres = w.getScanResults();
                    populate(scanres);
                    c.unregisterReceiver(this);
                    Button posButt = (Button) dialog.findViewById(Ids.POSITIVE_BUTTON);
                    posButt.setEnabled(true);
                    posButt.setText(AppResourceIds.RESCAN);
                }//onrec

            }//br
                    , new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        }//rescan

        public void onItemClick(AdapterView<?> arg0, View arg1, int selection, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(selection);
            int networkId = Integer.parseInt(item.get("NETID"));
            // Tapping the "no network found" placeholder does nothing.
            if (networkId == 1000) return;

            Analytics.track();
            // The saved id makes the next WifiNetworkPicker connect directly without scanning.
            Prefs.hud.hudNetworkId.set(networkId);
            startConnectThread(networkId);
            dialog.dismiss();
            // Clearing the field lets a later failure report from the new thread open a fresh
            // list.
            networkList = null;
        }

    }
}
