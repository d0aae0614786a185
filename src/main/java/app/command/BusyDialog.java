/*
 * Builds and shows a transparent, untitled busy dialog entirely inside its constructor, with its
 * top-left corner at the given fractions of the screen size. If the activity is finishing or the
 * caller is not on the thread named "main", setup stops before show(), so the dialog never
 * appears. It cannot be cancelled, takes no focus and does not dim the screen behind it.
 */
package app.command;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import app.ui.BaseDialog;

import com.valdatia.drivedeck.home.R;

/*
 * Non-cancelable dialog shown at a position given as fractions of the screen size
 */
public class BusyDialog extends BaseDialog {

	public BusyDialog(final Context context ,final float percentWidth, final float percentHeight) {
		super(context);

		// The context must be an Activity; any other Context type makes this cast throw
		// ClassCastException.
		if (((Activity) context).isFinishing())
			return;

		if (!Thread.currentThread().getName().equals("main")) // only show from the main thread
			return;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window wdw = getWindow();
		wdw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.busy_dialog);

		TextView text = (TextView) findViewById(R.id.busy_text);
		ViewUtils.setRelativeTextSize(text, 0.05f);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		// Fractions become pixel offsets from the top-left corner: with percentWidth 0.25 on a
		// 1080-pixel-wide screen, lp.x = 270.
		lp.x = (int) (percentWidth * ScreenMetrics.getWidth());
		lp.y = (int) (percentHeight * ScreenMetrics.getHeight());

		setCancelable(false);
		setCanceledOnTouchOutside(false);
		wdw = getWindow();
		wdw.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		wdw.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves every key to the default handling, and since
				// setCancelable(false) is set, back does not close the dialog.
				return false;
			}
		});

		show();
	}

	@Override
	public void dismiss() {
		if(isShowing()) {
			try {
				// The isShowing check and the swallowed IllegalArgumentException make repeated or
				// late dismiss calls do nothing.
				super.dismiss();
			} catch (IllegalArgumentException ignored) { }
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
