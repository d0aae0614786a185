/*
 * Drives the link to a vehicle adapter and turns its session callbacks into the ConnectionState
 * values and status reports sent to CarLinkManager. The constructor picks an ElmSession,
 * ObdConnection or DongleConnection from the elm preference and the stored address, and onChanged
 * does the same when that address changes. Incoming buffers go to a DongleMessageParser that
 * writes into a TrackRecorder built on the manager's handler. State goes from NO_BT_CON to BT_ONLY
 * on onReady, to FINDEK_AKTIV in onTransmissionInfo, and to ENGINE_ON or ENGINE_OFF in
 * onFindekDone. Orders are encoded by CommandBuilder and written only in those two engine states;
 * an order that arrives earlier is kept and sent by onFindekDone.
 */
package app.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdatia.cardataservice.dwa.DwaPopup;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.ManualEntryActivity;
import com.valdatia.commons.database.VehicleDatabase;

import java.util.Arrays;

import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;
import app.bluetooth.obd.ObdConnection;
import app.bluetooth.stream.DongleConnection;
import obd.connection.Config;
import obd.connection.DeviceListener.ConnectionStatus;
import app.lifecycle.AppBase;
import app.car.model.CarObject;
import app.car.model.PidSupport;
import app.prefs.PrefEntry;
import app.prefs.Prefs;
import app.dongle.DongleListener;
import app.dongle.DongleLogEncoder;
import app.dongle.DongleMessageParser;
import app.dongle.EcuMap;
import obd.elm.session.ElmSession;
import app.ui2.DialogUtils;
import app.ui.logging.AppLog;

public final class CarLinkController implements SessionListener, DongleListener, PrefEntry.PrefListener {
    public static String statusText;
    /**
     * Fixed command bytes: cmdOne is written by onReset and when identification data lists no
     * entries, cmdTwo by cancelOrder on an established link.
     */
    private final byte[] cmdOne = new byte[]{0x61, 0x39, 0x39, 0x0d};
    private final byte[] cmdTwo = new byte[]{0x61, 0x31, 0x36, 0x0d};
    private CommandBuilder encoder = new CommandBuilder();
    /**
     * Each handled message reposts what 0 five seconds later, so once started it repeats until
     * stop() removes it; the toast shows only while a manager is set.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (manager != null) {
                DialogUtils.showLargeToastRes(context, RunData.msgPoll);
            }
            timeoutHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };
    MacAddress deviceInfo = null;
    ConnectionState state = ConnectionState.NO_BT_CON;
    DeviceListener connection;
    /**
     * Records which connection variant is active; in the non-ELM branch of onChanged it lets a new
     * address of the same kind return without rebuilding the link.
     */
    boolean useAltLink = false;
    CarLinkManager manager;
    Context context;
    /**
     * Set by CarLinkManager while its screen is open; blocks orders, cancels and automatic
     * reconnects.
     */
    boolean flashing = false;

    private DwaPopup pendingRequest;
    /**
     * Handed to the DwaPopup created by launch as its retry action.
     */
    final Runnable retryConnect = new Runnable() {
        @Override
        public void run() {
            connection.onConnected2();
        }
    };
    private DongleMessageParser dataSender;
    /**
     * orderPending turns true once an order is written and is cleared by cancelOrder or a lost
     * connection; pendingOrder keeps the last requested order, even a rejected one, so
     * onFindekDone can send it.
     */
    boolean orderPending = false;
    CommandSpec pendingOrder = null;
    private TrackRecorder recorder;
    /**
     * Flags from the last identification data, applied to the vehicle in onFindekDone (0 before
     * any have arrived).
     */
    int protocol;

    /**
     * Last value from onEngineRunning, reset by onReady and replayed by onFindekDone to choose
     * ENGINE_ON or ENGINE_OFF.
     */
    boolean engineOn;

