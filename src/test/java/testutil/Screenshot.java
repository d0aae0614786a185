/*
 * Composes what is seen of an activity. windows collects the activity's decor view and, through
 * WindowManagerGlobal's private lists, every shown window carrying the activity's token. draw
 * paints them in that order onto a black, screen-sized bitmap, laying out any window without a
 * size and placing dialogs by gravity and offsets. write stores a bitmap as PNG after creating the
 * parent folders.
 */
package testutil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws what a person sees of an activity (its window and the dialogs over it, dimmed as the
 * system dims them) into a PNG. Needs {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)}.
 */
public final class Screenshot {

    private Screenshot() {
    }

    /** Saves the screen of the activity as a PNG and returns the file. */
    public static File save(Activity activity, File file) {
        return write(draw(activity), file);
    }

    public static File write(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored; a failed write surfaces as
            // IllegalStateException.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** A file under the build folder: {@code <build>/screens/<name>.png}. */
    public static File file(String name) {
        return new File(BuildDir.get(), "screens/" + name + ".png");
    }

    public static Bitmap draw(Activity activity) {
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        View decor = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        List<WindowManager.LayoutParams> params = new ArrayList<>();
        windows(activity, views, params);
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            WindowManager.LayoutParams lp = params.get(i);
            if (v == decor) {
                // The decor is forced to exactly the screen size, so a window never laid out, or
                // laid out at another size, still covers the whole bitmap.
                if (v.getWidth() != w || v.getHeight() != h) {
                    v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                    v.layout(0, 0, w, h);
                }
                v.draw(canvas);
                continue;
            }
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            // A dialog not yet laid out is measured with the screen only as an upper bound, so it
            // takes its wrapped size, not the full screen.
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
            Rect out = new Rect();
            int gravity = lp.gravity == 0 ? Gravity.CENTER : lp.gravity;
            // A gravity of 0 counts as centred. For a 300 by 200 dialog on a 640 by 360 screen
            // with x and y at 0, Gravity.apply gives left 170 and top 80. The canvas is shifted
            // there for the draw and restored afterwards.
            Gravity.apply(gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, out);
            canvas.save();
            canvas.translate(out.left, out.top);
            v.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** The windows of the activity, its own first, then its dialogs in the order they opened. */
    public static List<View> windowsOf(Activity activity) {
        List<View> views = new ArrayList<>();
        windows(activity, views, new ArrayList<WindowManager.LayoutParams>());
        return views;
    }

    @SuppressWarnings("unchecked")
    private static void windows(Activity activity, List<View> views, List<WindowManager.LayoutParams> params) {
        View decor = activity.getWindow().getDecorView();
        views.add(decor);
        params.add(activity.getWindow().getAttributes());
        try {
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = wmg.getMethod("getInstance");
            Object global = getInstance.invoke(null);
            Field fv = wmg.getDeclaredField("mViews");
            Field fp = wmg.getDeclaredField("mParams");
            fv.setAccessible(true);
            fp.setAccessible(true);
            // mViews and mParams are parallel lists, so index i of one belongs to index i of the
            // other. They hold every window added through the window manager, in the order the
            // windows were added.
            List<View> all = (List<View>) fv.get(global);
            List<WindowManager.LayoutParams> allParams = (List<WindowManager.LayoutParams>) fp.get(global);
            // a dialog's window carries the token of the activity that opened it
            Object token = activity.getWindow().getAttributes().token;
            for (int i = 0; i < all.size(); i++) {
                View v = all.get(i);
                // The decor is skipped because it was added first. A null token matches nothing,
                // leaving only the activity's own window, and hidden windows are left out.
                if (v != decor && token != null && allParams.get(i).token == token && v.isShown()) {
                    views.add(v);
                    params.add(allParams.get(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
