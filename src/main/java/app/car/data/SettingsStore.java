/*
 * Computes one online code from the active network and passes it to listeners, refreshing it on
 * each connectivity broadcast between start and stop. start registers the receiver and computes
 * the state at once. stop unregisters it and leaves onlineState at its last value. Each listener
 * gets the current code when added, and every refresh notifies all listeners even when the code
 * has not changed.
 */
package app.car.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;

/**
 * Reports the online state of the phone while the app is in the foreground. AppBase starts it on
 * foreground and stops it on background. New listeners get the last state at once.
 */
public class SettingsStore {

    /**
     * Online states: -1 no network, 0 online, 1 connecting, 2 no data while roaming. The flag is
     * true while online.
     */
    public interface Listener {
        void onOnlineStatusChanged(int type, boolean online);
    }

    /**
     * Configuration changes, given as mode and flag.
     */
    public interface ConfigListener {
        void onConfigChanged(int mode, boolean moded);
    }

    private final Context context;
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final ArrayList<ConfigListener> configListeners = new ArrayList<>();

    /**
     * Stays -1 until start runs, so an early listener is told there is no network.
     */
    private int onlineState = -1;
    private boolean started = false;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            updateOnlineState();
        }
    };

    public SettingsStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void start() {
        if (started)
            return;
        started = true;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The system still delivers its own broadcasts to a receiver that is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(networkReceiver, filter);
        // No broadcast may come until the network changes, so the state is computed here to be
        // right from the start.
        updateOnlineState();
    }

    public void stop() {
        // The flag keeps registering and unregistering paired; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (!started)
            return;
        started = false;
        context.unregisterReceiver(networkReceiver);
    }

    @SuppressWarnings("deprecation")
    private void updateOnlineState() {
        // The order of checks picks the code: connected gives 0, otherwise connecting gives 1,
        // otherwise roaming gives 2, otherwise -1. A missing ConnectivityManager or no active
        // network also gives -1. For example, an active network that is roaming but neither
        // connected nor connecting yields 2.
        int state = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null) {
            if (info.isConnected())
                state = 0;
            else if (info.isConnectedOrConnecting())
                state = 1;
            else if (info.isRoaming())
                state = 2;
        }
        onlineState = state;
        for (Listener l : new ArrayList<>(listeners))
            l.onOnlineStatusChanged(state, state == 0);
    }

    public void addListener(Listener listener) {
        if (listener == null || listeners.contains(listener))
            return;
        listeners.add(listener);
        listener.onOnlineStatusChanged(onlineState, onlineState == 0);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addConfigListener(ConfigListener listener) {
        if (listener != null && !configListeners.contains(listener))
            configListeners.add(listener);
    }

    public void removeConfigListener(ConfigListener listener) {
        configListeners.remove(listener);
    }
}
