// Stand-in for the Google Maps SDK (com.google.android.gms.maps.MapView), which no registry
// serves. A plain FrameLayout that hands out one GoogleMap (asynchronously, on the main thread, as
// the SDK does) and turns a tap into the map's click callback. It draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MapView extends FrameLayout {
    private GoogleMap map;
    private boolean created;
    private final ArrayList<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when called off the main thread, this
     * accepts calls from any thread; callbacks wait in pending until onCreate.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback must not be null.");
        pending.add(callback);
        if (created) deliver();
    }

    private void deliver() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (map == null) map = new GoogleMap(MapView.this);
                ArrayList<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (!pending.isEmpty()) deliver();
    }

    /**
     * Empty, as are the other lifecycle hooks except onCreate and onDestroy, while the SDK
     * forwards each to the map it shows.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        created = false;
        pending.clear();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            return true;
        case MotionEvent.ACTION_UP:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (map != null && map.clickListener != null
                    && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                map.clickListener.onMapClick(map.getProjection().fromScreenLocation(
                        new Point((int) event.getX(), (int) event.getY())));
            }
            return true;
        default:
            return true;
        }
    }

    int viewportWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int viewportHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }
}
