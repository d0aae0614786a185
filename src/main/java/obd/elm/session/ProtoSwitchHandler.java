/*
 * When ProtoSwitchState's delay ends, sends that state's pending B14 message to the listener, then
 * lets the state choose how to search for the protocol.
 */
package obd.elm.session;

import android.os.Handler;
import android.os.Message;

class ProtoSwitchHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        state.elm.listener.onMessage(state.pendingMessage);
        state.selectProtocol();
    }

    final ProtoSwitchState state;

    ProtoSwitchHandler(ProtoSwitchState state) {
        this.state = state;
    }
}
