/*
 * Runs ElmSession against a fake ELM327 adapter that lives on the main looper and replies to each
 * written command. start installs the fake as the session's transport and kicks off the session;
 * run then advances the looper clock, which drives both the adapter's delayed replies and the
 * session's own timing. Each test supplies an answers function for the commands it cares about and
 * returns null for the rest, so answer falls back to a working init and CAN 11 bit discovery.
 * Assertions read the commands written to the adapter and the frames the session hands to its
 * SessionListener.
 */
package obd.elm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;

/** The ELM327 session's steps and how it takes the adapter's answers (NO DATA, ?, STOPPED). */
@RunWith(RobolectricTestRunner.class)
public class ElmSessionTest {

    /**
     * Every command the session writes, with the carriage return removed, in the order it was
     * sent.
     */
    final List<String> written = new ArrayList<>();
    final List<String> frames = new ArrayList<>();
    ElmSession session;
    /** The adapter's answer lines to a command (without echo and prompt). */
    Function<String, String[]> answers;
    /** The adapter takes commands but no longer answers at all. */
    boolean silent;

    /**
     * Shared answer for AT commands, which a real adapter also acknowledges with OK.
     */
    static final String[] OK = {"OK"};

    /** Answers as the protocol tests want them; init and CAN 11 bit discovery otherwise. */
    String[] answer(String cmd) {
        // The test's own answer wins; only a null return falls through to the defaults below.
        String[] a = answers.apply(cmd);
        if (a != null) return a;
        if (cmd.equals("ATZ")) return new String[]{"ELM327 v1.5"};
        if (cmd.startsWith("AT")) return OK;
        if (cmd.equals("0100")) return new String[]{"7E8064100BE3FA813"};
        if (cmd.equals("010C0D")) return new String[]{"7E806410C1AF80D32"};
        return new String[]{"NO DATA"};
    }

    void start(Function<String, String[]> answers) {
        this.answers = answers;
        session = new ElmSession(RuntimeEnvironment.getApplication(), new SessionListener() {
            public void onStart() { }
            public void onReady2() { }
            public void onStop() { }
            public void onStatus(int status) { }
            public void onMessage(char[] msg) { frames.add(new String(msg)); }
        }, false);
        // The fake adapter posts on the main looper, so its replies only arrive while run advances
        // the clock.
        final Handler adapter = new Handler(Looper.getMainLooper());
        session.transport = new DeviceListener() {
            public boolean onData(byte[] data) {
                final String cmd = new String(data).replace("\r", "");
                written.add(cmd);
                if (silent) return true;
                // Each reply comes 20 ms later as echo, answer lines, then the '>' prompt,
                // matching the echo the session turns on with ATE1.
                adapter.postDelayed(() -> {
                    session.onMessage(cmd.toCharArray());
                    for (String line : answer(cmd)) session.onMessage(line.toCharArray());
                    session.onStatus('>');
                }, 20);
                return true;
            }
            public void onStatus2(int rssi) { }
            public boolean handleCommand(int data) { return true; }
            public void onConnected2() { }
            public void onDisconnected() { }
            public void onAck(int i) { }
            public void onAddress(MacAddress address) { }
        };
        // Starting the session here makes its first write, ATZ, go to the fake transport set just
        // above.
        session.onReady2();
    }

