/*
 * Delivers the delayed message that DisconnectedState posts on entry, passing it on to the
 * transport's onConnected2 callback.
 */
package obd.elm.session;

import android.os.Handler;
import android.os.Message;

class DisconnectedHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        state.elm.transport.onConnected2();
    }

    final DisconnectedState state;

    DisconnectedHandler(DisconnectedState state) {
        this.state = state;
    }
}
