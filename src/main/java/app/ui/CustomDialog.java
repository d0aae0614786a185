/*
 * Builds a themed dialog with a large title, a message or a custom content view, and up to three
 * buttons, and sizes it from screen dimensions. DialogBuilder collects text, listeners and layout
 * ratios through chained setters. create() inflates the layout, measures the content to set the
 * window height, and wires each button to report a click, call its listener and then dismiss
 * unless told not to. CustomDialog itself dims the background to 0.8 when shown and reports back
 * presses. Each listener receives the dialog and the matching DialogInterface button constant.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui.LayoutIds;
import app.ui.StringIds;
import app.ui2.StyleIds;
import app.ui2.ScreenMetrics;
import app.ui.ViewIds;
import app.ui2.ViewUtils;

/**
 * Custom Dialog mit 
 * - großem Text
 * - dynamischer Höhe
 * - indirektem ActionListener über View.OnClickListener.
 * Standard Button 1: "StringIds.ok"
 */
public class CustomDialog extends BaseDialog {

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    
    /**
     * Reports the back press as a click before the normal dialog handling cancels the dialog.
     */
    @Override
    public void onBackPressed() {
        Analytics.trackClick();
        super.onBackPressed();
    }
    
    @Override
    public void show() {
        // The dim amount is set just before showing and written back with setAttributes, together
        // with the width and height that create() placed on the same attributes object.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.8f;
        CustomDialog.this.getWindow().setAttributes(params);
        super.show();
    }
    
    /**
     * Builder für CustomDialog.
     */
    public static class DialogBuilder {
        
        private Context context = null;
        
        /**
         * Despite its name, title holds the positive button label, while titleText is the text
         * shown in the dialog header.
         */
        private String title = null, titleText = null, message = null, negativeText = null, neutralText = null;
        
        private boolean centerText = true;
        
        private View customView = null;
        
        /**
         * Share of the screen width used as the dialog width; create() multiplies it with
         * ScreenMetrics.getWidth().
         */
        private float widthRatio = 0.8f;
        
        /**
         * Layout weight given to the negative button, which is laid out with zero width so this
         * weight decides its share of the button row.
         */
        private int buttonWeight = 1;
                
        DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
        
        /**
         * Each flag decides whether a click on that button also dismisses the dialog after its
         * listener runs; all default to true, and only the positive flag has a setter here.
         */
        boolean positiveDismisses = true, negativeDismisses = true, neutralDismisses = true;

        public DialogBuilder(Context context) {
            this.context = context;
        }
        
