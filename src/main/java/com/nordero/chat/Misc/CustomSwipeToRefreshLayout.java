/*
 * A SwipeRefreshLayout that stops intercepting a gesture once the finger has moved sideways more
 * than the system touch slop from where it went down, so horizontally scrolling children keep the
 * gesture. prevX is recorded on each ACTION_DOWN and compared on each ACTION_MOVE. Every other
 * case still goes through the parent's interception logic.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefreshLayout extends SwipeRefreshLayout {
    private int touchSlop;
    private float prevX;

    public CustomSwipeToRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // Let horizontal drags pass through to children
                final float eventX = event.getX();
                float xDiff = Math.abs(eventX - prevX);
                if (xDiff > touchSlop) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(event);
    }
}
