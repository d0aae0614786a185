/*
 * Gives the app one ConnectionController and DeviceListener front for the vehicle link and hands
 * the connection work to a CarLinkController it creates. The controller reports back through
 * onStatusChanged, onReady, onDisconnected, onConnecting and onProtocolSelected, and each is
 * passed on to the registered DeviceListeners. Data packets posted by the controller's recorder
 * arrive on messageHandler and go to the ObdCallback of the current order. The status also decides
 * when a full wake lock is held. The current vehicle is saved by name in lastCarObj, so the
 * constructor can load it again.
 */
package app.command;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.valdatia.commons.database.VehicleDatabase;

import java.util.ArrayList;
import java.util.Objects;

import app.car.BtPacket;
import app.lifecycle.AppBase;
import obd.connection.ConnectionController;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;
import app.car.model.CarObject;
import app.prefs.PrefEntry;
import app.prefs.Prefs;
import app.ui.logging.AppLog;

public class CarLinkManager implements ConnectionController, DeviceListener {
    private CarLinkController controller;

    PowerManager.WakeLock wakeLock;
    // releases the wake lock once the delay scheduled in onStatusChanged has passed
    Handler wakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    /**
     * Registered DeviceListeners; addListener keeps out duplicates.
     */
    private ArrayList<DeviceListener> listeners = new ArrayList<>();
    ConnectionStatus status = ConnectionStatus.keine_verbindung;

    /**
     * Callback of the current order; set by both order methods and cleared by connectDevice, after
     * which packets are dropped.
     */
    ObdCallback listener;
    Context context;
    private CarObject currentData;

    /**
     * what 0 goes to onSnapshot and what 1 to onUpdate. Other values, and messages arriving
     * while no listener is set, are dropped.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            if (msg == null || listener == null) {
                return;
            }
            int what = msg.what;
            // msg.obj must be a BtPacket, otherwise this cast throws.
            BtPacket data = (BtPacket) msg.obj;
            if (what == 0) {
                listener.onSnapshot(data);
            } else if (what == 1) {
                listener.onUpdate(data);
            }
        }
    };

    /**
     * On a dongle address change the controller is stopped, then refreshConnection(false) decides
     * how to reconnect.
     */
    PrefEntry.PrefListener findekListener = new PrefEntry.PrefListener() {
        @Override
        public void onChanged(PrefEntry entry) {
            if (controller != null) {
                controller.stop();
                controller.refreshConnection(false);
            }
        }
    };

