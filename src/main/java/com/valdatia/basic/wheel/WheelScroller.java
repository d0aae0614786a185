/*
 * Turns finger drags and flings into whole-pixel vertical scroll steps for a ScrollListener. Drags
 * are reported directly from onTouchEvent. Flings and smoothScrollBy start an android Scroller,
 * and a Handler polls it every FRAME_DELAY ms and passes on the difference between successive
 * positions. That Handler shares lastScrollY with the code that starts each run, so the field is
 * reset to 0 whenever a run starts at 0. The scrolling flag makes onScrollStarted and
 * onScrollStopped fire at most once per run, and onScrollFinished comes before the stop.
 */
package com.valdatia.basic.wheel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WheelScroller
{
    public interface ScrollListener
    {
        void onScrollBy(int dy);
        void onScrollStarted();
        void onScrollStopped();
        void onScrollFinished();
    }
    
    private GestureDetector gestureDetector;
    ScrollListener listener;
    private Context context;
    Scroller scroller;
    private boolean scrolling;
    int lastScrollY;
    private float lastTouchY;
    
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            return true;
        }
        
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            lastScrollY = 0;
            // Integer.MAX_VALUE bounds in both directions, so the fling is not clamped vertically
            // in practice.
            final int maxY = 0x7FFFFFFF;
            final int minY = -maxY;
            // Velocity is negated so that, once the Handler computes lastScrollY - currY, a
            // downward fling gives positive deltas, just like a downward drag in onTouchEvent.
            scroller.fling(0, 0, 0, (int)-velocityY, 0, 0, minY, maxY);
            postMessage(SCROLL_MESSAGE);
            return true;
        }
    };
  
    Handler scrollHandler = new Handler()
    {
        public void handleMessage(Message msg){
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            // Previous position minus current position; e.g. lastScrollY 0 and currY -30 reports
            // onScrollBy(30), then lastScrollY becomes -30.
            int delta = lastScrollY - currY;
            lastScrollY = currY;
            if(delta != 0)
            {
                listener.onScrollBy(delta);
            }
            // Within one pixel of the end the run is forced to finish, so the loop stops instead
            // of waiting out the remaining duration.
            if(Math.abs(currY - scroller.getFinalY()) < 1){
                currY = scroller.getFinalY();
                scroller.forceFinished(true);
            }
            // The same message is re-sent every frame (about 10 ms) while the Scroller runs. When
            // it finishes, SCROLL_MESSAGE goes through finishScroll, which posts FINISH_MESSAGE, and
            // that pass calls endScrolling.
            if (!scroller.isFinished()) {
                scrollHandler.sendEmptyMessageDelayed(msg.what, FRAME_DELAY);
            } else if(msg.what==SCROLL_MESSAGE){
                finishScroll();
            } else {
                endScrolling();
            }
        }
    };
    
    /**
     * Removes both message kinds so that at most one polling loop stays queued.
     */
    private void cancelPendingMessages(){
        scrollHandler.removeMessages(SCROLL_MESSAGE);
        scrollHandler.removeMessages(FINISH_MESSAGE);
    }
    
    private static final int SCROLL_MESSAGE = 0;
    private static final int FINISH_MESSAGE = 1;
    /** Pause between two scroll steps; without it the loop never lets the clock move on. */
    private static final int FRAME_DELAY = 10;
    
    public WheelScroller(Context context, final ScrollListener listener){
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }
  
    private void beginScrolling(){
        if(!scrolling){
            scrolling = true;
            listener.onScrollStarted();
        }
    }
  
    void endScrolling() {
        if(scrolling){
            listener.onScrollStopped();
            scrolling = false;
        }
    }
    
    void finishScroll(){
        listener.onScrollFinished();
        postMessage(FINISH_MESSAGE);
    }
  
    public boolean onTouchEvent(MotionEvent event){
        switch(event.getAction()){
            case MotionEvent.ACTION_MOVE:
                // Measured from the last position that produced a step, so small moves that
                // truncate to 0 add up until they reach a whole pixel.
                int dy = (int)(event.getY() - lastTouchY);
                if(dy != 0){
                    beginScrolling();
                    listener.onScrollBy(dy);
                    lastTouchY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                // A new touch stops any running fling or smooth scroll and drops queued polls, so
                // the Handler does not keep moving the wheel under the finger.
                scroller.forceFinished(true);
                cancelPendingMessages();
                break;
        }
      
        // On release the detector returns true when onFling started a fling, which finishes later
        // through the Handler; otherwise the scroll finishes here at once.
        if(!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP){
            finishScroll();
        }
        // Always true, so the view keeps receiving the rest of the gesture.
        return true;
    }
  
    /**
     * The Handler reports lastScrollY - currY, so the listener receives deltas summing to -dy;
     * e.g. dy 100 arrives as negative steps totalling -100.
     */
    public void smoothScrollBy(int dy, int duration){
        scroller.forceFinished(true);
        lastScrollY = 0;
        // A duration of 0 becomes 400 ms.
        duration = duration == 0 ? 400 : duration;
        scroller.startScroll(0, 0, 0, dy, duration);
        postMessage(SCROLL_MESSAGE);
        beginScrolling();
    }
    
    public void setInterpolator(Interpolator interpolator){
        scroller.forceFinished(true);
        // The old Scroller is stopped first; the new one applies the interpolator to later runs.
        scroller = new Scroller(context, interpolator);
    }
  
    void postMessage(int message){
        cancelPendingMessages();
        scrollHandler.sendEmptyMessage(message);
    }
    
    /**
     * Only stops the Scroller; a queued poll then finds it finished and goes through finishScroll
     * or endScrolling as usual.
     */
    public void stop(){
    	scroller.forceFinished(true);
    }
}
