/*
 * Checks once, after PID discovery, whether the adapter answers PIDs 0C and 0D in one combined
 * query, and stores the result in multiPidSupported. If the combined-query preference is on but
 * unsupported, it is switched off. The session then moves to IdleState and reports B710.
 */
package obd.elm.session;

import app.ui.logging.AppLog;
import app.prefs.Prefs;

class MultiTestState extends ElmSession.ProtocolState {
    // queries PIDs 0C and 0D together
    final byte[] probeCommand = "010C0D\r".getBytes();

    final ElmSession elm;

    MultiTestState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    @Override
    public void exit() {
    }

    @Override
    public String toString() {
        return "MULTI TEST";
    }

    @Override
    public void enter(int param) {
        elm.pidAnalyzer.reset();
        // Without both PIDs in pidCounts no probe is sent and onTimeout runs at once, so an empty
        // analyzer gives false.
        if (elm.pidCounts[12] > 0 && elm.pidCounts[13] > 0) {
            elm.sendCommand(probeCommand);
        } else {
            AppLog.debug("Multi pids nicht da");
            onTimeout();
        }
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
        if (type == ElmSession.ResponseType.DIGIT) {
            elm.pidAnalyzer.addResponseFiltered(msg);
        }
    }

    @Override
    public void onTimeout() {
        elm.pidAnalyzer.count();
        elm.multiPidSupported = elm.pidAnalyzer.hasMultiPidSupport();

        if (Prefs.GeneralPrefs.elmCanMulti.getValue() && !elm.multiPidSupported) {
            Prefs.GeneralPrefs.elmCanMulti.setValue(false);
        }

        AppLog.debug("Multi " + elm.multiPidSupported);
        elm.switchState(this, elm.idleState);
        elm.listener.onMessage("B710".toCharArray());
    }
}
