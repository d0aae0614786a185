/*
 * After InitState's start delay, marks that state ready and sends its current init command.
 */
package obd.elm.session;

import android.os.Handler;
import android.os.Message;

class InitHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        state.ready = true;
        state.sendNextInit();
    }

    final InitState state;

    InitHandler(InitState state) {
        this.state = state;
    }
}
