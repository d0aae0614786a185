/*
 * Static logger that writes to logcat under the tag "test" and, while a buffer list is attached,
 * also appends one formatted line per message. Nothing is logged while enabled is false; attaching
 * a buffer forces it on, and detaching restores the earlier setting. The public entry points are
 * synchronized, which serializes use of the shared line builder.
 */
package app.ui.logging;

import android.util.Log;

import java.util.ArrayList;

public class AppLog {
    public static volatile boolean enabled;
    private static StringBuilder lineBuilder = new StringBuilder(10000);
    private static ArrayList<String> buffer;
    private static volatile boolean wasEnabled;

    public static synchronized void debug(String message) {
        log('d', message);
    }

    public static synchronized void error(String message) {
        log('e', message);
    }

    public static synchronized void info(String message) {
        log('i', message);
    }

    private static void log(char level, String message) {
        if (!enabled) return;
        logToLogcat(level, message);
        if (buffer != null) appendToBuffer(level, message);
    }

    private static void appendToBuffer(char level, String message) {
        // Index 4 reaches the caller only when the call passes through exactly one public wrapper
        // and then log; another helper layer would record the wrong file.
        String callerFileName = Thread.currentThread().getStackTrace()[4].getFileName();
        lineBuilder.setLength(0);
        lineBuilder.append(System.currentTimeMillis() / 1000.0);
        lineBuilder.append(";");
        lineBuilder.append(level);
        lineBuilder.append(";");
        // Drops the five-character ".java" suffix, so "MainActivity.java" becomes "MainActivity";
        // at 1500250 ms the line reads "1500.25;d;MainActivity;text;".
        lineBuilder.append(callerFileName.substring(0, callerFileName.length() - 5));
        lineBuilder.append(";");
        lineBuilder.append(message);
        lineBuilder.append(";\n");
        buffer.add(lineBuilder.toString());
    }

    private static void logToLogcat(char level, String message) {
        switch (level) {
            case 'd':
                Log.d("test", message);
                return;
            case 'e':
                Log.e("test", message);
                break;
            case 'i':
                Log.i("test", message);
                return;
            case 'v':
                Log.v("test", message);
                return;
            case 'w':
                Log.w("test", message);
                return;
            default:
                return;
        }
    }

    public static void setBuffer(ArrayList<String> buffer2) {
        buffer = buffer2;
        if (buffer2 != null) {
            wasEnabled = enabled;
            enabled = true;
            return;
        }
        // Two non-null calls in a row save true as the prior state, so a later null call leaves
        // logging on.
        enabled = wasEnabled;
    }

    public static synchronized void verbose(String message) {
        log('v', message);
    }

    public static synchronized void warning(String message) {
        log('w', message);
    }

    public static synchronized void i(String message) {
        log('i', message);
    }

    public static synchronized void d(String message) {
        log('d', message);
    }

    public static synchronized void e(String message) {
        log('e', message);
    }

    public static synchronized void w(String message) {
        log('w', message);
    }

    public static synchronized void warn(String message) {
        log('w', message);
    }
}
