/*
 * Constructing an instance is what installs it. The constructor saves the current default handler
 * and then registers itself, so every uncaught exception is written to Logcat and AppLog before it
 * is passed on. When no handler was installed before, the exception is only logged.
 */
package common;

import android.app.Application;
import android.util.Log;

import app.ui.logging.AppLog;

/**
 * Logs uncaught exceptions of any thread and then hands them to the handler that was installed
 * before, so the process ends as usual.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public ErrorHandler(Application application) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("test", "uncaught exception in " + thread.getName(), ex);
        AppLog.error("uncaught exception in " + thread.getName() + ": " + ex);
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }
}
