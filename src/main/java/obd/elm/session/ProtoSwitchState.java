/*
 * Pause between init or a failed search and the next protocol search. enter posts a delayed
 * message, and the handler reports the adapter version and calls selectProtocol. Prompts and
 * response lines have no effect in this state.
 */
package obd.elm.session;

import app.ui.logging.AppLog;
import app.prefs.PrefEntry;
import app.prefs.Prefs;

class ProtoSwitchState extends ElmSession.ProtocolState {
    /**
     * Set only on entry with 0; a repeat with param 1 after a failed search sends the same text
     * again.
     */
    char[] pendingMessage;

    // with a single car setting the stored protocol is tried directly
    void selectProtocol() {
        if (Prefs.GeneralPrefs.elmSingleCar.getValue()) {
            PrefEntry.IntPref lastProto = Prefs.GeneralPrefs.elmLastProto;
            // A stored protocol leads to a search for that one protocol; otherwise all strategies
            // are tried.
            if (!lastProto.isDefault()) {
                int proto = lastProto.getValue();
                AppLog.warn("switch mit single car und proto " + proto);
                elm.switchStateWith(this, elm.findProtoState, proto);
                return;
            }
        }
        elm.switchState(this, elm.findProtoState);
    }

    @Override
    public String toString() {
        return "";
    }

    final ElmSession elm;

    ProtoSwitchHandler handler = new ProtoSwitchHandler(this);

    ProtoSwitchState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    @Override
    public void exit() {
        handler.removeMessages(0);
    }

    @Override
    public void enter(int param) {
        // 0 comes from InitState and waits 50 ms; 1 comes from FindProtoState and waits 500 ms.
        if (param == 0) {
            handler.sendEmptyMessageDelayed(0, 50);
            pendingMessage = ("B14" + elm.elmVersion).toCharArray();
        } else {
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
    }

    @Override
    public void onTimeout() {
    }
}
