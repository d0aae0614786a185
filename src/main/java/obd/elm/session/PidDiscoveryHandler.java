/*
 * Sends PidDiscoveryState's commands: the message posted on entry with what 0 sends stopCommand,
 * and later ones with what 1 send pidCommands at the current pidIndex.
 */
package obd.elm.session;

import android.os.Handler;
import android.os.Message;

class PidDiscoveryHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        if (msg.what > 0) {
            state.elm.sendCommand(state.pidCommands[state.pidIndex]);
        } else {
            state.elm.sendCommand(state.stopCommand);
        }
    }

    final PidDiscoveryState state;

    PidDiscoveryHandler(PidDiscoveryState state) {
        this.state = state;
    }
}