    public CarLinkController(Context context, CarLinkManager manager, Handler handler) {
        this.context = context;
        this.manager = manager;

        // Registering here makes onChanged run whenever the stored address changes.
        PrefEntry.StringPref pref = Prefs.GeneralPrefs.dongleMac;
        pref.addListener(this);
        deviceInfo = new MacAddress(pref.getValue());

        // With the elm preference an ElmSession is used, its flag true only for addresses without
        // colons; otherwise isPrefixA addresses get an ObdConnection and all others a
        // DongleConnection.
        if (Prefs.GeneralPrefs.elm.getValue()) {
            if (deviceInfo.hasColons()) {
                connection = new ElmSession(context, this, false);
                useAltLink = false;
            } else {
                connection = new ElmSession(context, this, true);
                useAltLink = true;
            }
        } else {
            if (deviceInfo.isPrefixA()) {
                connection = new ObdConnection(context, this, false, false);
                useAltLink = true;
            } else {
                connection = new DongleConnection(context, this, true, false);
                useAltLink = false;
            }
        }
        recorder = new TrackRecorder(handler);

        dataSender = new DongleMessageParser(this, recorder);
    }

    private void sendOrder(CommandSpec cmd) {
        // Uses the manager's current vehicle; onFindekDone calls onProtocolSelected before
        // resending, so a held order is encoded for the vehicle just identified.
        byte[] stuff = encoder.buildCommand(cmd.getCodes(), cmd.getExtraCodes(), recorder, cmd.getErrorCallback(), this.manager.getActiveProtocol());
        // Strict orders switch on the parser's timing.
        dataSender.setTimingEnabled(cmd.isStrict());
        connection.onAck(3000);
        writeBytes(stuff);
        // Set even when the write fails, since writeBytes only logs that case.
        orderPending = true;
    }

    private void writeBytes(byte[] bytes) {
        Log.w("test", Arrays.toString(bytes));
        boolean result = connection.onData(bytes);
        if (! result) {
            AppLog.error("could not write array to stream");
        }
    }

    @Override
    public void onReady() {
        AppLog.info("BTM - init");

        // In BT_ONLY an open popup from launch is only updated, and engineOn is cleared so a later
        // onFindekDone starts from engine off unless a new value arrives first.
        state = ConnectionState.BT_ONLY;
        manager.onStatusChanged(ConnectionStatus.nur_bluetooth);

        if (pendingRequest != null) {
            pendingRequest.show(RunData.msgBtOnly);
        }
        engineOn = false;
    }

    @Override
    public void onReady2() {
        context.getString(RunData.msgReady);
    }

    @Override
    public void onChanged(PrefEntry entry) {
        // Resetting the preference to its default leaves the link as it is.
        if (entry.isDefault()) return;
        String mac = ((PrefEntry.StringPref)entry).getValue();
        deviceInfo = new MacAddress(mac);

        // In ELM mode the current link is always torn down and a new ElmSession built; otherwise a
        // rebuild happens only when the address switches between the two kinds.
        if (Prefs.GeneralPrefs.elm.getValue()) {
            connection.onConnected2();
            connection.onDisconnected();
            connection = null;
            if (deviceInfo.hasColons()) {
                connection = new ElmSession(context, this, false);
                useAltLink = false;
            } else {
                connection = new ElmSession(context, this, true);
                useAltLink = true;
            }

        } else {
            if (deviceInfo.isPrefixA()) {
                if (useAltLink) {
                    return;
                }
                connection.onConnected2();
                connection.onDisconnected();
                connection = null;
                connection = new ObdConnection(context, this, true, false);
                useAltLink = true;
                // The new link gets the address straight away.
                connection.onAddress(deviceInfo);
            } else {
                if (! useAltLink) {
                    return;
                }
                connection.onConnected2();
                connection.onDisconnected();
                connection = null;
                connection = new DongleConnection(context, this, true, false);
                useAltLink = false;
                connection.onAddress(deviceInfo);
            }
        }
    }

    @Override
    public void onReset() {
        writeBytes(cmdOne);
    }

    @Override
    public void onStatus(int flags) {
    }