    @SuppressLint("InvalidWakeLockTag")
    public CarLinkManager(Context context) {
        this.context = context;
        // The controller receives messageHandler, so packets its recorder posts reach the current
        // ObdCallback.
        controller = new CarLinkController(context, this, this.messageHandler);

        String data = Prefs.GeneralPrefs.lastCarObj.getValue();
        // Without a stored name a test vehicle from buildTest is used; otherwise the stored name
        // is loaded from VehicleDatabase.
        currentData = "".equals(data) ?
                new CarObject.CarObjectBuilder().buildTest() : VehicleDatabase.loadVehicle(data, context);
        PrefEntry.StringPref pref = Prefs.GeneralPrefs.dongleMac;
        pref.addListener(findekListener);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DDWakeLock");
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onDisconnected() {
        // Null entries are removed in place, and i-- makes the next pass read the element that
        // shifted into slot i; the other fan-out loops do the same.
        for (int i = 0; i < listeners.size(); i++) {
            DeviceListener listener = listeners.get(i);
            if (listener == null) {
                this.listeners.remove(i);
                i--;
                continue;
            }
            listener.onDisconnected();
        }
    }

    @Override
    public void onConnecting() {
        for (int i = 0; i < listeners.size(); i++) {
            DeviceListener listener = listeners.get(i);
            if (listener == null) {
                this.listeners.remove(i);
                i--;
                continue;
            }
            listener.onConnecting();
        }
    }

    @Override
    public void onReady() {
        for (int i = 0; i < listeners.size(); i++) {
            DeviceListener listener = listeners.get(i);
            if (listener == null) {
                this.listeners.remove(i);
                i--;
                continue;
            }
            listener.onReady();
        }
    }

    @Override
    public void onStatusChanged(ConnectionStatus status) {
        AppLog.debug("FzStatus " + status);
        this.status = status;

        switch (status) {
            case keine_verbindung:
            case nur_bluetooth:
                // Release is scheduled 600000 ms (ten minutes) after the first drop, and
                // hasMessages stops later drops from pushing it back: link lost at minute 0,
                // nur_bluetooth at minute 3, release still at minute 10.
                if (wakeLock.isHeld() && ! wakeHandler.hasMessages(0)) {
                    wakeHandler.sendEmptyMessageDelayed(0, 600000);
                }
                break;
            case verbunden_motor_an:
            case verbunden_motor_aus:
                // Reconnecting within those ten minutes cancels the scheduled release and keeps
                // the lock.
                if (! wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                wakeHandler.removeMessages(0);
                break;
        }

        for (int i = 0; i < listeners.size(); i++) {
            DeviceListener listener = listeners.get(i);
            if (listener == null) {
                this.listeners.remove(i);
                i--;
                continue;
            }
            listener.onStatusChanged(status);
        }
    }

    @Override
    public void onProtocolSelected(CarObject data) {
        this.currentData = data;
        // This name is what the constructor reloads on the next start.
        Prefs.GeneralPrefs.lastCarObj.setValue(this.currentData.getName());
        for (int i = 0; i < listeners.size(); i++) {
            DeviceListener listener = listeners.get(i);
            if (listener == null) {
                this.listeners.remove(i);
                i--;
                continue;
            }
            listener.onProtocolSelected(currentData);
        }
    }

    @Override
    public void init() {
        if (controller != null) {
            controller.stop();
        }
    }

    @Override
    public boolean isSupported() {
        // Same dwaKey preference that the controller's isSessionAllowed reads.
        return Prefs.DwaPrefs.dwaKey.getValue();
    }

    @Override
    public CarObject findProtocol(String name) {
        return VehicleDatabase.loadVehicle(name, context);
    }

    @Override
    public boolean onPermissionResult(ObdCallback listener, int[] codes, int[] extras) {
        Objects.requireNonNull(listener, "der listener f\u00fcr die Bestellung ist NULL");
        // A rejected order is held by the controller and sent after identification.
        controller.requestOrder(codes, extras);
        this.listener = listener;
        return true;
    }

    @Override
    public void onActivityResult(Intent intent, Activity activity) {
        // dialog false: when sessions are not allowed a toast is shown instead of starting the
        // screen.
        controller.launch(intent, activity, false);
    }

    @Override
    public void removeListener(DeviceListener list) {
        Objects.requireNonNull(list, "der listener der unreg werden soll ist NULL");
        listeners.remove(list);
    }

    @Override
    public void close() {
        if (Prefs.GeneralPrefs.rdy.getValue()) {
            controller.refreshConnection(false);
        }
    }

    @Override
    public boolean isRunning() {
        return this.status == ConnectionStatus.verbunden_motor_an;
    }



    @Override
    public CarObject getActiveProtocol() {
        return currentData;
    }

    @Override
    public boolean isLocked() {
        // True for every status except keine_verbindung, so nur_bluetooth counts too.
        return status != ConnectionStatus.keine_verbindung;
    }

    @Override
    public boolean isInitialized() {
        return status == ConnectionStatus.verbunden_motor_an || status == ConnectionStatus.verbunden_motor_aus;
    }


    @Override
    public ConnectionStatus getState() {
        return status;
    }

    @Override
    public void addListener(DeviceListener list) {
        Objects.requireNonNull(list, "der listener der reg werden soll ist NULL");
        if (listeners.contains(list)) {
            return;
        }
        listeners.add(list);
    }

    @Override
    public void connectDevice() {
        // With the callback cleared, messageHandler drops packets that still arrive after the
        // cancel.
        listener = null;
        if (controller != null) {
            controller.cancelOrder();
        }
    }

    @Override
    public void disconnect() {
        // allow true: from NO_BT_CON the controller calls onConnected2 even when sessions are not
        // allowed.
        controller.refreshConnection(true);
    }

    @Override
    public void startPermissionRequest(Intent intent, Activity context) {
        // dialog true starts the screen even when sessions are not allowed.
        controller.launch(intent, context, true);
    }

    @Override
    public void setProtocol(CarObject carObject) {
        // Finishes identification whatever the controller's state, unlike setCurrentCar.
        controller.onFindekDone(carObject);
    }

    @Override
    public void setCurrentCar(CarObject carObject) {
        // Outside an identification (the vehicle screen of the main menu) the link's state stays.
        if (controller.state == CarLinkController.ConnectionState.FINDEK_AKTIV) {
            controller.onFindekDone(carObject);
        } else {
            onProtocolSelected(carObject);
        }
    }

    @Override
    public boolean onPermissionResultWithFlag(ObdCallback listener, int[] commands, int[] pids, boolean strict) {
        Objects.requireNonNull(listener, "der listener f\u00fcr die Bestellung ist NULL");
        controller.startOrder(commands, pids, strict);
        this.listener = listener;
        return true;
    }

    @Override
    public void onScreenOpened() {
        // While set, the controller ignores orders, cancels and reconnect requests.
        controller.flashing = true;
    }

    @Override
    public void onScreenClosed() {
        controller.flashing = false;
    }

    @Override
    public void keepAlive() {
        // The link stays up for the whole foreground time (AppBase) and each connection sends its
        // own keep-alive, so there is nothing to renew here.
    }

    @Override
    public boolean isBackground() {
        return AppBase.isInBackground();
    }
}
