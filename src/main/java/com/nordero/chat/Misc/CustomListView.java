/*
 * Extends ListView and registers itself as its own scroll listener, turning raw scroll callbacks
 * into a richer set of events for one OnActionListener. onScrollStateChanged records the state and
 * reports start and stop transitions. onScroll recomputes offsets from the view's vertical scroll
 * metrics, smooths the direction through a bounded counter, and reports reaching the top or
 * bottom. The latest values stay in fields for the getters. In the layout editor it shows a
 * 100-row sample list instead and registers no listener.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    private final static String TAG = "CustomListView";
    private OnActionListener onActionListener;
    /**
     * These values match AbsListView's idle, touch-scroll and fling states, so the state passed to
     * onScrollStateChanged can be compared with them directly.
     */
    public final static int SCROLL_STATE_IDLE = 0;
    public final static int SCROLL_STATE_SCROLL = 1;
    public final static int SCROLL_STATE_FLING = 2;
    public final static int SCROLL_DIRECTION_UP = -1;
    public final static int SCROLL_DIRECTION_DOWN = 1;
    public final static int SCROLL_DIRECTION_IDLE = 0;
    private int scrollOffsetTop;
    private int scrollExtent;
    private int scrollRange;
    private int scrollOffsetBottom;
    /**
     * Direction vote kept between 0 and directionCounterSize. Values above half mean UP and the
     * rest mean DOWN, so one jitter step against a steady scroll doesn't flip the reported
     * direction.
     */
    private int directionCounter;
    private int directionCounterSize;
    private int oldScrollOffsetTop;
    private int scrollDirection;
    private int scrollState;
    private int touchAction;

    /**
     * onScroll passes the list's own arguments, followed by the computed offsets and the smoothed
     * direction.
     */
    public interface  OnActionListener {
        void onScrollStart();
        void onScrollStop();
        void onScrollReachedTop();
        void onScrollReachedBottom();
        void onScrollStateChanged(AbsListView absListView, int scrollState);
        void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection);
    }

    public CustomListView(Context context) {
        this(context, null);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // design time preview
        if (isInEditMode()) {

            ArrayList<String> arr = new ArrayList();
            for (int i = 0; i < 100; i++) {
                arr.add("Item " + i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, arr);
            setAdapter(adapter);
        } else {

            onActionListener = null;
            scrollOffsetTop = 0;
            scrollExtent = 0;
            scrollRange = 0;
            scrollOffsetBottom = 0;
            directionCounterSize = 7;
            // 7 / 2 is 3, the neutral point one step below the UP threshold of 3.5.
            directionCounter = directionCounterSize / 2;
            scrollDirection = SCROLL_DIRECTION_IDLE;
            scrollState = SCROLL_STATE_IDLE;
            touchAction = MotionEvent.ACTION_UP;

            // ListView holds a single scroll listener, so an outside setOnScrollListener call
            // would replace this one and stop all OnActionListener events; clients use
            // setOnActionListener instead.
            setOnScrollListener(this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        int oldScrollState = this.scrollState;
        this.scrollState = scrollState;

        // The direction is cleared as soon as scrolling ends; onScroll also recenters the counter
        // on its next idle call.
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollDirection = SCROLL_DIRECTION_IDLE;
        }

        if (onActionListener != null) {

            onActionListener.onScrollStateChanged(absListView, scrollState);

            // Only a move from idle to moving counts as a start, so switching between touch-scroll
            // and fling reports neither a start nor a stop.
            if (oldScrollState == SCROLL_STATE_IDLE && (this.scrollState == SCROLL_STATE_SCROLL || this.scrollState == SCROLL_STATE_FLING)) {
                onActionListener.onScrollStart();
            }

            if ((oldScrollState == SCROLL_STATE_SCROLL || oldScrollState == SCROLL_STATE_FLING) && this.scrollState == SCROLL_STATE_IDLE) {
                onActionListener.onScrollStop();
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // The previous offset is kept so this call can compare it with the new one.
        oldScrollOffsetTop = scrollOffsetTop;

        scrollOffsetTop = computeVerticalScrollOffset();
        scrollExtent = computeVerticalScrollExtent();
        scrollRange = computeVerticalScrollRange();
        // Bottom edge of the visible window, in the same units as the range; it is compared with
        // the range below to detect the end of the list.
        scrollOffsetBottom = (scrollOffsetTop + scrollExtent);

        // Example: with the counter at 3, two rising offsets give 5 and direction UP, and two
        // falls back to 3 are needed before DOWN is reported. The counter saturates at 0 and 7, so
        // four opposite steps flip even a long run. Equal offsets leave the counter unchanged.
        if (scrollOffsetTop > oldScrollOffsetTop) {
            directionCounter = Math.min(++directionCounter, directionCounterSize);
        } else if (scrollOffsetTop < oldScrollOffsetTop) {
            directionCounter = Math.max(--directionCounter, 0);
        }

        if (directionCounter >= directionCounterSize / 2.0) {
            scrollDirection = SCROLL_DIRECTION_UP ;
        } else {
            scrollDirection = SCROLL_DIRECTION_DOWN;
        }

        // An onScroll call while idle reports IDLE and recenters the vote at 3.
        if (scrollState == SCROLL_STATE_IDLE) {
            scrollDirection = SCROLL_DIRECTION_IDLE;
            directionCounter = directionCounterSize / 2;
        }

        if (onActionListener != null) {
            onActionListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount, scrollOffsetTop, scrollExtent, scrollRange, scrollOffsetBottom, scrollDirection);
        }

        // Fires on every onScroll call that meets the condition, not once per arrival, so
        // listeners may see repeats. An idle list fires neither edge event, because its direction
        // is IDLE.
        if (onActionListener != null && scrollOffsetTop <= 0 && scrollDirection == SCROLL_DIRECTION_DOWN) {
            onActionListener.onScrollReachedTop();
        }

        if (onActionListener != null && scrollOffsetBottom >= scrollRange && scrollDirection == SCROLL_DIRECTION_UP) {
            onActionListener.onScrollReachedBottom();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Stores the raw getAction() value, which can carry pointer-index bits for multi-touch
        // events; the event still goes to ListView unchanged.
        touchAction = motionEvent.getAction();
        return super.onTouchEvent(motionEvent);
    }

    public int getScrollState() {
        return scrollState;
    }

    public int getScrollOffsetTop() {
        return scrollOffsetTop;
    }

    public int getScrollExtent() {
        return scrollExtent;
    }

    public int getScrollRange() {
        return scrollRange;
    }

    public int getScrollOffsetBottom() {
        return scrollOffsetBottom;
    }

    public int getScrollDirection() {
        return scrollDirection;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Gets a view from the adapter for each position from positionFirst up to, but not including,
     * positionLast. Each view is measured without size limits and the heights are summed, then the
     * top of a separately fetched first view is added. Needs an adapter; an empty range returns
     * only that top value. Example: three rows measuring 40 each over positions 2 to 5 give 120
     * plus that top.
     */
    public int getItemsTotalHeight(int positionFirst, int positionLast) {
        
        int totalHeight = 0;
        View viewFirst = getAdapter().getView(positionFirst, null, this);
        int UNBOUNDED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = positionFirst; i < positionLast; i++) {

            View view = getAdapter().getView(i, null, this);
            view.measure(UNBOUNDED,UNBOUNDED);
            totalHeight += view.getMeasuredHeight();
        }
        return (totalHeight + viewFirst.getTop());
    }

    public int getTouchAction() {
        return touchAction;
    }
}
