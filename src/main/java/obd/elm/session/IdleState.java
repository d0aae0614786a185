/*
 * Keeps the link busy while no PIDs are monitored. It polls 010C on a handler timer and collects
 * the data lines into the analyzer. At each prompt it reports B31 or B32 from the reply, or
 * restarts the session after repeated empty polls. An a17 message in ElmSession moves from here to
 * MonitorState.
 */
package obd.elm.session;

import android.os.Handler;

class IdleState extends ElmSession.ProtocolState {

    @Override
    public String toString() {
        return "IDLE";
    }

    final byte[] command = "010C\r".getBytes();
    int noDataCount = 0;

    final ElmSession elm;

    IdleState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    @Override
    public void exit() {
        handler.removeMessages(0);
    }

    final Handler handler = new IdleHandler(this);

    @Override
    public void enter(int param) {
        noDataCount = 0;
        elm.pidAnalyzer.reset();
        // The first poll waits 200 ms after entry.
        handler.sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
        if (type == ElmSession.ResponseType.DIGIT) {
            elm.pidAnalyzer.addResponseFiltered(msg);
        }
    }

    // polls periodically; after more than 3 empty polls the session restarts
    @Override
    public void onTimeout() {
        elm.pidAnalyzer.count();

        FrameBuilder message = elm.pidAnalyzer.latestMessage();
        if (message == null) {
            noDataCount++;
            if (noDataCount > 3) {
                elm.listener.onMessage("B99".toCharArray());
                elm.switchState(this, elm.initState);
                elm.pidAnalyzer.reset();
                return;
            }
        } else {
            // Only a 41?C frame is read, and only such a frame resets noDataCount; other frames
            // change neither counter. Its first data byte decides the report: above 7 gives B31,
            // otherwise B32.
            if (message.buffer[1] == '1' && message.buffer[3] == 'C') {
                int a = FrameCodec.hexPair(message.buffer[4], message.buffer[5]);
                if (a > 7) {
                    elm.listener.onMessage("B31".toCharArray());
                } else {
                    elm.listener.onMessage("B32".toCharArray());
                }

                noDataCount = 0;
            }
        }
        elm.pidAnalyzer.reset();
        // The next poll follows 500 ms after each prompt; the restart path above schedules none.
        handler.sendEmptyMessageDelayed(0, 500);
    }
}
