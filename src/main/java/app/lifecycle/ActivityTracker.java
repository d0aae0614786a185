package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Haelt die Anzahl an gestarteten Activities fest. Wenn keine gestartet sind, wird die App als im Background gesehen.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Reports the app as in background if no activity has been started again within a second.
     */
    Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-arms the flag so that the next counted start calls onForeground exactly once.
            firstStart = true;
            listener.onBackground();
        }
    };

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override public void onActivityStarted(Activity activity) {
        // Activities with the simple class name "Disclaimer" are skipped here and in
        // onActivityStopped alike. Skipping them in only one of the two would leave startedCount
        // off by one.
        if (activity.getClass().getSimpleName().equals("Disclaimer"))
            return;
        startedCount++;
        // A start within the one-second delay cancels the pending background report. Moving from
        // one activity to the next therefore reports neither background nor foreground.
        stopHandler.removeMessages(0);

        if (firstStart) {
            firstStart = false;
            listener.onForeground();
        }
    }

    @Override public void onActivityResumed(Activity activity)
    {
    }

    @Override public void onActivityPaused(Activity activity)
    {
    }

    @Override public void onActivityStopped(Activity activity) {
        if (activity.getClass().getSimpleName().equals("Disclaimer"))
            return;
        startedCount--;
        // Background is reported only once the count has stayed at zero for 1000 ms.
        if (startedCount == 0)
            stopHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override public void onActivityDestroyed(Activity activity)
    {
    }

    ForegroundListener listener;
    int startedCount = 0;

    public ActivityTracker(ForegroundListener listener) {
        this.listener = listener;
    }

    /**
     * Set while the app counts as in background, so the next started activity reports the foreground.
     */
    boolean firstStart = true;

    interface ForegroundListener {
        void onForeground();
        void onBackground();
    }
}
