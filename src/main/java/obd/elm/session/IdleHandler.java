/*
 * Sends IdleState's 010C poll when the delayed message posted by that state arrives.
 */
package obd.elm.session;

import android.os.Handler;
import android.os.Message;

class IdleHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        state.elm.sendCommand(state.command);
    }

    final IdleState state;

    IdleHandler(IdleState state) {
        this.state = state;
    }
}
