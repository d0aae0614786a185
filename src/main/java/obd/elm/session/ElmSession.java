/*
 * Drives an OBD adapter over a transport as a state machine. Commands go out one at a time through
 * sendCommand, and each line that comes back is echo-checked in onMessage, then classified by the
 * current ProtocolState's dispatchResponse. The adapter's prompt (onStatus) or the response
 * timeout calls sendNext, which resends, drains the queue or calls the state's onTimeout as its
 * next-step hook. States usually run Init, ProtoSwitch, FindProto, PidDiscovery, MultiTest, Idle,
 * then Monitor, all sharing this object's flags, the PidAnalyzer and pidCounts. Decoded values and
 * status strings such as B99 go to the SessionListener, and onData accepts only a few control
 * messages.
 */
package obd.elm.session;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.ui.logging.AppLog;
import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;
import app.bluetooth.obd.LegacyObdConnection;
import app.bluetooth.stream.PlainConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ElmSession implements DeviceListener, SessionListener {
    Context context;
    /**
     * PIDs that MonitorState polls, set from an a17 control message after range checks; each value
     * indexes pidCodec.handlers and pidCounts.
     */
    byte[] currentPids = null;

    /**
     * Link to the adapter: commands are written with its onData, and DisconnectedState and
     * onAddress also call it directly.
     */
    DeviceListener transport;
    SessionListener listener;
    /**
     * Reusable buffer for the B70 support-mask reports that PidDiscoveryState builds.
     */
    StringBuilder commandBuilder = new StringBuilder();
    PidAnalyzer pidAnalyzer = new PidAnalyzer();
    /**
     * True while no command awaits its prompt; sendCommand clears it and sendNext sets it again,
     * so one command is in flight at a time and later ones wait in pendingMessages.
     */
    boolean ready = true;
    // state definitions
    final ProtocolState disconnectedState;
    final ProtocolState initState;
    final ProtocolState protoSwitchState;
    final ProtocolState findProtoState;
    final ProtocolState pidDiscoveryState;
    final ProtocolState multiTestState;
    final ProtocolState idleState;
    final ProtocolState monitorState;
    /**
     * Set by MultiTestState from its combined probe and cleared on every InitState entry;
     * MonitorState builds a combined query only when it is true.
     */
    boolean multiPidSupported = false;
    // commands queued while a command is still in flight
    ArrayList<byte[]> pendingMessages = new ArrayList<>();
    /**
     * Adapter identification line seen during the reset step of InitState; ProtoSwitchState
     * reports it as B14 followed by this text.
     */
    String elmVersion;
    /**
     * Decodes PID values and gives each PID's data length; its handlers array bounds the PIDs
     * accepted from an a17 message.
     */
    FrameCodec pidCodec = new FrameCodec();

    public ElmSession(Context context, SessionListener listener, boolean shortBuf) {
        AppLog.info("ELM Logik erschaffen");

        this.context = context;
        // shortBuf selects the transport implementation; both receive this object as their
        // listener.
        transport = shortBuf? new LegacyObdConnection(context, this) : new PlainConnection(context, this);

        this.listener = listener;

        // setup states
        disconnectedState = new DisconnectedState(this);

        initState = new InitState(this);

        protoSwitchState = new ProtoSwitchState(this);

        findProtoState = new FindProtoState(this);

        pidDiscoveryState = new PidDiscoveryState(this);

        multiTestState = new MultiTestState(this);

        idleState = new IdleState(this);

        monitorState = new MonitorState(this);

        // start disconnected
        currentState = disconnectedState;
    }

    /**
     * The constructor sets this to the disconnected state without calling its enter;
     * switchStateWith assigns it before calling exit and enter.
     */
    ProtocolState currentState;

    /**
     * Re-enters DisconnectedState, which writes ATPC, and cancels both timeout message kinds so no
     * stale timeout triggers a resend afterwards.
     */
    @Override
    public void onConnected2() {
        switchState(currentState, disconnectedState);
        timeoutHandler.removeMessages(0);
        timeoutHandler.removeMessages(1);
    }

    /**
     * Forwards the event, drops commands queued for an earlier link, frees the send slot and
     * starts InitState from the reset command.
     */
    @Override
    public void onReady2() {
        AppLog.info("onConnected ELM");
        listener.onReady2();
        pendingMessages.clear();
        ready = true;
        switchState(currentState, initState);
    }

    @Override
    public void onStatus2(int status) {
    }

    // control messages from the adapter; anything else must not be passed through
    @Override
    public boolean onData(byte[] buffer) {
        // PP messages are consumed without any action.
        if (buffer.length > 2 && buffer[0]=='P' && buffer[1]=='P') {
            return true;
        } else if (buffer.length > 3 && buffer[0]=='a' && buffer[1]=='1' && buffer[2]=='6') {
            // a16 leaves monitoring and returns to idle; in any other state it is consumed without
            // effect.
            if (currentState == monitorState) {
                switchStateWith(currentState, idleState, 0);
            }
            return true;
        } else if(buffer.length > 3 && buffer[0]=='a' && buffer[1]=='1' && buffer[2]=='7') {
            // PID lists are taken only in IdleState; false tells the caller the message was not
            // handled.
            if (currentState != idleState) {
                return false;
            }
            // Four bytes means a17 with no PIDs, and such a list is ignored.
            if (buffer.length<5) {
                return true;
            }
            // adjust the pid array
            byte[] pids = new byte[buffer.length-4];
            for(int i=0;i<buffer.length-4;i++) {
                byte pid = (byte) (buffer[i+3]-13);
                // One out-of-range PID, or pidCounts still null before discovery finished, rejects
                // the whole list and leaves currentPids and the state unchanged.
                if (pid < 0 || pid >= pidCodec.handlers.length || pidCounts == null || pid >= pidCounts.length) {
                    AppLog.warn("PID ausserhalb des Bereichs " + pid);
                    return true;
                }
                pids[i] = pid;
            }
            currentPids = pids;
            // MonitorState.enter builds its queries from currentPids, so it must be assigned
            // first.
            switchStateWith(currentState, monitorState, 0);
            return true;
        } else if (buffer.length > 2 && buffer[0]=='a' && buffer[1]=='9' && buffer[2]=='9') {
            // a99 forces a full reinitialization, announced to the listener as B99 like the other
            // restarts.
            listener.onMessage("B99".toCharArray());
            switchState(currentState, initState);
            return true;
        } else {
            // Unknown messages throw instead of returning false, so the caller sees them as an
            // error rather than as an unhandled message.
            throw new IllegalArgumentException("haette etwas direkt zum Dongle durchgeschickt " + Arrays.toString(buffer));
        }
    }

    /**
     * Response timeout in ms used by writeCommand. switchStateWith replaces it with the new
     * state's responseTimeout only after that state's enter has run, so commands sent from inside
     * enter still use the previous value.
     */
    int timeoutMs=3000;

    /**
     * Fires when no prompt came in time. what 0 is the timeout armed by writeCommand, and what 1
     * differs only in its log line. Both count as an echo error, so sendNext resends lastCommand
     * or, once retryCount exceeds the state's retryLimit, restarts the state.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                AppLog.error("TIMEOUT");
            } else {
                AppLog.warn("fake TIMEOUT");
            }
            echoError = true;
            retryCount ++;
            sendNext(0);
        }
    };

    /**
     * Consecutive failed attempts of the current command; a matching echo resets it to 0.
     */
    int retryCount = 0;
    /**
     * Command whose echo should be the next line; it is cleared after one line has been compared.
     */
    byte[] expectedEcho = null;

    /**
     * When true, sendCommand logs each command it writes; resends from sendNext are not logged.
     */
    boolean logSends = false;

    /**
     * Protocol id chosen by FindProtoState. FrameBuilder uses it to read frame ids, and protocols
     * 1 and 2 get the '8' line filter in PidAnalyzer.
     */
    int protocol = 0;
    boolean echoError = false;
    /**
     * Set by MonitorState.exit so lines still arriving for its last query are dropped; sendNext
     * clears it at the next prompt or timeout.
     */
    boolean sending = false;
    /**
     * Kept so sendNext can resend it after an echo error or timeout.
     */
    byte[] lastCommand = null;

    /**
     * The prompt of the adapter arrived: the next command may go out.
     */
    @Override
    public void onStatus(int msg) {
        sendNext(msg);
    }

    /**
     * Runs for every prompt, every timeout and after the pause that follows an STO line. The
     * pending timeout is cancelled first, so it cannot fire a second time for the same command.
     */
    public void sendNext(int msg) {
        timeoutHandler.removeMessages(0);

        sending = false;

        // echo mismatch or timeout: resend the last command or restart the state
        if (echoError) {
            echoError = false;

            // With the default limit 5, failures one to five resend and the sixth restarts the
            // state; MonitorState's limit 1 restarts on the second failure.
            if (retryCount > currentState.retryLimit()) {
                ready = true;
                retryCount = 0;

                currentState.restart();

                return;
            }

            // ready stays false, so the resend keeps its slot ahead of any queued commands.
            expectedEcho = lastCommand;
            AppLog.warn("echo resend " + new String(lastCommand));
            writeCommand(lastCommand);
            return;
        }

        // After an STO line the adapter gets 100 ms, then resendHandler runs this method again
        // with the flag cleared.
        if (stopReceived) {
            resendHandler.sendEmptyMessageDelayed(0, 100);
            return;
        }

        // next
        ready = true;
        // Queued commands go first. Only with an empty queue does the state's onTimeout decide the
        // next step, so the states use onTimeout as their response-finished hook.
        if (pendingMessages.size() > 0) {
            sendCommand(pendingMessages.remove(0));
        } else {
            currentState.onTimeout();
        }
    }
    
    @Override
    public boolean handleCommand(int cmd) {
        return false;
    }

    @Override
    public void onAck(int cmd) {
    }

    @Override
    public void onAddress(MacAddress addr) {
        // a stop just before (new adapter chosen) must not disconnect the link opened here
        disconnectedState.exit();
        transport.onAddress(addr);
    }

    @Override
    public void onStart() {
        listener.onStart();
    }

    /**
     * Forwards the stop and clears the queue and both timeouts, but leaves currentState as it is;
     * a later onReady2 restarts from InitState.
     */
    @Override
    public void onStop() {
        AppLog.info("onDisconnected ELM");
        listener.onStop();
        pendingMessages.clear();
        ready = true;
        timeoutHandler.removeMessages(0);
        timeoutHandler.removeMessages(1);
    }

    /**
     * Set by an STO line in onMessage and cleared by resendHandler.
     */
    boolean stopReceived;

    @Override
    public void onDisconnected() {
        transport.onDisconnected();
    }

    @Override
    public void onMessage(char[] msg) {
        // After an echo failure the rest of that response is discarded until sendNext resends at
        // the prompt.
        if (echoError || sending) {
            AppLog.warn("drop msg weil echo error: " + new String(msg));
            return;
        }

        // the first line after a command is its echo
        if (!skipEcho && expectedEcho != null) {
            // The echo line itself is consumed whether it matches or not.
            if (!checkEcho(msg)) {
                echoError = true;
                retryCount ++;
            } else {
                echoError = false;
                retryCount = 0;
            }
            expectedEcho = null;
            return;
        }

        // Lines beginning with STO and longer than six characters set stopReceived instead of
        // reaching the state.
        if (msg[0] == 'S' && msg.length > 6 && msg[1] == 'T' && msg[2] == 'O') {
            stopReceived = true;
            return;
        }

        currentState.dispatchResponse(msg);
    }

    // the expected echo ends with the carriage return, the received one does not
    boolean checkEcho(char[] msg) {
        // For example, the expected 0100 plus carriage return has length 5, so a received 0100 of
        // length 4 is compared character by character.
        if (msg.length == expectedEcho.length-1) {
            for (int i = 0; i < msg.length; i++) {
                if (msg[i] != expectedEcho[i]) {
                    AppLog.error("echo match fail : msg " + new String(msg));
                    return false;
                }
            }
            return true;
        } else {
            AppLog.error("echo len fail, soll " + (expectedEcho.length-1) + ""+msg.length+" " + describeMessage(msg));
            return false;
        }
    }

    /**
     * Set by InitState for the reset command, whose echo is not compared.
     */
    boolean skipEcho = false;
    /**
     * Upper-case hex digits used to write PID bytes into query commands; hexHigh(0x0C) gives '0'
     * and hexLow(0x0C) gives 'C'.
     */
    final byte[] hexChars = "0123456789ABCDEF".getBytes(StandardCharsets.UTF_8);

    StringBuilder formatBuilder = new StringBuilder();
    byte hexHigh(byte b) {
        return hexChars[b >>> 4];
    }
    byte hexLow(byte b) {
        return hexChars[b & 0xf];
    }

    /**
     * Logs a line as numeric char codes and appends 13 for the carriage return that received lines
     * lack.
     */
    String describeMessage(char[] msg) {
        formatBuilder.setLength(0);
        formatBuilder.append("[");
        for(char p : msg) {
            formatBuilder.append((short) p);
            formatBuilder.append(", ");
        }
        formatBuilder.append("13]");
        return formatBuilder.toString();
    }

    /**
     * Mode 01 PID 00 query that FindProtoState sends to test whether a protocol answers.
     */
    final byte[] noopCommand = "0100\r".getBytes();
    /**
     * Without a free slot the command is queued, and sendNext sends queued commands in arrival
     * order. Otherwise it becomes both the echo to expect and the command to resend.
     */
    void sendCommand(byte[] command) {
        if (!ready) {
            AppLog.warn("Buffering message to ELM " + Arrays.toString(command));
            pendingMessages.add(command);
        } else {
            ready = false;
            expectedEcho = command;
            lastCommand = command;
            writeCommand(command);
            if (logSends) {
                AppLog.debug("SEND      " + Arrays.toString(command));
            }
        }
    }

    /**
     * Every write restarts the response timeout, so each resend also gets the full timeoutMs.
     */
    void writeCommand(byte[] command) {
        transport.onData(command);

        timeoutHandler.removeMessages(0);
        timeoutHandler.sendEmptyMessageDelayed(0, timeoutMs);
    }

    /**
     * Steps of FindProtoState: handleResponse sets them and onTimeout acts on them at the next
     * prompt.
     */
    enum FindStep {
        OKGO,
        TRYPIDS,
        TRYPIDS2,
        DELAY,
        MOVEON,
        ABORT,
        FOUND,
    }

    /**
     * Classes that dispatchResponse assigns; DIGIT marks data lines that begin with a hex digit.
     */
    public enum ResponseType {
        DIGIT,
        OK,
        NODATA,
        CANERROR,
        UNDEFINED,
        FRAGEZEICHEN,
    }

    final int[] unusedPids = new int[]{};
    /**
     * Index n counts how many support-mask frames listed PID n, for n from 1 to 128. It stays null
     * until PID discovery has finished.
     */
    int[] pidCounts;

    // counts the set bits of a 32 bit support mask into pidCounts
    void countBits(int baseIndex, int value) {
        // Bit i from the low end stands for PID baseIndex + 32 - i, so with base 0 the top bit
        // counts PID 1 and the lowest bit counts PID 32. The loop ends after the highest set bit,
        // and a value of 0 counts nothing.
        int i=0;
        while(true) {
            if ((value&1)!=0) {
                pidCounts[32-i+baseIndex]++;
            }
            i++;
            value=value>>>1;
            if (value == 0) {
                break;
            }
        }
    }

    /**
     * Allocates a fresh array of 129 so that index 128, the last PID of the 0x60 range, exists.
     * Each group is counted at its own base: group 1 at 32, group 2 at 64 and group 3 at 96.
     */
    void buildPidBits(ArrayList<Integer> pidsGroup0, ArrayList<Integer> pidsGroup1, ArrayList<Integer> pidsGroup2, ArrayList<Integer> pidsGroup3) {
        pidCounts = new int[129];
        for (Integer i : pidsGroup0) {
            countBits(0, i);
        }
        for (Integer i : pidsGroup1) {
            countBits(32, i);
        }
        for (Integer i : pidsGroup2) {
            countBits(64, i);
        }
        for (Integer i : pidsGroup3) {
            countBits(96, i);
        }
        AppLog.info("pids count " + Arrays.toString(pidCounts));
    }

    /**
     * Inner base class of every state, so each subclass constructor calls elm.super(). The
     * defaults give a restart into InitState, a retry limit of 5 and a 3500 ms timeout.
     */
    abstract class ProtocolState {
        public abstract void exit();

        void restart() {
            switchState(this, initState);
        }

        public int retryLimit() {
            return 5;
        }

        public abstract void enter(int lastProto);

        public int responseTimeout() {
            return 3500;
        }

        public abstract void handleResponse(char[] msg, ResponseType type);

        // classifies a response line by its first character
        public final void dispatchResponse(char[] msg) {
            switch (msg[0]) {
                case '?':
                    AppLog.warn("?");
                    this.handleResponse(msg, ResponseType.FRAGEZEICHEN);
                    return;
                case 'S':
                    // S lines with O second and at least 7 characters are dropped without reaching
                    // handleResponse.
                    if (msg.length >= 7 && msg[1] == 'O') {
                        return;
                    }
                    break;
                case 'N':
                    // N with O second and at least 6 characters counts as a no-data answer.
                    if (msg.length>= 6 && msg[1] == 'O') {
                        this.handleResponse(msg, ResponseType.NODATA);
                        return;
                    }
                    break;
                case 'O':
                    if (msg.length>=2 && msg[1] == 'K') {
                        this.handleResponse(msg, ResponseType.OK);
                        return;
                    }
                    break;
                case 'B':
                    // B can begin a hex byte, so only lines ending in R or K are treated as
                    // adapter text: R gives CANERROR and K is dropped.
                    if (msg[msg.length - 1] == 'R') {
                        this.handleResponse(msg, ResponseType.CANERROR);
                        return;
                    }
                    if (msg[msg.length - 1] == 'K') {
                        return;
                    }
                    this.handleResponse(msg, ResponseType.DIGIT);
                    return;
                case 'C':
                    // Matches the N and E of CAN ERROR; any other C line is hex data.
                    if (msg.length > 4 && msg[2] == 'N' && msg[4] == 'E') {
                        this.handleResponse(msg, ResponseType.CANERROR);
                        return;
                    }
                    this.handleResponse(msg, ResponseType.DIGIT);
                    return;
                case 'A':
                case 'D':
                case 'E':
                case 'F':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    handleResponse(msg, ResponseType.DIGIT);
                    return;
            }
            AppLog.warn("undefined: " + Arrays.toString(msg));
            this.handleResponse(msg, ResponseType.UNDEFINED);
        }

        public abstract void onTimeout();
    }

    void switchState(ProtocolState fromState, ProtocolState toState) {
        switchStateWith(fromState, toState, 0);
    }
    /**
     * currentState changes before exit and enter run, so any command or onTimeout call made inside
     * enter already belongs to the new state. proto is passed to enter, for example the single
     * protocol FindProtoState should try.
     */
    void switchStateWith(ProtocolState fromState, ProtocolState toState, int proto) {
        AppLog.verbose("switchSteps " + fromState + ""+ toState + " with " + proto);
        currentState = toState;
        fromState.exit();
        toState.enter(proto);
        this.timeoutMs = currentState.responseTimeout();
    }

    // resends the last command after a STOPPED response
    final Handler resendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the flag first lets sendNext continue with the queue or the state's
            // onTimeout instead of pausing again.
            stopReceived = false;
            sendNext(0);
        }
    };

    /**
     * Gathers response lines into one FrameBuilder per frame id, which collectMessages turns into
     * finished messages. Mode 01 values are decoded from those messages. States call reset between
     * queries so frames from different queries never mix.
     */
    class PidAnalyzer {
        HashMap<Character, FrameBuilder> pidResponses = new HashMap<>();
        ArrayList<FrameBuilder> messages = new ArrayList<>();

        // decodes every not yet handled PID of a mode 01 response
        private void analyseMessage(HashMap<Character, Boolean> map, FrameBuilder msg, long n) {
            // Only frames beginning with 4 are decoded; other frames add nothing to the done map.
            if (msg.buffer[0] != '4') {
                return;
            }

            char pid = 0;
            // Each step skips the two PID characters plus two per data byte; if frameLength gives
            // 2 for the PID, i moves from 2 to 8.
            for(char i=2;i<msg.filled;i+=2*(1+pidCodec.frameLength(pid))) {
                pid = FrameCodec.hexPair(msg.buffer[i], msg.buffer[i+1]);
                Boolean found = map.get(pid);
                // A PID that was not requested means the frame cannot be split further, so the
                // rest of it is skipped.
                if (found == null) {
                    AppLog.error("Message korrupt PID " + (int) (byte) pid + "" + msg.buffer[i] + msg.buffer[i+1] + " " + new String(msg.buffer));
                    return;
                }
                // PIDs already decoded from another frame are skipped, so each PID is reported at
                // most once per analyse call.
                if (!found) {
                    char[] out = pidCodec.decode(pid, msg.buffer, i, n);

                    if (out == null) {
                        AppLog.error("Wir unterstützen diesen PID nicht");
                    } else {
                        listener.onMessage(out);
                    }
                    map.put(pid, Boolean.TRUE);
                }
            }
        }

        // true when all requested PIDs were answered
        boolean analyse(HashMap<Character, Boolean> pid2done, long n) {
            FrameBuilder msg = null;
            boolean goodData = false;
            // Starts with the frame of lowest kind, then continues with the remaining frames in
            // list order, stopping as soon as every PID is marked done.
            for(FrameBuilder msg2 : messages) {
                if (msg == null || msg2.kind < msg.kind) {
                    msg = msg2;
                }
            }
            if (msg == null) {
                AppLog.error("analyse keine non corrupt message");
                return false;
            }
            while (messages.size()>0) {
                analyseMessage(pid2done, msg, n);
                messages.remove(msg);
                boolean allDone = true;
                for(Boolean v : pid2done.values()) {
                    if (!v) {
                        allDone = false;
                    }
                }
                if (allDone) {
                    goodData = true;
                    break;
                }
                if (messages.size() > 0) {
                    msg = messages.get(0);
                }
            }
            // Flags go back to false so the same map serves the next round of the same command.
            for(Character c : pid2done.keySet()) {
                pid2done.put(c, false);
            }
            return goodData;
        }

        int count() {
            return collectMessages(false);
        }

        /**
         * Finishes every open frame and moves it to messages, dropping corrupt ones unless
         * fixLength is true. messages keeps growing until reset, so the returned count includes
         * frames collected earlier.
         */
        int collectMessages(boolean fixLength) {
            for(FrameBuilder frameBuilder : pidResponses.values()) {
                frameBuilder.finish();

                if (!fixLength && frameBuilder.isCorrupt()) {
                    continue;
                }

                messages.add(frameBuilder);
            }
            pidResponses.clear();
            return messages.size();
        }

        ArrayList<FrameBuilder> getMessages() {
            return messages;
        }

        /**
         * Returns the frame with the lowest kind value, the first one on ties, or null when
         * nothing has been collected.
         */
        FrameBuilder latestMessage() {
            FrameBuilder msg = null;
            for(FrameBuilder msg2 : messages) {
                if (msg == null || msg2.kind < msg.kind) {
                    msg = msg2;
                }
            }
            return msg;
        }

        void addResponse(char[] msg) {
            // Id 0 means the line could not be attributed, and it is dropped. A new id opens a
            // frame, and later lines with that id go to checkHeader.
            char id = FrameBuilder.readId(protocol, msg);
            if (id == 0) {
                AppLog.warn("nicht saubere Message erhalten " + Arrays.toString(msg));
                return;
            }
            FrameBuilder frameBuilder = pidResponses.get(id);
            if (frameBuilder == null) {
                pidResponses.put(id, FrameBuilder.create(protocol, msg));
            } else {
                frameBuilder.checkHeader(msg);
            }
        }

        // for protocols 1 and 2 only lines with '8' at index 2 are taken
        void addResponseFiltered(char[] msg) {
            if (protocol == 1 || protocol == 2) {
                if (msg.length > 3 && msg[2] == '8') {
                    addResponse(msg);
                }
                return;
            }

            addResponse(msg);
        }

        // true when a mode 01 response carried both PID 0C and 0D
        boolean hasMultiPidSupport() {
            boolean c1 = false, c2=false;
            for(FrameBuilder payload : messages) {
                if (payload.buffer[0] != '4') {
                    continue;
                }
                // Walks 0C with two data bytes and 0D with one, as in 410C1AF80D32, where i moves
                // 2, 3, 8, 9, 12. Parsing stops at the first character that should begin a pair
                // and is not 0. The two PIDs may come from different frames.
                for(int i=2;i<payload.filled;) {
                    if (payload.buffer[i++] != '0') {
                        break;
                    }
                    if (payload.buffer[i] == 'C') {
                        c1 = true;
                        i += 5;
                        continue;
                    }
                    if (payload.buffer[i] == 'D') {
                        c2 = true;
                        i += 3;
                        continue;
                    }
                }
            }

            return c1&&c2;
        }

        void reset() {
            pidResponses.clear();
            messages.clear();
        }
    }
}
