// Stand-in for Google Maps' MapView: the view that shows a GoogleMap (the real one renders map tiles
// through the Play services app, which isn't on this machine). Here it is a plain FrameLayout that
// draws nothing of its own; its size and taps drive the GoogleMap it holds.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map is made in onCreate. getMapAsync hands it over on the main looper, never synchronously,
 * and waits for onCreate when called earlier. After the first hand-over the map reports
 * onMapLoaded. A tap on the view (no movement beyond the touch slop) goes to the map.
 */
public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private GoogleMap googleMap = null;
    private float downX;
    private float downY;
    private boolean isTap = false;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the map. There is no saved map state to restore, so savedInstanceState is not read.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (googleMap != null) {
            return;
        }
        googleMap = new GoogleMap(this);
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliver(callback);
        }
        waitingCallbacks.clear();
    }

    /**
     * Nothing is rendered, so there is no rendering to resume.
     */
    public void onResume() {
    }

    /**
     * Nothing is rendered, so there is no rendering to pause.
     */
    public void onPause() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (googleMap == null) {
            waitingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = googleMap;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                map.onLoaded();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isTap = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    isTap = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (isTap) {
                    isTap = false;
                    performClick();
                    if (googleMap != null) {
                        googleMap.onTap(event.getX(), event.getY());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                isTap = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
