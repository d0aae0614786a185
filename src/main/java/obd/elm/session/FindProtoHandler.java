/*
 * Delivers FindProtoState's delayed probe: the posted message runs that state's onTimeout, which
 * then sends the next query.
 */
package obd.elm.session;

import android.os.Handler;
import android.os.Message;

class FindProtoHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        state.onTimeout();
    }

    final FindProtoState state;

    FindProtoHandler(FindProtoState state) {
        this.state = state;
    }
}
