/*
 * Wraps a PopupWindow whose showing and closing are posted to a Handler, so schedule() shows it
 * after 100 ms and closes it after 3 s. cancel() removes both pending actions and dismisses at
 * once. The dismiss listener passed in runs whenever the window closes, which lets a caller such
 * as PopupQueue chain popups.
 */
package app.ui;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup welches mit 
 * {@link Handler#postDelayed(java.lang.Runnable, long) Handler.postDelayed(Runnable, long)}
 * verzögert angezeigt oder dismissed werden kann.
 *
 */
public class TimedPopup {

    private final Handler handler;
    private final Runnable showRunnable;
    private final Runnable dismissRunnable;
    
    final PopupWindow popupWindow;
    /**
     * Always false here, so schedule() always posts the automatic dismiss.
     */
    private final boolean persistent;
    
    /**
     * Instanziert ein TimedPopup mit der gegebenen anchor.View, deren Größe und Dismiss-Callback.
     * 
     * @param anchor
     * @param popupViewSource
     * @param popupWidth
     * @param popupHeight
     * @param dismissListener
     */
    public TimedPopup(final View anchor, final View popupViewSource, 
            int popupWidth, int popupHeight, PopupWindow.OnDismissListener dismissListener) {
        
        popupWindow = new PopupWindow(popupViewSource, popupWidth, popupHeight);
        
        popupWindow.setOnDismissListener(dismissListener);
        
        persistent = false;
        
        // The no-argument Handler binds to the constructing thread's Looper, so both runnables run
        // on that thread, normally the UI thread.
        handler = new Handler();
        
        showRunnable = new Runnable() {

            @Override
            public void run() {
                // Shown at the top of the window that holds the anchor view, with no offset.
                popupWindow.showAtLocation(anchor, Gravity.TOP, 0, 0);                  
            }
        };
        
        dismissRunnable = new Runnable() {

                    @Override
                    public void run() {                
                        popupWindow.dismiss();
                    }
                };
    }

    public void cancel() {
        // Removing both pending runnables first stops a later show from reopening the popup after
        // it was cancelled.
        handler.removeCallbacks(showRunnable);
        if (dismissRunnable != null){
            handler.removeCallbacks(dismissRunnable);
        }
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Zeigt dieses Popup nach 100 ms an und schließt es, sofern es nicht dauerhaft ist, nach 3 s.
     */
    public void schedule() {
        handler.postDelayed(showRunnable, 100);
        if (!persistent){
            // Both delays count from the moment schedule() is called, so the popup is visible for
            // about 2.9 seconds.
            handler.postDelayed(dismissRunnable, 3000);
        }
    }

}
