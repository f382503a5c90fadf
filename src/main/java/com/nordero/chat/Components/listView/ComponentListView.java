/*
 * Wraps a list view inside a pull-to-refresh layout and exposes both through one component that
 * relays events to a single OnActionListener. Pull-to-refresh gestures go to onRefreshTop, and
 * scroll events from the list are forwarded one-to-one. The component can also save the scroll
 * position as the JSON item under a chosen visible child plus that child's top pixel, then restore
 * it after the data changes by finding an equal item in the adapter. Call a save method before
 * replacing data and restoreScrollState after the adapter holds the new items.
 */
package com.nordero.chat.Components.listView;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.nordero.chat.Misc.CustomListView;
import com.nordero.chat.R;

import org.json.JSONObject;

public class ComponentListView extends LinearLayout {

    private static final String TAG = "ComponentListView";

    private Context context;

    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomListView customListView;

    private BaseAdapter baseAdapter;

    private View  viewHeader;
    private View  viewFooter;

    /**
     * Holds the saved scroll state, written by the save methods and read by restoreScrollState;
     * null, -1 and 0 mean nothing is saved.
     */
    private JSONObject scrollItem;
    private int        scrollPosition;
    private int        scrollTop;

    private OnActionListener onActionListener;

    /**
     * Static, so it is shared by every instance and holds the action of the last touch any of them
     * intercepted.
     */
    public static int motionEventAction;

    public ComponentListView(Context context) {
        this(context, null, 0);
    }