    void run(long ms) {
        // Stepping in 10 ms slices lets replies and session timers interleave in time order
        // instead of firing all at once.
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void protocolsAreTriedUntilTheCarAnswersThenVinAndMasksGoOut() {
        // a car on CAN 29 bit: on 11 bit nothing answers
        final String[] protocol = {""};
        // Records the protocol number from the last ATTP command, so 0100 only gets an answer once
        // protocol 7 has been chosen.
        start(cmd -> {
            if (cmd.startsWith("ATTP")) protocol[0] = cmd.substring(4);
            if (cmd.equals("0100"))
                return protocol[0].equals("7") ? new String[]{"18DAF110064100BE3FA813"} : new String[]{"NO DATA"};
            if (cmd.equals("0902"))
                return new String[]{"18DAF110101449020157445A", "18DAF110215A5A314B5A4157", "18DAF1102230303031323334"};
            if (cmd.equals("0120")) return new String[]{"NO DATA"};
            return null;
        });
        run(3000);
        // Five init commands, then ATTP6 and 0100 with NO DATA, then ATTP7 where 0100 answers,
        // after which the VIN request 0902 goes out.
        assertEquals(Arrays.asList("ATZ", "ATE1", "ATL0", "ATS0", "ATH1", "ATTP6", "0100", "ATTP7", "0100", "0902"),
                written.subList(0, 10));
        assertEquals("B14ELM327 v1.5", frames.get(0));
        assertEquals("C3", frames.get(1));
        assertEquals("B15WDZZZ1KZAW0001234", frames.get(2));
        // The four bytes after 4100 in the 0100 answer, BE 3F A8 13, come back as raw chars at the
        // end of this frame.
        assertEquals("B70010" + "00" + (char) 0xBE + (char) 0x3F + (char) 0xA8 + (char) 0x13, frames.get(3));
        assertEquals("B710", frames.get(4));
    }

    @Test
    public void commandTheAdapterDoesNotKnowIsTriedThreeTimesThenTheAdapterIsReset() {
        // Only ATL0 gets the '?' answer; every other command uses the defaults.
        start(cmd -> cmd.equals("ATL0") ? new String[]{"?"} : null);
        run(2000);
        assertEquals(Arrays.asList("ATZ", "ATE1", "ATL0", "ATL0", "ATL0", "ATZ"), written.subList(0, 6));
    }

    @Test
    public void idlePollsReportTheEngineAndFourEmptyPollsLoseTheCar() {
        final String[] rpm = {"7E804410C1AF8"};
        // empty[0] counts 010C polls answered with NO DATA; empty[1] keeps that count as it was
        // when ATZ went out, and stays -1 until then.
        final int[] empty = {0, -1};
        start(cmd -> {
            // ATZ during init comes before any empty poll, so only a reset after empty polls is
            // captured.
            if (cmd.equals("ATZ") && empty[0] > 0) empty[1] = empty[0];
            if (!cmd.equals("010C")) return null;
            if (rpm[0] == null) empty[0]++;
            return rpm[0] == null ? new String[]{"NO DATA"} : new String[]{rpm[0]};
        });
        run(3000);
        assertEquals("B31", frames.get(frames.size() - 1));
        rpm[0] = "7E804410C0100";
        run(600);
        assertEquals("B32", frames.get(frames.size() - 1));
        rpm[0] = null;
        run(3000);
        // Once rpm answers stop, a B99 frame follows the last engine frame.
        assertTrue(frames.lastIndexOf("B99") > frames.lastIndexOf("B32"));
        // the adapter is reset after the fourth empty poll
        assertEquals(4, empty[1]);
    }

    @Test
    public void stoppedRequestIsSentAgainOnlyAfterAPause() {
        final long[] stoppedAt = {-1};
        final List<Long> sentAt = new ArrayList<>();
        start(cmd -> {
            if (!cmd.equals("010C2")) return null;
            // Robolectric's looper clock drives uptimeMillis, so these times follow the simulated
            // milliseconds that run advances.
            sentAt.add(android.os.SystemClock.uptimeMillis());
            if (sentAt.size() == 3) {
                stoppedAt[0] = android.os.SystemClock.uptimeMillis();
                return new String[]{"STOPPED"};
            }
            return new String[]{"7E804410C1AF8"};
        });
        run(3000);
        // a screen orders rpm (PID 0x0C, sent as 0x0C + 13)
        session.onData(new byte[]{'a', '1', '7', 0x0C + 13, '\r'});
        run(1000);
        assertTrue(frames.contains("B17"));
        assertTrue(sentAt.size() > 5);
        // The first two requests follow each other quickly, with no pause.
        assertTrue(sentAt.get(1) - sentAt.get(0) < 100);
        // After the STOPPED answer to the third request, the fourth waits at least 100 ms.
        assertTrue(sentAt.get(3) - stoppedAt[0] >= 100);
    }

    @Test
    public void combinedAnswerIsSplitByTheLengthsTheCarAnswersWith() {
        // one query for manifold pressure (1 byte) and rpm (2 bytes) on a CAN car
        start(cmd -> cmd.equals("010B0C") ? new String[]{"7E806410B210C1AF8"} : null);
        run(3000);
        session.onData(new byte[]{'a', '1', '7', 0x0B + 13, 0x0C + 13, '\r'});
        run(500);
        // From the combined answer 410B210C1AF8, the one byte 21 belongs to 0B and the two bytes
        // 1AF8 to 0C.
        assertTrue(frames.stream().anyMatch(f -> f.startsWith("B52\u0021")));
        assertTrue(frames.stream().anyMatch(f -> f.startsWith("B40\u001A\u00F8")));
    }

    @Test
    public void answersTheProtocolDoesNotAcceptAreTriedTenTimesThenTheNextProtocol() {
        // on CAN 11 bit only a second control unit (7E9) answers, not the engine
        start(cmd -> cmd.equals("0100") ? new String[]{"7E9064100BE3FA813"} : null);
        run(3000);
        // written indices 0 to 4 are the init commands, so the protocol attempts start at index 5.
        assertEquals(Arrays.asList("ATTP6", "0100"), written.subList(5, 7));
        // ATTP6 at index 5 plus ten 0100 tries at indices 6 to 15 put the switch to ATTP2 at index
        // 16.
        assertEquals(16, written.indexOf("ATTP2"));
        assertEquals("CA", frames.get(1));
    }

    @Test
    public void adapterThatNoLongerAnswersGetsTheCommandSixTimesThenIsReset() {
        start(cmd -> null);
        run(3000);
        silent = true;
        int n = written.size();
        // In silent mode commands are still recorded but never answered, so 30 s leaves room for
        // every retry and the reset.
        run(30000);
        List<String> expected = new ArrayList<>(Collections.nCopies(6, "010C"));
        expected.add("ATZ");
        // The idle poll 010C is written six times before the session resets with ATZ.
        assertEquals(expected, written.subList(n, n + 7));
    }

    @Test
    public void commandsBufferedWhileOneIsInFlightGoOutInTheirOrder() {
        start(cmd -> null);
        run(3000);
        List<String> buffered = Arrays.asList("ATRV", "ATDP", "ATI");
        for (String cmd : buffered) session.sendCommand((cmd + "\r").getBytes());
        run(500);
        List<String> sent = new ArrayList<>(written);
        // retainAll keeps the written order, so equality with the buffered list shows the commands
        // went out in the order they were queued.
        sent.retainAll(buffered);
        assertEquals(buffered, sent);
    }
}
