/*
 * Base activity that logs each lifecycle step to logcat under the tag "test" and lets the volume
 * keys control the music stream. It also hides the navigation bar in sticky immersive mode every
 * time it resumes.
 */
package app.ui2;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("test", getClass().getSimpleName() + " created");
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("test", getClass().getSimpleName() + " destroyed");
    }

    @Override
    protected void onPause() {
        // The suffix separates an activity that is being closed for good from one that is only
        // going to the background.
        Log.w("test", getClass().getSimpleName() + " paused " + (isFinishing() ? "(finishing)" : ""));
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i("test", getClass().getSimpleName() + " resumed");
        super.onResume();
        // This is reapplied on every resume so the navigation bar is hidden again after returning;
        // sticky mode lets a swipe reveal the bars briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("test", getClass().getSimpleName() + " onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        Log.i("test", getClass().getSimpleName() + " started");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.w("test", getClass().getSimpleName() + " stopped");
        super.onStop();
    }
}
