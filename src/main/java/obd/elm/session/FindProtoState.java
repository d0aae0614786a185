/*
 * Searches for a working vehicle protocol. Each strategy writes its character into ATTP, and after
 * an OK answer 0100 is probed until a data line is accepted. handleResponse only records the
 * outcome in step; onTimeout, called at the next prompt or by the delay handler, then sends,
 * waits, moves to another strategy or finishes. On success the protocol goes to
 * ElmSession.protocol and PID discovery starts, and when every strategy fails ProtoSwitchState is
 * entered with 1 to search again.
 */
package obd.elm.session;

import android.os.Handler;

import app.command.CarLinkController;
import obd.elm.session.Strings;
import app.ui.logging.AppLog;
import app.car.model.Protocols;

class FindProtoState extends ElmSession.ProtocolState {
    @Override
    public String toString() {
        return "FIND PROTO";
    }

    /**
     * Full search order, with resumeStrategy tried before the first entry and between each pair of
     * other entries.
     */
    final ProtoStrategy[] strategies;
    /**
     * Either strategies, or a one-element array holding the strategy for a single requested
     * protocol.
     */
    ProtoStrategy[] activeStrategies;
    /**
     * Position in activeStrategies; jumps through nextOnResponse leave it unchanged, so the list
     * resumes where it was.
     */
    int strategyIndex;

    /**
     * commandByte goes into ATTP and protocolId is stored on success. retries counts the extra
     * 0100 probes after the first, and delayMs is the pause before each of them.
     */
    class ProtoStrategy {
        final byte commandByte;
        final int protocolId;
        final int retries;
        final int delayMs;

        public ProtoStrategy(char command, int protocolId, int retries, int delayMs) {
            this.commandByte = (byte) command;
            this.protocolId = protocolId;
            this.retries = retries;
            this.delayMs = delayMs;
        }

        public ProtoStrategy(char command, int protocolId) {
            this.commandByte = (byte) command;
            this.protocolId = protocolId;
            this.retries = 0;
            this.delayMs = 0;
        }

        /**
         * Null keeps to the list order; a non-null result is tried next.
         */
        ProtoStrategy nextOnResponse(ElmSession.ResponseType type) {
            return null;
        }

        /**
         * Decides whether a data line proves the protocol; the base class accepts any line.
         */
        boolean accepts(char[] msg) {
            return true;
        }
    }

    ProtoStrategy strategy5 = new ProtoStrategy('5', 6);
    ProtoStrategy strategy4 = new ProtoStrategy('4', 5);
    ProtoStrategy strategy3 = new ProtoStrategy('3', 7);

    /**
     * Not in the list, so it is reached only from fallbackStrategy. Each NO DATA answer sends the
     * search back to fallbackStrategy until retriesLeft, which fallbackStrategy decrements,
     * reaches 0. When every answer is NO DATA, that makes ten visits to each before the list moves
     * on.
     */
    class RetryStrategy extends ProtoStrategy {
        int retriesLeft = 10;

        public RetryStrategy() {
            super('6', 1);
        }

        @Override
        ProtoStrategy nextOnResponse(ElmSession.ResponseType type) {
            if (type == ElmSession.ResponseType.NODATA && retriesLeft > 0) {
                return fallbackStrategy;
            }
            return null;
        }

        @Override
        boolean accepts(char[] msg) {
            // Needs '8' at index 2 of the line, the same test the analyzer applies to protocols 1
            // and 2.
            return msg.length > 3 && msg[2] == '8';
        }
    }

    /**
     * Also reached only by jumps. Each NO DATA answer uses up one of retryStrategy's rounds, and
     * its data lines are accepted as they are.
     */
    class FallbackStrategy extends ProtoStrategy {
        public FallbackStrategy() {
            super('7', 3);
        }

        @Override
        ProtoStrategy nextOnResponse(ElmSession.ResponseType type) {
            if (type == ElmSession.ResponseType.NODATA) {
                retryStrategy.retriesLeft--;
                return retryStrategy;
            }
            return null;
        }
    }

