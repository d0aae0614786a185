/*
 * Brings the adapter to a known setup by sending its init commands one at a time. handleResponse
 * advances stepIndex on the answers, and each prompt sends the current step, so a step that did
 * not advance is sent again. After the last step ProtoSwitchState follows with param 0.
 */
package obd.elm.session;

import android.os.Handler;

import app.ui.logging.AppLog;

class InitState extends ElmSession.ProtocolState {
    final ElmSession elm;

    /**
     * ATE1 keeps echo on, and ElmSession compares the echo of every command sent from the second
     * step on.
     */
    final byte[][] initCommands = new byte[][] {"ATZ\r".getBytes(), "ATE1\r".getBytes(), "ATL0\r".getBytes(), "ATS0\r".getBytes(), "ATH1\r".getBytes()};
    /**
     * Non-OK answers to the current step; a fourth in a row restarts the sequence from the reset
     * command.
     */
    int failCount = 0;
    int stepIndex = 0;
    /**
     * False during the 200 ms start delay, so prompts and lines that arrive before the reset is
     * sent are ignored.
     */
    boolean ready = false;

    final Handler handler = new InitHandler(this);

    InitState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    final void sendNextInit() {
        if (stepIndex>=initCommands.length) {
            elm.switchState(this, elm.protoSwitchState);
            return;
        }
        AppLog.info("sende elm init step " + new String(initCommands[stepIndex]));
        if (stepIndex>0) {
            // echo checking is only skipped for the first step
            elm.skipEcho = false;
        }
        elm.sendCommand(initCommands[stepIndex]);
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void exit() {
        handler.removeMessages(0);
    }

    @Override
    public void enter(int lastProto) {
        stepIndex = 0;
        elm.skipEcho = true;
        elm.multiPidSupported = false;
        ready = false;
        handler.sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
        if (!ready) {
            return;
        }

        AppLog.debug(""+type + " " + new String(msg));
        // Any line of the reset step other than its echo advances the step, whatever its type.
        if (stepIndex == 0) {
            // the echo of the reset comes before the adapter's name when echo was on
            if (msg.length > 1 && msg[0] == 'A' && msg[1] == 'T') return;
            if (msg.length > 3 && msg[0] == 'E' && msg[1] == 'L' && msg[2] == 'M') {
                elm.elmVersion = new String(msg);
                AppLog.debug("" + elm.elmVersion);
            }
            stepIndex ++;
            return;
        }
        if (type == ElmSession.ResponseType.OK) {
            stepIndex++;
            failCount = 0;
            return;
        }
        this.failCount++;
    }

    @Override
    public void onTimeout() {
        if (!ready) {
            return;
        }
        // Three failed answers re-enter the state, with a new 200 ms delay before the reset.
        if (failCount > 2) {
            failCount = 0;
            enter(0);
            return;
        }
        sendNextInit();
    }
}
