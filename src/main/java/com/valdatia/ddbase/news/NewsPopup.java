/*
 * Modal dialog that shows a news text and can be closed only after a short countdown. The
 * constructor inflates the layout, sizes the window for the screen's orientation and disables the
 * close button. A Handler then ticks once a second, relabelling the button until it becomes an
 * enabled OK button. show darkens the screen behind the dialog before displaying it.
 */
package com.valdatia.ddbase.news;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.ui.BaseDialog;
import app.ui2.Analytics;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;

import com.valdatia.ddbase.LayoutIds;
import com.valdatia.ddbase.StringIds;
import com.valdatia.ddbase.ViewIds;

public class NewsPopup extends BaseDialog {

    public NewsPopup(Context context, String text) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.newsPopup, null);

        // Must come before addContentView, because Android rejects window features requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);     // kein Titel

        this.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Landscape screens get a dialog 80% wide and 90% high, portrait ones 90% wide and 50%
        // high; on 1080×1920 that is 972×960.
        if (ScreenMetrics.getWidth() > ScreenMetrics.getHeight()) {
            this.getWindow().getAttributes().height = (int) (ScreenMetrics.getHeight() * 0.9f);
            this.getWindow().getAttributes().width = (int) (ScreenMetrics.getWidth() * 0.8f);
        } else {
            this.getWindow().getAttributes().height = (int) (ScreenMetrics.getHeight() * 0.5f);
            this.getWindow().getAttributes().width = (int) (ScreenMetrics.getWidth() * 0.9f);
        }
        ((TextView) layout.findViewById(ViewIds.text))
                .setText(text);
        ViewUtils.setRelativeTextSize(layout.findViewById(ViewIds.text), 0.053f);

        final Button button = (Button) layout.findViewById(ViewIds.button);
        // The button starts at "3", and the first message, sent one second later, carries 2.
        button.setText("3");
        ViewUtils.setRelativeTextSize(button, 0.064f);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsPopup.this.dismiss();
                Analytics.playClick();
            }
        });
        button.setEnabled(false);

        // countdown before the button can be used
        (new Handler() {
            // Each message shows its number and schedules the next lower one a second later: 2 at
            // 1 s, 1 at 2 s, then 0 at 3 s swaps in OK and enables the button. The Handler is
            // created without a Looper argument, so it runs on the thread that builds the dialog.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what > 0) {
                    button.setText("" + msg.what);
                    this.sendEmptyMessageDelayed(msg.what - 1, 1000);
                } else {
                    button.setText(StringIds.ok);
                    button.setEnabled(true);
                }
            }
        }).sendEmptyMessageDelayed(2, 1000);
    }

    @Override
    public void show() {
        WindowManager.LayoutParams lp =
                this.getWindow().getAttributes();
        // A dim amount of 0.9 leaves the background almost black while the dialog is up.
        lp.dimAmount = 0.9f;
        this.getWindow().setAttributes(lp);
        super.show();
    }
}