    /**
     * Same command and protocol as retryStrategy, but with 9 probes 5 ms apart. NO DATA refills
     * retryStrategy's rounds to 10 and jumps to fallbackStrategy at once. The probes and delay
     * therefore apply only to data lines without '8' at index 2 and to other answers.
     */
    class ResumeStrategy extends ProtoStrategy {
        public ResumeStrategy() {
            super('6', 1, 9, 5);
        }

        @Override
        ProtoStrategy nextOnResponse(ElmSession.ResponseType type) {
            if (type == ElmSession.ResponseType.NODATA) {
                retryStrategy.retriesLeft = 10;
                return fallbackStrategy;
            }
            return null;
        }

        @Override
        boolean accepts(char[] msg) {
            return msg.length > 3 && msg[2] == '8';
        }
    }

    ResumeStrategy resumeStrategy = new ResumeStrategy();

    RetryStrategy retryStrategy = new RetryStrategy();

    FallbackStrategy fallbackStrategy = new FallbackStrategy();

    /**
     * Two extra probes 200 ms apart; the list tries it twice, as it does strategy1.
     */
    final ProtoStrategy strategy2 = new ProtoStrategy('2', 10, 2, 200);

    ProtoStrategy strategy1 = new ProtoStrategy('1', 9, 2, 200);

    /**
     * Strategy whose character is in commandBuffer; FOUND reads its protocolId.
     */
    ProtoStrategy currentStrategy;

    FindProtoState(ElmSession elm) {
        elm.super();
        this.elm = elm;
        strategyIndex = 0;
        strategies = new ProtoStrategy[] { resumeStrategy,
                strategy2, resumeStrategy,
                strategy1, resumeStrategy,
                strategy2, resumeStrategy,
                strategy1, resumeStrategy,
                strategy3, resumeStrategy,
                strategy5, resumeStrategy,
                strategy4};
        activeStrategies = strategies;
    }

    /**
     * Posts the delayed probe for the DELAY and TRYPIDS2 steps; exit removes it.
     */
    final Handler handler = new FindProtoHandler(this);

    // the protocol character is written at index 4
    byte[] commandBuffer = "ATTP0\r".getBytes();
    /**
     * Shared countdown: first the non-OK answers to ATTP that are allowed, then the probes left
     * for the current strategy.
     */
    int retriesLeft = 0;

    @Override
    public void exit() {
        handler.removeMessages(0);
    }

    // 0 tries all strategies, any other value only the one for that protocol
    @Override
    public void enter(int param) {
        CarLinkController.statusText = elm.context.getString(Strings.searchingProtocol);

        if (param == 0) {
            strategyIndex = 0;

            activeStrategies = strategies;
            AppLog.info("strategie_all");
            currentStrategy = activeStrategies[strategyIndex];
        } else {
            activeStrategies = new ProtoStrategy[] {null};
            // Protocol ids 1 and 3 both map to resumeStrategy. A single-protocol search has one
            // list entry, so its failure goes straight to ProtoSwitchState.
            switch (param) {
                case 1:
                case 3:
                    currentStrategy = resumeStrategy;
                    break;
                case 10:
                    currentStrategy = strategy2;
                    break;
                case 9:
                    currentStrategy = strategy1;
                    break;
                case 5:
                    currentStrategy = strategy4;
                    break;
                case 6:
                    currentStrategy = strategy5;
                    break;
                case 7:
                    currentStrategy = strategy3;
                    break;
            }
            AppLog.info("strategie solo");
            activeStrategies[0] = currentStrategy;
        }
        AppLog.info("enable " + Protocols.getProtocolName(currentStrategy.protocolId) + "" + param);
        trySend();
    }

    /**
     * trySend puts this back to OKGO for each strategy.
     */
    ElmSession.FindStep step = ElmSession.FindStep.OKGO;
    /**
     * Jump target from nextOnResponse. MOVEON takes it instead of the next list entry, and trySend
     * clears it.
     */
    ProtoStrategy nextStrategy = null;