    @Override
    public void onTransmissionInfo(EcuMap data) {
        // With no entries cmdOne is written again and the state is left unchanged.
        if (data.entries.size() == 0) {
            writeBytes(cmdOne);
            return;
        }
        // A missing label falls back to "fz1" for the database lookup and the intent extra.
        if (data.label == null) {
            data.label = "fz1";
        }

        connection.onAck(3000);

        protocol = data.flags;

        // Stays FINDEK_AKTIV until onFindekDone runs, either just below or after the
        // identification screen reports back through CarLinkManager.setCurrentCar or setProtocol.
        state = ConnectionState.FINDEK_AKTIV;

        boolean success = VehicleDatabase.hasVehicle(data.label);
        PidSupport support = new PidSupport(data.entries, data.flags);

        if (success) {

            CarObject obj =  VehicleDatabase.loadVehicle(data.label, context);
            obj.setEngineInfo(support);
            onFindekDone(obj);

        } else {
            // unknown vehicle: let the user identify it first
            Config.enabled = true;
            Intent intent;
            if (Prefs.GeneralPrefs.elm.getValue()) {
                 intent = new Intent(AppBase.getAppContext(), ManualEntryActivity.class);
            } else {
                intent = new Intent(AppBase.getAppContext(), Erkennung.class);
            }
            // The flag lets the screen be started from a context that is not an Activity; the
            // extras carry label, PID support and flags.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("findekfin", data.label);
            intent.putExtra("pids", support);
            intent.putExtra("protok", data.flags);
            context.startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        AppLog.info("BTM - onUnableToConnect");

        context.getString(RunData.msgUnableToConnect);
        // With the link gone an open popup keeps waiting; otherwise onConnected2 is called only
        // while isSessionAllowed holds.
        state = ConnectionState.NO_BT_CON;
        manager.onStatusChanged(ConnectionStatus.keine_verbindung);

        if (pendingRequest != null) {
            pendingRequest.show(RunData.msgWaiting);
        } else if (isSessionAllowed()) {
            connection.onConnected2();
        }
    }

    @Override
    public void onEngineRunning(boolean running) {
        this.engineOn = running;
        // Before identification finishes only engineOn is recorded; state and status change only
        // from FINDEK_DONE or the two engine states.
        if (state == ConnectionState.FINDEK_AKTIV || state == ConnectionState.BT_ONLY || state == ConnectionState.NO_BT_CON) {
            return;
        }

        if (running) {
            state = ConnectionState.ENGINE_ON;
            manager.onStatusChanged(ConnectionStatus.verbunden_motor_an);
        } else {
            state = ConnectionState.ENGINE_OFF;
            manager.onStatusChanged(ConnectionStatus.verbunden_motor_aus);
        }
    }

    @Override
    public void onConnectionLost() {
        AppLog.info("BTM - discon99");

        connection.onAck(10000);
        manager.onStatusChanged(ConnectionStatus.nur_bluetooth);
        state = ConnectionState.BT_ONLY;

        // While a launch popup is open the manager's listeners are not told and the order is kept.
        if (pendingRequest == null) {
            manager.onDisconnected();
            if (isSessionAllowed()) {
                connection.onConnected2();
                // The order is dropped only on this path; when sessions are not allowed
                // pendingOrder survives and onFindekDone sends it after the next identification.
                pendingOrder = null;
                orderPending = false;
            }

        }
    }

    @Override
    public void onStop() {
        AppLog.info("BTM - onDisconnected");
        context.getString(RunData.msgDisconnected);
        state = ConnectionState.NO_BT_CON;

        manager.onStatusChanged(ConnectionStatus.keine_verbindung);
        manager.onConnecting();

        if (pendingRequest != null) {
            pendingRequest.show(RunData.msgWaiting);
        } else {
            // An order already written prevents the onConnected2 call here.
            if (! orderPending && isSessionAllowed())
                connection.onConnected2();
        }
    }

    @Override
    public void onMessage(char[] buffer) {
        dataSender.handleMessage(buffer);
    }

    public boolean isSessionAllowed() {
        // Needs the dwaKey preference and no open flash screen; this gates the automatic
        // onConnected2 calls and the popup path in launch.
        if (flashing) {
            return false;
        }
        return Prefs.DwaPrefs.dwaKey.getValue();
    }

    protected void requestOrder(final int[] codes, final int[] extraCodes) {
        startOrder(codes, extraCodes, false);
    }

    protected void startOrder(final int[] codes, final int[] extraCodes, final boolean strict) {
        // Stored before the state check so that a rejected order is still sent by onFindekDone
        // once identification completes.
        pendingOrder = new CommandSpec(codes, extraCodes, null, strict);
        if ((state != ConnectionState.ENGINE_ON && state != ConnectionState.ENGINE_OFF) || flashing) {
            AppLog.error("Keine Bestellung entgegengenommen, State falsch: " + state + " flash " + flashing);
            return;
        }
        sendOrder(pendingOrder);
    }

    public void launch(Intent i, Activity activity, boolean dialog) {
        // Without ELM and with no stored dongle address nothing can connect, so only a toast is
        // shown.
        if (! Prefs.GeneralPrefs.elm.getValue() && Prefs.GeneralPrefs.dongleMac.isDefault()) {
            DialogUtils.showLargeToastRes(activity, RunData.msgBtUnavailable);
            return;
        }

        if (state == ConnectionState.ENGINE_ON || state == ConnectionState.ENGINE_OFF) {
            activity.startActivity(i);
            return;
        }

        // When sessions are not allowed, dialog callers still start their screen; others get a
        // toast for BT_ONLY or for no connection.
        if (! isSessionAllowed()) {
            if (dialog) {
                activity.startActivity(i);
                return;
            }

            int msg = (state == ConnectionState.BT_ONLY) ? RunData.msgBtOnly : RunData.msgNotConnected;
            DialogUtils.showLargeToastRes(activity, msg);

        } else {
            // The popup stays until onFindekDone dismisses it; until then onStart, onStop and
            // onConnectionLost only update it.
            pendingRequest = new DwaPopup(i, retryConnect, activity);
            pendingRequest.show(RunData.msgWaiting);
            connection.onAddress(deviceInfo);
        }
    }

    protected void refreshConnection(boolean allow) {
        // the flash screen holds the dongle (onScreenOpened): no reconnect until it closes
        if (flashing) return;
        // allow matters only when sessions are not allowed: true calls onConnected2, false calls
        // onAddress, each only from NO_BT_CON; with sessions allowed onConnected2 is called unless
        // an engine state is reached.
        if (isSessionAllowed()) {
            if (state !=  ConnectionState.ENGINE_ON && state !=  ConnectionState.ENGINE_OFF) {
                connection.onConnected2();
            }
        } else {
            if (allow) {
                if (state == ConnectionState.NO_BT_CON) {
                    connection.onConnected2();
                }
            } else {
                if (state == ConnectionState.NO_BT_CON) {
                    connection.onAddress(this.deviceInfo);
                }
            }
        }
    }

    void onFindekDone(CarObject c) {
        AppLog.info("BTM - findek fertig " + c.toString());

        // protocol is the value stored by the last onTransmissionInfo; it is also saved as
        // elmLastProto.
        c.setProtocol(protocol);

        Prefs.GeneralPrefs.elmLastProto.setValue(protocol);
        PrefEntry.IntPref pref = Prefs.GeneralPrefs.dongleTiming;
        // A non-default dongleTiming preference goes to the connection through setProtocol.
        if (! pref.isDefault()) {
            int value = pref.getValue();
            setProtocol(value);
        }
        new DongleLogEncoder(context, this.connection, c);
        // FINDEK_DONE must be set before onEngineRunning, which would otherwise return early; the
        // call then moves to ENGINE_ON or ENGINE_OFF and reports the status.
        this.state = ConnectionState.FINDEK_DONE;

        onEngineRunning(engineOn);
        manager.onProtocolSelected(c);

        if (pendingOrder != null) {
            sendOrder(pendingOrder);
        }

        // manager.onReady fires only if an order has been written, either just above or earlier.
        if (orderPending) {
            manager.onReady();
        }

        if (pendingRequest != null) {
            pendingRequest.dismiss();
            pendingRequest = null;
        }
    }

    protected void cancelOrder() {
        // While flashing, the order and its flags stay untouched.
        if (flashing) {
            return;
        }
        pendingOrder = null;
        orderPending = false;
        // cmdTwo goes out only on an established link; otherwise only the fields are cleared.
        if (state == ConnectionState.ENGINE_ON || state == ConnectionState.ENGINE_OFF) {
            connection.onAck(3000);
            writeBytes(cmdTwo);
        }
    }

    protected void stop() {
        // Removes the repeating timeout message before calling onConnected2.
        timeoutHandler.removeMessages(0);
        connection.onConnected2();
    }

    void setProtocol(int protocol) {
        connection.onStatus2(protocol);
    }

    /**
     * ENGINE_OFF and ENGINE_ON are the states in which orders are written, launch starts its
     * screen at once and refreshConnection leaves the link alone.
     */
    public enum ConnectionState {
        NO_BT_CON,
        BT_ONLY,
        FINDEK_AKTIV,
        FINDEK_DONE,
        ENGINE_OFF,
        ENGINE_ON,
    }

}
