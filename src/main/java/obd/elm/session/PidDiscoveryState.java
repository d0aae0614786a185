/*
 * Reads the mode 09 PID 02 reply and the mode 01 support masks, one query at a time. Each prompt
 * runs onTimeout, which parses the frames gathered by handleResponse, reports them and schedules
 * the next query 100 ms later through the handler. After the last mask, buildPidBits fills
 * ElmSession.pidCounts. The session then moves to MultiTestState, or to IdleState with B710 when
 * the protocol is not valid.
 */
package obd.elm.session;

import android.os.Handler;

import app.ui.logging.AppLog;
import app.car.model.Protocols;

import java.util.ArrayList;

class PidDiscoveryState extends ElmSession.ProtocolState {
    /**
     * Sent from enter after 1000 ms; its reply is what onTimeout parses at pidIndex 0.
     */
    final byte[] stopCommand = "0902\r".getBytes();
    /**
     * Indices 1 to 4 request the support masks of the four PID ranges starting at 00, 20, 40 and
     * 60.
     */
    final byte[][] pidCommands = new byte[][] {"0902\r".getBytes(), "0100\r".getBytes(), "0120\r".getBytes(), "0140\r".getBytes(), "0160\r".getBytes()};
    final ElmSession elm;
    int pidIndex = 0;

    PidDiscoveryState(ElmSession elm) {
        elm.super();
        this.elm = elm;
    }

    /**
     * One mask per answering frame for each range.
     */
    ArrayList<Integer> pidsGroup0 = new ArrayList<>();
    ArrayList<Integer> pidsGroup1 = new ArrayList<>();
    ArrayList<Integer> pidsGroup2 = new ArrayList<>();
    ArrayList<Integer> pidsGroup3 = new ArrayList<>();

    @Override
    public void exit() {
        handler.removeMessages(0);
    }

    final Handler handler = new PidDiscoveryHandler(this);

    /**
     * Filled with '0' on entry, so characters that were not received stay '0'.
     */
    char[] pidResponse = new char[17];

    @Override
    public void enter(int param) {
        pidResponse = new char[] { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };
        pidIndex = 0;
        pidsGroup0.clear();
        pidsGroup1.clear();
        pidsGroup2.clear();
        pidsGroup3.clear();
        elm.pidAnalyzer.reset();

        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
        if (type == ElmSession.ResponseType.DIGIT) {
            elm.pidAnalyzer.addResponse(msg);
        }
    }

    @Override
    public void onTimeout() {
        if (pidIndex == 0) {
            // Corrupt frames are kept here, unlike with count(), so a partial reply can still be
            // read.
            elm.pidAnalyzer.collectMessages(true);
            FrameBuilder frame = elm.pidAnalyzer.latestMessage();
            if (frame != null && frame.buffer[1] == '9') {
                int pidOffset = 4;
                int p = 0;
                // From index 4 each hex pair becomes one character; pairs beginning with '0' are
                // skipped, and at most 17 are kept.
                while(pidOffset < frame.filled && p < pidResponse.length) {
                    if (frame.buffer[pidOffset]!='0') {
                        pidResponse[p] = FrameCodec.hexPair(frame.buffer[pidOffset], frame.buffer[pidOffset+1]);
                        p++;
                    }
                    pidOffset+=2;
                }
                if (p<17) {
                    AppLog.error("");
                }
            }

            // Always reported as B15 plus 17 characters, even when the reply was missing or short.
            elm.listener.onMessage(("B15"+new String(pidResponse)).toCharArray());
            AppLog.debug(""+new String(pidResponse));
        } else {
            elm.pidAnalyzer.count();
            for (FrameBuilder frame : elm.pidAnalyzer.getMessages()) {
                // Only complete mask replies are used: 41, the range character, 0 and eight hex
                // digits, 12 characters in all. For example, 4100BE3EB813 gives bits 0xBE3EB813.
                if (frame.filled != 12 || frame.buffer[1] != '1' || frame.buffer[3] != '0') {
                    continue;
                }
                char a = FrameCodec.hexPair(frame.buffer[4], frame.buffer[5]);
                char b = FrameCodec.hexPair(frame.buffer[6], frame.buffer[7]);
                char c = FrameCodec.hexPair(frame.buffer[8], frame.buffer[9]);
                char d = FrameCodec.hexPair(frame.buffer[10], frame.buffer[11]);
                int bits = (((int)a)<<24) | ((int)b<<16) | ((int)c<<8) | ((int)d);
                // the third character selects the PID range of the support mask
                switch(frame.buffer[2]) {
                    case '0':
                        pidsGroup0.add(bits);
                        break;
                    case '2':
                        pidsGroup1.add(bits);
                        break;
                    case '4':
                        pidsGroup2.add(bits);
                        break;
                    case '6':
                        pidsGroup3.add(bits);
                        break;
                }

                // Each frame is reported as B700, then its headerHi and headerLo, the PID pair and
                // the four bytes as raw chars.
                elm.commandBuilder.setLength(0);
                elm.commandBuilder.append("B70");
                elm.commandBuilder.append('0');
                elm.commandBuilder.append(frame.headerHi);
                elm.commandBuilder.append(frame.headerLo);
                elm.commandBuilder.append(frame.buffer[2]);
                elm.commandBuilder.append(frame.buffer[3]);
                elm.commandBuilder.append(a);
                elm.commandBuilder.append(b);
                elm.commandBuilder.append(c);
                elm.commandBuilder.append(d);
                elm.listener.onMessage(elm.commandBuilder.toString().toCharArray());
            }
        }
        elm.pidAnalyzer.reset();
        pidIndex++;

        // pidCounts is built once, after the reply to the final query.
        if (pidIndex >= pidCommands.length) {
            elm.buildPidBits(pidsGroup0, pidsGroup1, pidsGroup2, pidsGroup3);
            if (Protocols.isValidProtocol(elm.protocol)) {
                elm.switchState(this, elm.multiTestState);
            } else {
                elm.switchState(this, elm.idleState);
                elm.listener.onMessage("B710".toCharArray());
            }
        } else {
            handler.sendEmptyMessageDelayed(1, 100);
        }
    }
}