    @Override
    public int responseTimeout() {
        return 4000;
    }

    @Override
    public void handleResponse(char[] msg, ElmSession.ResponseType type) {
        switch (step) {
            case OKGO:
                // An OK answer to ATTP loads the strategy's probe count. Other answers count down
                // from 2: the first two resend ATTP at the next prompt, and the third non-OK in a
                // row aborts.
                if (type == ElmSession.ResponseType.OK) {
                    step = ElmSession.FindStep.TRYPIDS;

                    retriesLeft = currentStrategy.retries;
                    return;
                }

                if (retriesLeft-- == 0) {
                    step = ElmSession.FindStep.ABORT;
                }
                AppLog.warn("" + type);
                break;
            case TRYPIDS2:
            case TRYPIDS:
                AppLog.info("" + type);
                // A data line either proves the protocol or costs one probe; with no probes left
                // the search moves on.
                if (type == ElmSession.ResponseType.DIGIT) {
                    step = currentStrategy.accepts(msg) ?ElmSession.FindStep.FOUND
                            : retriesLeft-- > 0 ? ElmSession.FindStep.TRYPIDS2 : ElmSession.FindStep.MOVEON;
                } else {
                    // A jump takes precedence over remaining probes. Otherwise a remaining probe
                    // means waiting delayMs and probing again.
                    nextStrategy = currentStrategy.nextOnResponse(type);
                    if (nextStrategy != null) {
                        step = ElmSession.FindStep.MOVEON;
                    } else if (retriesLeft >0){
                        retriesLeft--;
                        step = ElmSession.FindStep.DELAY;
                    } else {
                        step = ElmSession.FindStep.MOVEON;
                    }
                }
                break;
        }
    }

    @Override
    public void onTimeout() {
        switch (step) {
            case OKGO:
                AppLog.debug("ATTP " + (char)this.currentStrategy.commandByte);
                elm.sendCommand(commandBuffer);
                return;
            // Waits delayMs through the handler before TRYPIDS sends 0100; the prompt that led
            // here sends nothing itself.
            case TRYPIDS2:
            case DELAY:
                step = ElmSession.FindStep.TRYPIDS;
                this.handler.sendEmptyMessageDelayed(0, currentStrategy.delayMs);
                return;
            case TRYPIDS:
                AppLog.verbose("");
                elm.sendCommand(elm.noopCommand);
                return;
            case FOUND:
                // Reported as C plus the protocol digit, with A for 10; protocol 6 gives C6.
                elm.protocol = currentStrategy.protocolId;
                elm.listener.onMessage(new char[]{'C', elm.protocol==10?'A':(char)('0'+elm.protocol)});

                elm.switchState(this, elm.pidDiscoveryState);
                return;
            case MOVEON:
                // Without a jump the next list entry is used; past the end of the list the switch
                // breaks out to the failure path below.
                if (nextStrategy == null) {
                    // all strategies tried
                    if (++strategyIndex >= activeStrategies.length) {
                        break;
                    }
                    nextStrategy = activeStrategies[strategyIndex];
                }
                currentStrategy = nextStrategy;
                trySend();
                return;
        }

        if (step== ElmSession.FindStep.ABORT) {
            AppLog.error("ABORT con versuch");
        }

        // Both ABORT and an exhausted list end here, and param 1 makes ProtoSwitchState wait 500
        // ms before searching again.
        elm.switchStateWith(this, elm.protoSwitchState, 1);
    }

    final ElmSession elm;

    /**
     * Prepares a strategy: two ATTP retries, step OKGO, its character at index 4 of ATTP0 and no
     * jump pending. It then sends at once by calling onTimeout.
     */
    void trySend() {
        this.retriesLeft = 2;
        this.step = ElmSession.FindStep.OKGO;
        commandBuffer[4] = currentStrategy.commandByte;
        nextStrategy = null;
        onTimeout();
    }
}
