/*
 * Static entry points forward spoken text to the TtSService singleton; only the constructor needs
 * a Context, to start that service. Each static method asks getInstance and does nothing if it
 * returns null. Calls made before the service is up are therefore dropped, not queued.
 */
package app.car.logging;

import android.content.Context;
import android.content.Intent;

import com.valdatia.commons.tts.TtSService;

/**
 * Spoken output of the measuring screens. Texts go to TtSService, which speaks them only while
 * the speech pref (pref_global_sprache_checkbox) is on. Without a running service nothing is said.
 */
public class Logger {

    /**
     * Starts the speech service once for the whole app.
     */
    public Logger(Context context) {
        context.startService(new Intent(context, TtSService.class));
    }

    /** Queues the text for speaking. */
    public static void log(String text) {
        TtSService tts = TtSService.getInstance();
        // A null text is dropped here and never reaches the service.
        if (tts != null && text != null)
            tts.speak(text);
    }

    /** Same as log. */
    public static void write(String text) {
        log(text);
    }

    /** Drops the current and all queued texts, so the next text is spoken at once. */
    public static void reset() {
        TtSService tts = TtSService.getInstance();
        if (tts != null)
            tts.stopNow();
    }

    /** Lets the current text finish and drops the queued ones. */
    public static void flush() {
        TtSService tts = TtSService.getInstance();
        if (tts != null)
            tts.requestStop();
    }

    /** Lets the current text finish and drops the queued ones. */
    public static void stop() {
        flush();
    }

    /** Ends all output at once. */
    public static void close() {
        reset();
    }
}
