/*
 * The start command (README, "Starting the app"): stands in for the phone that starts the app.
 * It brings up the host's stand-ins (standin.Standins), opens the manifest's launcher activity the
 * way the launcher does (the Application is the manifest's), lets time pass, and saves a
 * screenshot of the activity in front. The property start.taps names views to tap in turn (an id
 * or, for views without an id, the string resource they show; "name=text" types the text into
 * that field; "name@x;y" touches that view at x, y given as fractions of its width and height, for
 * parts a view draws itself; "back" presses the back key; "wait" lets five seconds pass), with a screenshot after
 * each. Like the phone it starts the activities
 * the app starts, finishes them, hands back results and answers the permission dialog as a person
 * who grants what the app asks for (the system itself never grants WRITE_EXTERNAL_STORAGE on API
 * 33+); it grants nothing else. Not a test: it runs only with -Dtest=StartApp.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Looper;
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
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testutil.BuildDir;
import testutil.Screenshot;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// a phone held level in the car (the app is laid out for landscape)
@Config(qualifiers = "w640dp-h360dp-land-hdpi",
        shadows = {standin.bluetooth.ShadowStandinDevice.class, standin.bluetooth.ShadowStandinSocket.class,
                standin.bluetooth.ShadowStandinGatt.class,
                standin.video.ShadowStandinCamera.class, standin.video.ShadowStandinExtractor.class,
                standin.video.ShadowStandinCodec.class, standin.video.ShadowStandinCodec.ShadowTexture.class,
                standin.video.StandinGpu.ShadowEgl.class, standin.video.StandinGpu.ShadowEglExt.class,
                standin.video.StandinGpu.ShadowGles.class, standin.video.StandinGpu.ShadowGlUtils.class})
public class StartApp {

    /** An activity of the app's task, with what the phone knows about it. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode;
        boolean resumed = true;
        boolean stopped;
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Object> answeredRequests = new ArrayList<>();
    private ShadowActivity anyShadow;
    private Application app;
    private File outDir;
    private PrintWriter log;
    private int shots;
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        Properties p = System.getProperties();
        app = RuntimeEnvironment.getApplication();
        outDir = new File(p.getProperty("start.out", new File(BuildDir.get(), "start").getPath()));
        outDir.mkdirs();
        for (File old : outDir.listFiles())
            old.delete();
        log = new PrintWriter(new FileWriter(new File(outDir, "steps.txt")), true);

        phone();
        Standins.startAll(p);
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
                else if (tap.contains("="))
                    type(tap.substring(0, tap.indexOf('=')), tap.substring(tap.indexOf('=') + 1));
                else if (tap.contains("@"))
                    touch(tap.substring(0, tap.indexOf('@')), tap.substring(tap.indexOf('@') + 1).split(";"));
                else if (!tap.equals("wait"))
                    tap(tap);
                settle(tap.equals("wait") ? 5000 : 3000);
                shoot(tap.replaceAll("[^A-Za-z0-9_]", "_"));
            }
        } finally {
            Standins.stopAll();
            log.close();
        }
    }

    /** A phone as a driver has it: storage mounted with 8 GB free, GPS switched on, a camera. */
    private void phone() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        int blocks = 8 * 1024 * 256;
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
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
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Types the text into the field, as the keyboard does (the field's input filters apply). */
    private void type(String name, String text) {
        Entry top = top();
        View v = top != null ? find(top.activity, name) : null;
        if (!(v instanceof TextView))
            throw new IllegalStateException("type into " + name + ": no such field in front");
        say("type \"" + text + "\" into " + name);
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

    /** Lets the time pass in steps of 100 ms, doing what the phone does between them. */
    private void settle(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            standin.bluetooth.StandinBluetooth.advance(100); // the dongle's link keeps pace with the clock
            Thread.sleep(10); // background threads (tasks, stand-ins) run in real time
            manage();
        }
    }

    private void manage() {
        boolean changed = true;
        while (changed) {
            changed = false;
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
        return ri != null && app.getPackageName().equals(ri.activityInfo.packageName) ? ri.activityInfo : null;
    }

    private void finish(int i) {
        boolean wasTop = i == stack.size() - 1;
        Entry e = stack.remove(i);
        say("finish " + e.activity.getClass().getName());
        if (e.resumed)
            e.controller.pause();
        if (!e.stopped)
            e.controller.stop();
        Entry below = top();
        if (wasTop && below != null) {
            if (below.stopped)
                below.controller.restart();
            below.stopped = false;
            if (e.requestCode >= 0) {
                ShadowActivity done = shadowOf(e.activity);
                shadowOf(below.activity).callOnActivityResult(e.requestCode, done.getResultCode(), done.getResultIntent());
            }
            below.controller.resume();
            below.resumed = true;
        }
        e.controller.destroy();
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
            boolean neverGranted = Build.VERSION.SDK_INT >= 33
                    && (perm.equals("android.permission.WRITE_EXTERNAL_STORAGE")
                    || perm.equals("android.permission.READ_EXTERNAL_STORAGE"));
            boolean grant = declared.contains(perm) && !neverGranted;
            if (grant)
                shadowOf(app).grantPermissions(perm);
            results[k] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            say("permission " + perm + (grant ? ": granted" : ": denied by the system"));
        }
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
            say("toast: " + (toast.getView() != null ? textOf(toast.getView()) : ShadowToast.getTextOfLatestToast()));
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

    private static String textOf(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(textOf(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private void say(String line) {
        System.out.println("[start] " + line);
        log.println(line);
    }
}
