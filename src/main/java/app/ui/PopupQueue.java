/*
 * Shows text messages as full-screen timed popups one at a time, in the order they were posted.
 * The list holds pending popups, and its head is the one scheduled or showing. enqueue schedules a
 * popup immediately only when the list was empty. The shared dismissListener removes the head when
 * a popup closes and schedules the next one, so display runs as a chain of show, auto-dismiss and
 * callback. The Handler inside each TimedPopup ties this to the thread that created it.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ui.LayoutIds;
import app.ui2.ScreenMetrics;
import app.ui.ViewIds;
import app.ui2.ViewUtils;

import java.util.ArrayList;

public class PopupQueue {

    private final View anchorView;
    private final Context context;
    private LayoutInflater inflater;

    private TimedPopup lastPopup;
    private TimedPopup currentPopup;

    /**
     * Index 0 is always the popup that is scheduled or showing; later entries wait for its dismiss
     * callback.
     */
    final ArrayList<TimedPopup> popupQueue = new ArrayList<>(10);

    
    /**
     * Instanziert eine PopupQueue mit dem gegebenen Context und Anchor-View.
     * 
     * @param context
     * @param anchorView
     */
    public PopupQueue(Context context, View anchorView) {
        this.context = context;
        this.anchorView = anchorView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View createMessageView(String text) {
        View layout = inflater.inflate(LayoutIds.popupMessage, null, false);
        TextView contentView = (TextView) layout.findViewById(ViewIds.popupText);
        
        ViewUtils.scaleTextSize(contentView, 0.05f, false);
        contentView.setText(text);
        return layout;
    }
    
    /**
     * Enqueued das gegebene {@link TimedPopup}.
     * @param popup
     */
    private void enqueue(TimedPopup popup){
        
        // A non-empty queue means a popup is already running, so the new one just waits; the
        // dismiss callback will schedule it later.
        if (popupQueue.size() > 0){
            popupQueue.add(popup);
        } else {
            popupQueue.add(popup);
            popup.schedule();
        }
    }

    
    public void dismissAll(){
        
        if (currentPopup != null && currentPopup.isShowing()){
            currentPopup.cancel();
        }
        
        if (lastPopup != null && lastPopup.isShowing()){
            lastPopup.cancel();
        }
        
        if (popupQueue.size() > 0){
            // Queue vorher leeren, damit der Dismiss-Callback kein weiteres Popup anzeigt
            TimedPopup first = popupQueue.get(0);
            popupQueue.clear();
            first.cancel();
        }
    }
    
    public void showMessage(String text) {
        
        // Each popup is sized to the full screen and shares the same dismiss listener, which
        // drives the queue forward.
        TimedPopup popup = new TimedPopup(anchorView, 
                createMessageView(text),
                ScreenMetrics.getWidth(), 
                ScreenMetrics.getHeight(), 
                dismissListener);
        
        enqueue(popup);
    }
    
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            // Assumes the popup that closed is the head; the size check keeps the callback
            // harmless after dismissAll emptied the list.
            if (popupQueue.size() > 0){
                popupQueue.remove(0);
            }
            showNext();
        }
    };

    void showNext() {
        if (popupQueue.size() > 0){
            popupQueue.get(0).schedule();
        }
    }
}