    public ComponentListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.component_list_view, this, true);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        customListView     = (CustomListView)    findViewById(R.id.customListView);

        // In the layout editor only the inflation runs, so nothing that needs a running app is
        // touched there.
        if(!isInEditMode()) {
            customListView.setVerticalScrollBarEnabled(false);

            baseAdapter = null;

            viewHeader = null;
            viewFooter = null;

            swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#FF027983"));
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is set on before the listener is told, so the listener ends the
                    // refresh with setRefreshingTop(false).
                    swipeRefreshLayout.setRefreshing(true);
                    if (onActionListener != null) onActionListener.onRefreshTop();
                }
            });

            scrollItem     = null;
            scrollPosition = -1;
            scrollTop      = 0;
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public CustomListView getListView() {
        return customListView;
    }

    public void setRefreshingTop(boolean isRefreshing) {
        swipeRefreshLayout.invalidate();
        swipeRefreshLayout.setRefreshing(isRefreshing);
    }

    public void setRefreshingTopEnabled(boolean isEnabled) {
        swipeRefreshLayout.setEnabled(isEnabled);
    }

    public void setAdapter(BaseAdapter adapter) {
        this.baseAdapter = adapter;
        customListView.setAdapter(adapter);
    }

    public BaseAdapter getAdapter() {
        return baseAdapter;
    }

    public void addViewHeader(View viewHeader) {
        this.viewHeader = viewHeader;
        customListView.addHeaderView(viewHeader);
    }

    public View getViewHeader() {
        return viewHeader;
    }

    public void addViewFooter(View viewFooter) {
        this.viewFooter = viewFooter;
        customListView.addFooterView(viewFooter);
    }

    public View getViewFooter() {
        return viewFooter;
    }

    /**
     * The listener must be non-null, because every forwarded callback calls it directly. Calling
     * this again replaces both the stored listener and the one set on the inner list.
     */
    public void setOnActionListener(final OnActionListener onActionListener) {
        this.onActionListener = onActionListener;

        customListView.setOnActionListener(new CustomListView.OnActionListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                onActionListener.onScrollStateChanged(absListView, scrollState);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection) {
                onActionListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount, scrollOffsetTop, scrollExtent, scrollRange, scrollOffsetBottom, scrollDirection);
            }

            @Override
            public void onScrollStart() {
                onActionListener.onScrollStart();
            }

            @Override
            public void onScrollStop() {
                onActionListener.onScrollStop();
            }

            @Override
            public void onScrollReachedTop() {
                onActionListener.onScrollReachedTop();
            }

            @Override
            public void onScrollReachedBottom() {
                onActionListener.onScrollReachedBottom();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Records the action and keeps the default interception result, so children still receive
        // the touch as usual.
        ComponentListView.motionEventAction = event.getAction();
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * Walks the visible children from the first one until a child is an instance of any given
     * class. It then saves that child's adapter position, its item and its top in pixels. Example:
     * the first visible position is 5, and children 0 and 1 are not of the classes but child 2 is,
     * so position 7 and child 2's top are saved. If no child matches, the walk runs past the last
     * child and getChildAt returns null, so nothing is saved. This includes the case of no classes
     * passed.
     */
    public void saveScrollStateForClass(Class... classes) {

        scrollItem     = null;
        scrollPosition = -1;
        scrollTop      = 0;

        int     position = getListView().getFirstVisiblePosition();
        int     offset   = 0;
        View    view     = getListView().getChildAt(offset);
        boolean isClass  = false;

        if(classes != null) {
            for (int i1 = 0; i1 < getListView().getChildCount(); i1++) {
                isClass = false;
                for (int i2 = 0; i2 < classes.length; i2++) {
                    if (classes[i2].isInstance(view)) {
                        isClass = true;
                        break;
                    }
                }
                if (isClass) break;
                position += 1;
                offset   += 1;
                view = getListView().getChildAt(offset);
            }
        }

        // A null view means no usable child was found, so the state reset above stays.
        if(view != null) {
            scrollItem     = (JSONObject)getListView().getItemAtPosition(position);
            scrollPosition = position;
            scrollTop      = view.getTop();
        }
    }

    /**
     * The opposite walk: children that are instances of any given class are skipped, and the first
     * child that is not is saved. With no classes passed, the first visible child is saved at
     * once. If every child is skipped, nothing is saved.
     */
    public void saveScrollStateSkippingClass(Class... classes) {

        scrollItem     = null;
        scrollPosition = -1;
        scrollTop      = 0;

        int     position = getListView().getFirstVisiblePosition();
        int     offset   = 0;
        View    view     = getListView().getChildAt(offset);
        boolean isClass  = false;

        if(classes != null) {
            for (int i1 = 0; i1 < getListView().getChildCount(); i1++) {
                isClass = false;
                for (int i2 = 0; i2 < classes.length; i2++) {
                    if (classes[i2].isInstance(view)) {
                        isClass = true;
                        break;
                    }
                }
                if (!isClass) break;
                position += 1;
                offset   += 1;
                view = getListView().getChildAt(offset);
            }
        }

        if(view != null) {
            scrollItem     = (JSONObject)getListView().getItemAtPosition(position);
            scrollPosition = position;
            scrollTop      = view.getTop();
        }
    }

    /**
     * Finds the first adapter item whose JSON text equals the saved item's text, scrolls it back
     * to the saved top offset and then clears the saved state. The header count is added because
     * list positions include headers: a match at adapter index 3 with one header selects position
     * 4. If there is no match, the state is kept for a later call.
     */
    public void restoreScrollState(OnRestoreFinish onRestoreFinish) {
        if (scrollItem != null) {
            for (int i = 0; i < getAdapter().getCount(); i++) {
                JSONObject item = (JSONObject)getAdapter().getItem(i);
                if (item != null) {
                    if (item.toString().equals(scrollItem.toString())) {
                        getListView().setSelectionFromTop(i + getListView().getHeaderViewsCount(), scrollTop);

                        if (onRestoreFinish != null) {
                            // Parameters arrive in the order position, top, item, read before the
                            // state is cleared below.
                            onRestoreFinish.run(scrollPosition, scrollTop, scrollItem);
                        }

                        scrollItem = null;
                        scrollPosition = -1;
                        scrollTop = 0;
                        break;
                    }
                }
            }
        }
    }

    public JSONObject getSavedScrollItem() {
        return scrollItem;
    }

    public int getSavedScrollPosition() {
        return scrollPosition;
    }

    public int getSavedScrollTop() {
        return scrollTop;
    }

    /**
     * After the smooth scroll's duration in milliseconds, the list jumps to position with
     * setSelection, so it lands on that row when the time is up.
     */
    public void smoothScrollToPositionFromTop(final int position, int offset, final int duration) {
        getListView().smoothScrollToPositionFromTop(position, offset, duration);
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getListView().setSelection(position);
            }
        }, duration);
    }

    public interface OnActionListener {
        void onRefreshTop();
        void onScrollStateChanged(AbsListView absListView, int scrollState);
        void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffsetTop, int scrollExtent, int scrollRange, int scrollOffsetBottom, int scrollDirection);
        void onScrollStart();
        void onScrollStop();
        void onScrollReachedTop();
        void onScrollReachedBottom();
    }

    public interface OnRestoreFinish {
        /**
         * Receives the saved position, top offset and item, in that order.
         */
        void run(Object... params);
    }

}
