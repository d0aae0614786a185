/*
 * The start command (README, "Starting the app"): stands in for the phone that starts the app.
 * It brings up the host's stand-ins (standin.Standins), opens the manifest's launcher activity the
 * way the launcher does (the Application is the manifest's), lets time pass, and saves a
 * screenshot of the activity in front. The property start.taps names views to tap in turn (an id
 * or, for views without an id, the string resource they show; "name=text" types the text into
 * that field; "name@x;y" touches that view at x, y given as fractions of its width and height, for
 * parts a view draws itself; "name@x;y>x2;y2" drags a finger across it; "long:name" (or
 * "long:name@x;y") presses it long; "scroll" pushes the list in front up to show the rows below;
 * "turn:upright" / "turn:flat" turns the phone; "back" presses the back key; "wait" lets five
 * seconds pass), with a screenshot after each. Like the phone it runs the app's code on its clock,
 * starts the activities and services the app starts, finishes them, hands back results, gives
 * shown SurfaceViews their surface (GL views their GL thread's surface), hands a receiver the
 * context it was registered on, and answers the permission dialog as a person who grants what the
 * app asks for (the system itself never grants WRITE_EXTERNAL_STORAGE on API 33+); it grants
 * nothing else. What the person hears (speech, sounds) and what the HUD stand-in shows go into
 * steps.txt. Not a test: it runs only with -Dtest=StartApp.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testutil.BuildDir;
import testutil.Screenshot;
import testutil.Toasts;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone held level in the car (the app is laid out for landscape)
// the app's code reads the phone's clock (Robolectric's, which the stand-ins follow)
@Config(qualifiers = "w640dp-h360dp-land-hdpi",
        instrumentedPackages = {"app.", "com.valdatia.", "common.", "graphics.", "net.jalvovia.", "obd.", "serial.", "stats."},
        shadows = {standin.bluetooth.ShadowStandinDevice.class, standin.bluetooth.ShadowStandinSocket.class,
                standin.bluetooth.ShadowStandinGatt.class,
                standin.video.ShadowStandinCamera.class, standin.video.ShadowStandinExtractor.class,
                standin.video.ShadowStandinCodec.class, standin.video.ShadowStandinCodec.ShadowTexture.class,
                standin.video.StandinGpu.ShadowEgl.class, standin.video.StandinGpu.ShadowEglExt.class,
                standin.video.StandinGpu.ShadowGles.class, standin.video.StandinGpu.ShadowGlUtils.class,
                standin.video.StandinGpu.ShadowEglHelper.class, standin.tts.SpeechEngineShadow.class, StartApp.Speaker.class,
                StartApp.ReceiverContext.class, StartApp.Receiver.class})
public class StartApp {

    /**
     * As on the phone, a receiver registered on an activity gets that activity as its context, and
     * one registered on the application the application; Robolectric hands each the sender's
     * ContextImpl. Robolectric's activities share the application's ContextImpl, so the activity
     * is told by its being in front when the receiver is registered on the main thread (the
     * application's receivers are registered before any activity, or off the main thread).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ReceiverContext extends ShadowContextImpl {
        @RealObject
        private Context context;

        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            return registeredOn(super.registerReceiver(receiver, filter), receiver);
        }

        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            return registeredOn(super.registerReceiver(receiver, filter, flags), receiver);
        }

        private Intent registeredOn(Intent sticky, BroadcastReceiver receiver) {
            Entry front = running != null && Looper.myLooper() == Looper.getMainLooper() ? running.top() : null;
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (w.broadcastReceiver == receiver && w.context == context)
                    w.context = front != null ? front.activity : ReflectionHelpers.callInstanceMethod(context, "getOuterContext");
            return sticky;
        }
    }

    /** A registered receiver is handed the context it was registered on (see ReceiverContext). */
    @Implements(BroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver receiver;

        @Override
        public void onReceive(Context context, Intent intent, java.util.concurrent.atomic.AtomicBoolean abort) {
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
                if (w.broadcastReceiver == receiver)
                    context = w.context;
            super.onReceive(context, intent, abort);
        }
    }

    /** The phone's speaker for sound effects: each sound the app plays is heard (steps.txt). */
    @Implements(SoundPool.class)
    public static class Speaker extends ShadowSoundPool {
        static final List<String> played = java.util.Collections.synchronizedList(new ArrayList<String>());
        private final Map<Integer, String> names = new HashMap<>();

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int id = super.load(context, resId, priority);
            names.put(id, context.getResources().getResourceEntryName(resId));
            return id;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int player) {
            // Unlike SoundPool on a phone, nothing is heard: the loaded sound's resource entry
            // name is queued in played, which heard drains into steps.txt. A sound id this shadow
            // did not load is queued as null.
            played.add(names.get(soundId));
            return super._play(soundId, left, right, priority, loop, rate, player);
        }
    }

    /** An activity of the app's task, with what the phone knows about it. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode;
        boolean resumed = true;
        boolean stopped;
    }

    private static StartApp running;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Object> answeredRequests = new ArrayList<>();
    private ShadowActivity anyShadow;
    private Application app;
    private File outDir;
    private PrintWriter log;
    private int shots;
    private int toastsSeen;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startIds;
    private TextToSpeech engine;
    private int spoken, hudFrames;
    /** Real time (ns) of the main thread's last step of the clock. */
    private volatile long stepped = System.nanoTime();

    @Test
    public void start() throws Exception {
        Properties p = System.getProperties();
        running = this;
        app = RuntimeEnvironment.getApplication();
        outDir = new File(p.getProperty("start.out", new File(BuildDir.get(), "start").getPath()));
        outDir.mkdirs();
        for (File old : outDir.listFiles())
            old.delete();
        log = new PrintWriter(new FileWriter(new File(outDir, "steps.txt")), true);

        String threadName = Thread.currentThread().getName();
        Thread.currentThread().setName("main"); // as a phone names its main thread
        phone();
        Standins.startAll(p);
        Thread clock = busyClock();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
            if (launcher == null)
                throw new IllegalStateException("the manifest names no launcher activity");
            launch.setComponent(new ComponentName(app.getPackageName(), launcher.activityInfo.name));
            say("launch " + launcher.activityInfo.name + " (application " + app.getClass().getName() + ")");
            launch(launch, -1);
            settle(3000);
            shoot("start");

            for (String tap : p.getProperty("start.taps", "").split(",")) {
                tap = tap.trim();
                if (tap.isEmpty())
                    continue;
                if (tap.equals("back"))
                    pressBack();
                else if (tap.equals("scroll"))
                    scroll();
                else if (tap.startsWith("turn:"))
                    turn(tap.equals("turn:upright"));
                else if (tap.startsWith("long:"))
                    longPress(tap.substring(5));
                else if (tap.contains("="))
                    type(tap.substring(0, tap.indexOf('=')), tap.substring(tap.indexOf('=') + 1));
                else if (tap.contains(">"))
                    drag(tap.substring(0, tap.indexOf('@')), tap.substring(tap.indexOf('@') + 1).split("[;>]"));
                else if (tap.contains("@"))
                    touch(tap.substring(0, tap.indexOf('@')), tap.substring(tap.indexOf('@') + 1).split(";"));
                else if (!tap.equals("wait"))
                    tap(tap);
                settle(tap.equals("wait") ? 5000 : 3000);
                shoot(tap.replaceAll("[^A-Za-z0-9_]", "_"));
            }
        } finally {
            clock.interrupt();
            Standins.stopAll();
            log.close();
            Thread.currentThread().setName(threadName);
        }
    }

    /** A phone as a driver has it: today's date, storage mounted with 8 GB free, GPS switched on, a camera. */
    private void phone() {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        int blocks = 8 * 1024 * 256;
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        standin.video.ShadowStandinCamera.backCamera();
    }

    // ---------------------------------------------------------------- the person's touches

    private void tap(String name) {
        Entry top = top();
        if (top == null)
            throw new IllegalStateException("tap " + name + ": no activity of the app is in front");
        View v = find(top.activity, name);
        if (v == null)
            throw new IllegalStateException("tap " + name + ": " + top.activity.getClass().getSimpleName()
                    + " shows no view with that id or text");
        // a row of a list is tapped through its list
        View row = v;
        for (ViewParent parent = v.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(row);
                say("tap " + name + " (row " + pos + " of a list in " + top.activity.getClass().getSimpleName() + ")");
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                return;
            }
            row = (View) parent;
        }
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        if (!v.isEnabled()) {
            say("tap " + name + ": the view is not enabled, the tap does nothing");
            return;
        }
        say("tap " + name + " in " + top.activity.getClass().getSimpleName());
        // performClick runs only the click listener. Unlike a finger on a phone, it sends no touch
        // events, so touch listeners and pressed states are skipped.
        v.performClick();
    }

    /** Touches the view at the point given as fractions of its size, as a finger does. */
    private void touch(String name, String[] point) {
        Entry top = top();
        View v = top != null ? find(top.activity, name) : null;
        if (v == null)
            throw new IllegalStateException("touch " + name + ": no such view in front");
        float x = Float.parseFloat(point[0]) * v.getWidth();
        float y = Float.parseFloat(point[1]) * v.getHeight();
        say("touch " + name + " at " + (int) x + "," + (int) y + " in " + top.activity.getClass().getSimpleName());
        testutil.Phone.tap(v, x, y);
    }

    /** Drags a finger across the view, from x, y to x2, y2 (fractions of its size), in a second. */
    private void drag(String name, String[] points) {
        View v = shown(name, "drag");
        say("drag across " + name + " in " + top().activity.getClass().getSimpleName());
        finger(v, Float.parseFloat(points[0]), Float.parseFloat(points[1]), Float.parseFloat(points[2]),
                Float.parseFloat(points[3]), 1000);
    }

    /** Presses the view long (at its centre, or at "@x;y"), as a finger held still. */
    private void longPress(String name) {
        String[] at = name.contains("@") ? name.substring(name.indexOf('@') + 1).split(";") : new String[]{"0.5", "0.5"};
        name = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        View v = shown(name, "long-press");
        say("long press on " + name + " in " + top().activity.getClass().getSimpleName());
        float x = Float.parseFloat(at[0]), y = Float.parseFloat(at[1]);
        finger(v, x, y, x, y, 2 * android.view.ViewConfiguration.getLongPressTimeout());
    }

    /** A finger pushes the list (or scrolling view) in front up by most of its height. */
    private void scroll() {
        View list = scrollable(windowsOf(top().activity).get(0));
        if (list == null) {
            say("scroll: nothing in front scrolls");
            return;
        }
        say("scroll " + list.getClass().getSimpleName() + " in " + top().activity.getClass().getSimpleName());
        finger(list, 0.5f, 0.85f, 0.5f, 0.15f, 1000);
    }

    private static View scrollable(View v) {
        if (!v.isShown())
            return null;
        if (v.canScrollVertically(1))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = scrollable(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The person turns the phone: upright in landscape, or flat (the accelerometer stand-in). */
    private void turn(boolean upright) {
        say("turn the phone " + (upright ? "upright" : "flat"));
        standin.gps.StandinGps.turn(upright);
    }

    private View shown(String name, String what) {
        Entry top = top();
        View v = top != null ? find(top.activity, name) : null;
        if (v == null)
            throw new IllegalStateException(what + " " + name + ": no such view in front");
        return v;
    }

    /**
     * A finger on the window of the view: down at (x1, y1), moved to (x2, y2) in ms milliseconds,
     * held still a moment and lifted (fractions of the view's size); the clock runs meanwhile.
     */
    private void finger(View v, float x1, float y1, float x2, float y2, long ms) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        for (long t = 0; t <= ms + 100; t += 50) {
            float f = Math.min(1, t / (float) ms);
            float x = at[0] + (x1 + (x2 - x1) * f) * v.getWidth(), y = at[1] + (y1 + (y2 - y1) * f) * v.getHeight();
            int action = t == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : t + 50 > ms + 100 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
            e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
            root.dispatchTouchEvent(e);
            e.recycle();
            stepped = System.nanoTime();
            if (action != android.view.MotionEvent.ACTION_UP)
                standin.bluetooth.StandinBluetooth.advance(50);
        }
    }

    /** Types the text into the field, as the keyboard does (the field's input filters apply). */
    private void type(String name, String text) {
        Entry top = top();
        View v = top != null ? find(top.activity, name) : null;
        if (!(v instanceof TextView))
            throw new IllegalStateException("type into " + name + ": no such field in front");
        say("type \"" + text + "\" into " + name);
        // Unlike a keyboard that types key by key, the whole text goes in with one append, so a
        // text watcher sees a single change.
        v.requestFocus();
        ((TextView) v).setText("");
        ((TextView) v).append(text);
    }

    private void pressBack() {
        Entry top = top();
        if (top == null)
            return;
        List<View> roots = windowsOf(top.activity);
        View root = roots.get(0);
        say("back key in " + top.activity.getClass().getSimpleName() + (roots.size() > 1 ? " (to its dialog)" : ""));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A shown view with the id of that name, else one that shows the string of that name, on top. */
    private View find(Activity a, String name) {
        Resources res = a.getResources();
        String pkg = name.contains(":") ? name.substring(0, name.indexOf(':')) : app.getPackageName();
        String n = name.substring(name.indexOf(':') + 1);
        int id = res.getIdentifier(n, "id", pkg);
        int str = res.getIdentifier(n, "string", pkg);
        String text = str != 0 ? res.getString(str) : null;
        // only the window on top takes touches (a dialog covers its activity)
        View root = windowsOf(a).get(0);
        View v = id != 0 ? root.findViewById(id) : null;
        if (v != null && v.isShown())
            return v;
        return text != null ? findText(root, text) : null;
    }

    private static View findText(View v, String text) {
        if (!v.isShown())
            return null;
        if ((v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                || (v.getContentDescription() != null && text.contentEquals(v.getContentDescription())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The windows of the activity, the one on top first (its dialogs before its own). */
    private static List<View> windowsOf(Activity a) {
        List<View> roots = new ArrayList<>(Screenshot.windowsOf(a));
        java.util.Collections.reverse(roots);
        return roots;
    }

    // ---------------------------------------------------------------- the phone's part

    /**
     * The phone's clock does not stop while its main thread is busy: when a step takes more than a
     * second of real time (a task that posts itself again at once, as a Gallery's scroll does until
     * its time is up), the clock goes on with real time until the step ends.
     */
    private Thread busyClock() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(20);
                    if (System.nanoTime() - stepped > 1_000_000_000L)
                        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                }
            } catch (InterruptedException end) {
                // the run is over
            }
        }, "phone clock");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Lets the time pass in steps of 100 ms, doing what the phone does between them. */
    private void settle(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            stepped = System.nanoTime();
            standin.bluetooth.StandinBluetooth.advance(100); // the dongle's link keeps pace with the clock
            // Each 100 ms of clock gives background threads only 10 ms of real time, so slow
            // background work falls further behind the clock than on a phone.
            Thread.sleep(10); // background threads (tasks, stand-ins) run in real time
            manage();
            for (Entry e : stack)
                standin.video.StandinGpu.surfaces(e.activity.getWindow().getDecorView(), !e.stopped);
            heard();
        }
    }

    private void manage() {
        boolean changed = true;
        while (changed) {
            changed = runServices();
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            while (anyShadow != null && (next = anyShadow.getNextStartedActivityForResult()) != null)
                started.add(0, next);
            if (anyShadow != null)
                shadowOf(app).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult s : started) {
                launch(s.intent, s.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--)
                if (stack.get(i).activity.isFinishing()) {
                    finish(i);
                    changed = true;
                }
            changed |= answerPermissions();
        }
    }

    private void launch(Intent intent, int requestCode) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
            return; // the permission dialog: answered in answerPermissions
        ActivityInfo ai = resolve(intent);
        if (ai == null) {
            say("the app leaves itself: " + intent + (Intent.ACTION_MAIN.equals(intent.getAction())
                    && intent.hasCategory(Intent.CATEGORY_HOME) ? " (the home screen)" : " (another app)"));
            return;
        }
        Entry below = top();
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        String cls = ai.targetActivity != null ? ai.targetActivity : ai.name;
        say("start " + cls + (requestCode >= 0 ? " for result " + requestCode : ""));
        Entry e = new Entry();
        try {
            // Unlike the activity manager on a phone, this code reads no intent flags or launch
            // modes: every resolved start pushes a new entry. The entry below is paused first and
            // stopped only after the new one is set up.
            e.controller = Robolectric.buildActivity(app.getClassLoader().loadClass(cls).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("the manifest names a missing class " + cls, ex);
        }
        e.requestCode = requestCode;
        e.activity = e.controller.get();
        stack.add(e);
        if (anyShadow == null)
            anyShadow = shadowOf(e.activity);
        e.controller.setup();
        if (below != null && !below.activity.isFinishing()) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    private ActivityInfo resolve(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null && intent.getComponent() != null) {
            try {
                return app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        // An activity of another package counts as unresolved, so where a phone would open that
        // app, only a line is logged.
        return ri != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo : null;
    }

    private void finish(int i) {
        boolean wasTop = i == stack.size() - 1;
        Entry e = stack.remove(i);
        say("finish " + e.activity.getClass().getName());
        if (e.resumed)
            e.controller.pause();
        standin.video.StandinGpu.surfaces(e.activity.getWindow().getDecorView(), false);
        if (!e.stopped)
            e.controller.stop();
        Entry below = top();
        if (wasTop && below != null) {
            if (below.stopped)
                below.controller.restart();
            below.stopped = false;
            if (e.requestCode >= 0) {
                ShadowActivity done = shadowOf(e.activity);
                // Unlike a phone, which keeps a result for its caller, a finished activity that
                // was not on top hands back no result.
                shadowOf(below.activity).callOnActivityResult(e.requestCode, done.getResultCode(), done.getResultIntent());
            }
            below.controller.resume();
            below.resumed = true;
        }
        e.controller.destroy();
    }

    /** Services the app starts or stops: created, started and destroyed as the phone does. */
    private boolean runServices() {
        boolean changed = false;
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; changed = true) {
            String cls = s.getComponent() != null ? s.getComponent().getClassName() : null;
            ServiceController<? extends Service> c = services.get(cls);
            if (c == null) {
                try {
                    c = Robolectric.buildService(app.getClassLoader().loadClass(cls).asSubclass(Service.class), s).create();
                } catch (ClassNotFoundException | NullPointerException ex) {
                    say("the app starts a service it does not have: " + s);
                    continue;
                }
                services.put(cls, c);
                say("start service " + cls);
            }
            // Unlike a phone, a service that is only bound is never created here. Each start gets
            // flags 0 and the next start id, which is shared by all services and counts from 1.
            c.withIntent(s).startCommand(0, ++startIds);
        }
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; changed = true) {
            ServiceController<? extends Service> c = services.remove(s.getComponent() != null ? s.getComponent().getClassName() : null);
            if (c != null) {
                say("stop service " + s.getComponent().getClassName());
                c.destroy();
            }
        }
        return changed;
    }

    /** What the person hears (speech, sounds) and what the HUD stand-in shows, into steps.txt. */
    private void heard() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != engine) {
            engine = tts;
            spoken = 0;
        }
        List<String> said = tts != null ? shadowOf(tts).getSpokenTextList() : new ArrayList<String>();
        while (spoken < said.size())
            say("spoken: " + said.get(spoken++));
        while (!Speaker.played.isEmpty())
            say("sound: " + Speaker.played.remove(0));
        standin.hud.StandinHud hud = standin.hud.StandinHud.running();
        List<standin.hud.StandinHud.Frame> frames = hud != null ? hud.frames() : new ArrayList<standin.hud.StandinHud.Frame>();
        while (hudFrames < frames.size())
            say("HUD: " + frames.get(hudFrames++));
    }

    /** The permission dialog, answered as a person who grants what the app asks for. */
    private boolean answerPermissions() {
        Entry top = top();
        if (top == null)
            return false;
        ShadowActivity.PermissionsRequest req = shadowOf(top.activity).getLastRequestedPermission();
        if (req == null || answeredRequests.contains(req))
            return false;
        answeredRequests.add(req);
        List<String> declared;
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            declared = pi.requestedPermissions != null ? Arrays.asList(pi.requestedPermissions) : new ArrayList<String>();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int[] results = new int[req.requestedPermissions.length];
        for (int k = 0; k < results.length; k++) {
            String perm = req.requestedPermissions[k];
            boolean neverGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && (perm.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || perm.equals("android.permission.READ_EXTERNAL_STORAGE"));
            boolean grant = declared.contains(perm) && !neverGranted;
            if (grant)
                shadowOf(app).grantPermissions(perm);
            results[k] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            say("permission " + perm + (grant ? ": granted" : ": denied by the system"));
        }
        // The requester is paused only now, when the answer is given, and resumed right after
        // onRequestPermissionsResult. On a phone, the permission dialog's own activity pauses it
        // as soon as the request is made.
        if (top.resumed)
            top.controller.pause();
        top.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        top.controller.resume();
        top.resumed = true;
        return true;
    }

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // ---------------------------------------------------------------- what is seen

    private void shoot(String name) {
        File file = new File(outDir, String.format("%02d-%s.png", shots++, name));
        Entry top = top();
        android.widget.Toast toast = null;
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            toast = ShadowToast.getLatestToast();
            say("toast: " + Toasts.latest());
        }
        if (top == null) {
            say("screen " + file.getName() + ": no activity of the app in front (none saved)");
            return;
        }
        Bitmap bitmap = Screenshot.draw(top.activity);
        if (toast != null)
            drawToast(new Canvas(bitmap), toast);
        Screenshot.write(bitmap, file);
        say("screen " + file.getPath() + ": " + top.activity.getClass().getName());
    }

    /** A toast over the screen: its own view where it has one (placed by its gravity), else its text. */
    private static void drawToast(Canvas c, android.widget.Toast toast) {
        int w = c.getWidth(), h = c.getHeight();
        View v = toast.getView();
        if (v != null) {
            boolean fill = (toast.getGravity() & android.view.Gravity.FILL) == android.view.Gravity.FILL;
            int mode = fill ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            c.save();
            c.translate((w - v.getMeasuredWidth()) / 2f, fill ? 0 : h * 0.85f - v.getMeasuredHeight());
            v.draw(c);
            c.restore();
            return;
        }
        // A toast without its own view is drawn as white text in a grey rounded box at 85 percent
        // of the height, not in the system's toast layout.
        String text = ShadowToast.getTextOfLatestToast();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(h / 24f);
        float tw = paint.measureText(text);
        float x = (w - tw) / 2, y = h * 0.85f;
        paint.setColor(Color.argb(220, 50, 50, 50));
        c.drawRoundRect(x - 20, y - paint.getTextSize() - 10, x + tw + 20, y + 20, 20, 20, paint);
        paint.setColor(Color.WHITE);
        c.drawText(text, x, y, paint);
    }

    private void say(String line) {
        System.out.println("[start] " + line);
        log.println(line);
    }
}