        /**
         * Needs either a message or a custom view, otherwise it throws IllegalArgumentException;
         * when both are set, the message wins and the custom view is ignored.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater)context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final CustomDialog dialog = new CustomDialog(context, StyleIds.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = inflater.inflate(LayoutIds.customDialog, null);
            dialog.setContentView(layout);
            
            // Breite und Höhe des Dialoges
            int screenWidth = ScreenMetrics.getWidth();
            // On a screen 1080 pixels wide with the default ratio 0.8, the dialog is 864 pixels
            // wide.
            int width = (int) (widthRatio * screenWidth);
            dialog.getWindow().getAttributes().width = width;
            
            // dialogHeight caps the content measurement, and the footer height is the minimum
            // height of the title and buttons; on a screen 1920 pixels high these are 1152 and
            // 240.
            int dialogHeight          = (int) (0.6 * ScreenMetrics.getHeight());
            int dialogFooterHeight    = (int) (0.125 * ScreenMetrics.getHeight());
            
            TextView titleView = (TextView) layout.findViewById(ViewIds.dialogTitle); 
            titleView.setText(titleText);
            // Titel
            titleView.setMinHeight(dialogFooterHeight);
            
            // The title view is one pixel shorter than the footer height, so 239 pixels in the
            // example above.
            titleView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, dialogFooterHeight - 1));
            ViewUtils.styleBoldText(titleView, 0.064f);
            
            // Message
            if (message != null){
                
                TextView messageView = (TextView) layout.findViewById(ViewIds.dialogMessage);
                messageView.setText(message);
                
                // The padding unit is one percent of the screen height, so 1920 gives 19, meaning
                // 95 pixels on each side and 76 at top and bottom.
                int padding = (int) (0.01 * ScreenMetrics.getHeight());
                messageView.setPadding(5 * padding, 4 * padding, 5 * padding, 4 * padding);

                ViewUtils.scaleTextSize(messageView, 0.05f, false); 
                
                // Centered text is the default; setting centerText to false left-aligns the
                // message.
                if (!centerText){
                    messageView.setGravity(Gravity.LEFT);
                }
                
                // Messaurement anstoßen
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dialogHeight, View.MeasureSpec.AT_MOST);
                // Measuring at the exact dialog width with an AT_MOST limit yields the wrapped
                // message height before the dialog is shown, which the height calculation needs.
                messageView.measure(widthMeasureSpec, heightMeasureSpec);
                
                // Dialoghöhe anpassen
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // Space reserved for the title and button rows: a quarter of the screen height, or
                // 0.375 when a neutral button adds a row.
                int h = (neutralText != null ? (int) (0.375 * ScreenMetrics.getHeight()) : (int) (0.25 * ScreenMetrics.getHeight()));
                // For a 1920 pixel screen with no neutral button and a 300 pixel message: max(480
                // + 300, 960) = 960, so the dialog is never shorter than half the screen.
                params.height = Math.max(h + messageView.getMeasuredHeight(), (int) (ScreenMetrics.getHeight() * 0.5));
            
            } else {
                if (customView == null){
                    throw new IllegalArgumentException("CustomDialog braucht entweder Message oder ContentView");
                }
                
                LinearLayout contentPanel = (LinearLayout) layout.findViewById(ViewIds.dialogContent);
                // Clears whatever the layout placed in the content panel so that only the supplied
                // view is shown.
                contentPanel.removeAllViews();
                contentPanel.addView(customView);
                
                // Messaurement anstoßen
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dialogHeight, View.MeasureSpec.AT_MOST);
                contentPanel.measure(widthMeasureSpec, heightMeasureSpec);
                
                // Dialoghöhe anpassen
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                int h = (neutralText != null ? (int) (0.375 * ScreenMetrics.getHeight()) : (int) (0.25 * ScreenMetrics.getHeight()));
                // Same calculation as for a message, but the floor is 60 percent of the screen
                // height, 1152 pixels on a 1920 pixel screen.
                params.height = Math.max(h + contentPanel.getMeasuredHeight(), (int) (ScreenMetrics.getHeight() * 0.6));
            }
            
            // Button Positive - Standardbutton
            Button button1 = (Button) layout.findViewById(ViewIds.positiveButton);
            button1.setMinHeight(dialogFooterHeight);

            // Falls back to the StringIds.ok label when no positive text was set, so the positive
            // button is always shown.
            if (title != null){
                button1.setText(this.title);
            } else {
                button1.setText(StringIds.ok);
            }

            ViewUtils.scaleTextSize(button1, 0.064f, false);
            
            button1.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The click is reported first, then the listener runs, then the dialog closes
                    // if positiveDismisses is still true; the negative and neutral handlers follow
                    // the same order.
                    Analytics.trackClick();
                    if (positiveListener != null){
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    if (positiveDismisses){
                        dialog.dismiss();
                    }
                }
            });
            
            // Button Negative
            Button button2 = (Button) layout.findViewById(ViewIds.negativeButton);
            button2.setMinHeight(dialogFooterHeight);
            // Without negative text the button is removed from the layout with GONE, and any
            // negative listener is never attached.
            if (negativeText != null){
                button2.setText(negativeText);
                ViewUtils.scaleTextSize(button2, 0.064f, false);
                button2.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        if (negativeListener != null){
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        if (negativeDismisses){
                            dialog.dismiss();
                        }
                    }
                });
                
                // Zero width together with buttonWeight lets the LinearLayout share the row by
                // weight rather than by text width.
                button2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, buttonWeight));
            
            } else {
                button2.setVisibility(View.GONE);
            }
            
            // Button Neutral
            Button button3 = (Button) layout.findViewById(ViewIds.neutralButton);
            button3.setMinHeight(dialogFooterHeight);
            if (neutralText != null){
                // Made visible explicitly, so the neutral button shows only when neutral text has
                // been set.
                button3.setVisibility(View.VISIBLE);
                button3.setText(neutralText);
                ViewUtils.scaleTextSize(button3, 0.064f, false);
                button3.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Analytics.trackClick();
                        if (neutralListener != null){
                            neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                        if (neutralDismisses){
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                button3.setVisibility(View.GONE);
            }
            
            // Asks for a new layout pass after all sizes, texts and visibilities were changed.
            layout.requestLayout();
            
            return dialog;
        }
        
        public DialogBuilder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }
        
        /**
         * The string resource is resolved right away through the builder's context and stored as
         * the positive label.
         */
        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButtonText(context.getString(textId), listener);
            return this;
        }
        
        /**
         * Passing false keeps the dialog open after the positive listener runs; the caller must
         * then dismiss it.
         */
        public DialogBuilder setPositiveButtonDismissable(int textId, DialogInterface.OnClickListener listener, boolean dismisses){
            positiveDismisses = dismisses;
            setPositiveButtonText(context.getString(textId), listener);
            return this;
        }
        
        public DialogBuilder setPositiveButtonText(String text, DialogInterface.OnClickListener listener) {
            this.title = text;
            this.positiveListener = listener;
            return this;
        }
        
        public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButtonText(context.getString(textId), listener);
            return this;
        }
        
        public DialogBuilder setNegativeButtonText(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
        
        /**
         * Used only when no message is set; the view is placed into the dialog's content panel by
         * create().
         */
        public DialogBuilder setCustomView(View view){
            this.customView = view;
            return this;
        }
        
        public DialogBuilder setWidthRatio(float ratio){
            this.widthRatio = ratio;
            return this;
        }
        
        public DialogBuilder setButtonWeight(int weight){
            this.buttonWeight = weight;
            return this;
        }
        
        public DialogBuilder setMessage(int messageId) {
            setMessageText(context.getString(messageId));
            return this;
        }
        
        public DialogBuilder setMessageText(String message){
            this.message = message;
            return this;
        }
        
        public DialogBuilder setTitle(int titleId){
            setTitleText(context.getString(titleId));
            return this;
        }
        
        public DialogBuilder setTitleText(String title){
            this.titleText = title;
            return this;
        }
        
        
    }

}
