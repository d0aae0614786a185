/*
 * On entry this state writes ATPC straight to the transport. That bypasses sendCommand, so no echo
 * or timeout is tracked for it. About 50 ms later DisconnectedHandler calls the transport's
 * onConnected2, and exit cancels that pending call. Response lines and prompts are ignored in this
 * state.
 */
package obd.elm.session;

import android.os.Handler;

class DisconnectedState extends ElmSession.ProtocolState {
    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {

    }

    @Override
    public void onTimeout() {

    }

    final ElmSession elm;

    Handler handler = new DisconnectedHandler(this);

    DisconnectedState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    @Override
    public String toString() {
        return "DISCON";
    }

    @Override
    public void exit() {
        handler.removeMessages(0);
    }

    @Override
    public void enter(int param) {
        elm.transport.onData("ATPC\r".getBytes());
        handler.sendEmptyMessageDelayed(0, 50);
    }
}
