/*
 * Polls the PIDs in ElmSession.currentPids with a round robin of mode 01 queries. startScan builds
 * them either as one combined query or one per PID. At each prompt onTimeout hands the collected
 * frames to the analyzer, which decodes and reports the values, and tracks NO DATA answers, empty
 * rounds and incomplete rounds; too many of them restart the session through InitState. If
 * combined or fast queries keep failing, their preferences are switched off and the scan restarts
 * with plain single queries.
 */
package obd.elm.session;

import obd.elm.session.Strings;
import app.ui2.DialogUtils;
import app.ui.logging.AppLog;
import app.lifecycle.AppBase;
import app.prefs.Prefs;

import java.util.ArrayList;
import java.util.HashMap;

class MonitorState extends ElmSession.ProtocolState {

    @Override
    public String toString() {
        return "";
    }

    final ElmSession elm;
    /**
     * True from startScan until exit; onTimeout does nothing while it is false.
     */
    boolean active = false;
    ArrayList<byte[]> commands = new ArrayList<>();
    /**
     * One map per command, holding the PIDs that command asks for and whether each has been
     * decoded this round.
     */
    ArrayList<HashMap<Character, Boolean>> pidMaps = new ArrayList<>();
    /**
     * Start of the scan; analyse receives the elapsed milliseconds as the sample time.
     */
    long startTime;
    int failedAnalyses = 0;
    int noDataCount = 0;
    int emptyAnalyses = 0;
    int commandIndex = 0;
    boolean allInOne = false;

    MonitorState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    @Override
    public void exit() {
        // Lines still answering the last query are dropped until sendNext runs at the next prompt
        // or timeout.
        elm.sending = true;
        active = false;
        elm.pidAnalyzer.reset();
    }

    // falls back to single queries when the combined query fails
    @Override
    public void restart() {
        // ElmSession.sendNext calls this after two failed tries of one command, since retryLimit
        // is 1.
        if (allInOne) {
            // With both preferences off, startScan builds one plain query per PID.
            Prefs.GeneralPrefs.elmCanMulti.setValue(false);
            Prefs.GeneralPrefs.elmFastQuery.setValue(false);
            DialogUtils.show(AppBase.getAppContext(), Strings.multiQueryDisabled);
            startScan(elm.currentPids);
        } else {
            elm.listener.onMessage("B99".toCharArray());
            elm.switchState(this, elm.initState);
            DialogUtils.show(AppBase.getAppContext(), Strings.connectionRestarted);
        }
    }

    @Override
    public int retryLimit() {
        return 1;
    }

    @Override
    public void enter(int param) {
        noDataCount = 0;
        elm.pidAnalyzer.reset();
        startScan(elm.currentPids);
    }

    @Override
    public int responseTimeout() {
        return 500;
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
        if (type == ElmSession.ResponseType.DIGIT) {
            elm.pidAnalyzer.addResponseFiltered(msg);
            // reset the noData count
            noDataCount = 0;
        }
        if (type == ElmSession.ResponseType.NODATA) {
            noDataCount++;
        }
    }

    @Override
    public void onTimeout() {
        // Three NO DATA answers without a data line in between restart the session.
        if (noDataCount > 2) {
            AppLog.info("");
            elm.listener.onMessage("B99".toCharArray());
            elm.switchState(this, elm.initState);
            return;
        }
        if (!active) {
            return;
        }
        int count = elm.pidAnalyzer.count();
        if (count == 0) {
            emptyAnalyses++;
        } else {
            emptyAnalyses = 0;
            // commandIndex still points at the command that was just answered, so its map is the
            // one checked.
            boolean allDone = elm.pidAnalyzer.analyse(pidMaps.get(commandIndex), System.currentTimeMillis() - startTime);
            if (!allDone) {
                failedAnalyses++;
            } else {
                failedAnalyses = 0;
            }
        }

        elm.pidAnalyzer.reset();
        // Three rounds in a row without any frame restart the session, and three incomplete rounds
        // in a row take the same fallback as restart.
        if (emptyAnalyses > 2) {
            elm.listener.onMessage("B99".toCharArray());
            elm.switchState(this, elm.initState);
        } else if (failedAnalyses < 3) {
            sendNextCommand();
        } else {
            if (allInOne) {
                Prefs.GeneralPrefs.elmCanMulti.setValue(false);
                Prefs.GeneralPrefs.elmFastQuery.setValue(false);
                DialogUtils.show(AppBase.getAppContext(), Strings.multiQueryDisabled);
                startScan(elm.currentPids);
            } else {
                elm.listener.onMessage("B99".toCharArray());
                elm.switchState(this, elm.initState);
                DialogUtils.show(AppBase.getAppContext(), Strings.connectionRestarted);
            }
        }
    }

    // builds the mode 01 queries for the current PIDs and sends the first one
    void startScan(byte[] pids) {
        startTime = System.currentTimeMillis();
        commands.clear();
        pidMaps.clear();
        allInOne = false;

        // For example, PIDs 0x0C and 0x0D become 010C0D plus carriage return, 2 + 2*2 + 1 = 7
        // bytes, with both PIDs in one map.
        if (Prefs.GeneralPrefs.elmCanMulti.getValue() && elm.multiPidSupported && elm.currentPids.length > 1) {
            AppLog.debug("all in one abfrage");
            HashMap<Character, Boolean> map = new HashMap();
            allInOne = true;
            byte[] command = new byte[(2+elm.currentPids.length*2)+1];
            int offset=0;
            // mode 01
            command[offset++] = (byte) '0';
            command[offset++] = (byte) '1';
            for(byte p : elm.currentPids) {
                command[offset++] = elm.hexHigh(p);
                command[offset++] = elm.hexLow(p);
                map.put((char)p, Boolean.FALSE);
            }
            // \r
            command[offset++] = (byte) 13;
            commands.add(command);
            pidMaps.add(map);
        } else {
            for(byte p : elm.currentPids) {
                // Fast queries add one digit: pidCounts[p] times 2 when the handler length is 2,
                // otherwise times 1. So PID 0x0C listed by one frame with a length-2 handler gives
                // 010C2. These queries also count as allInOne for the fallback.
                if (Prefs.GeneralPrefs.elmFastQuery.getValue()) {
                    allInOne = true;
                    int mult = elm.pidCodec.handlers[p].getLength()==2?2:1;
                    commands.add(new byte[] {(byte) '0', (byte) '1', elm.hexHigh(p), elm.hexLow(p), (byte) (elm.pidCounts[p]*mult+'0'), (byte) 13});
                } else {
                    commands.add(new byte[] {(byte) '0', (byte) '1', elm.hexHigh(p), elm.hexLow(p), (byte) 13});
                }
                HashMap<Character, Boolean> map = new HashMap();
                map.put((char)p, Boolean.FALSE);
                pidMaps.add(map);
            }
        }
        active = true;
        // Starts at -1 so that the first sendNextCommand sends index 0.
        commandIndex = -1;
        failedAnalyses = 0;
        noDataCount = 0;
        emptyAnalyses = 0;
        elm.pidAnalyzer.reset();
        elm.listener.onMessage("B17".toCharArray());
        sendNextCommand();
    }

    /**
     * Advances cyclically, so with three commands the indices run 0, 1, 2, 0.
     */
    void sendNextCommand() {
        commandIndex++;
        if (commandIndex >= commands.size()) {
            commandIndex = 0;
        }
        elm.sendCommand(commands.get(commandIndex));
    }
}
