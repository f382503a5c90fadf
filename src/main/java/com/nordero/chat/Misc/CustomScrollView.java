/*
 * Extends ScrollView to classify each scroll change as top, bottom, moving up or moving down, and
 * to detect when a fling has come to rest. onScrollChanged computes the status and passes it with
 * the raw offsets to one listener. fling reports the starting velocity; a runnable then polls the
 * scroll position every 50 ms and reports a velocity of 0 once the position stops changing.
 * onMeasure caps the height at maxHeight, which is read in dp from layout attributes or set
 * through setMaxHeight.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsScreen;

public class CustomScrollView extends ScrollView {

    /**
     * SCROLL_UP is set when the vertical offset grows, and SCROLL_DOWN when it shrinks.
     */
    public enum ScrollStatus {
        SCROLL_STATUS_TOP,
        SCROLL_STATUS_BOTTOM,
        SCROLL_STATUS_SCROLL_UP,
        SCROLL_STATUS_SCROLL_DOWN
    }

    public interface OnActionLinstener {
        void onFling(int velocityY);
        void onScroll(CustomScrollView customScrollView, int l, int t, int oldl, int oldt, ScrollStatus scrollStatus);
    }

    private static final String TAG = "CustomScrollView";
    private OnActionLinstener onActionLinstener;
    private Runnable runnableFling;
    private ScrollStatus scrollStatus;
    private int previousScrollY;
    /**
     * Last fling velocity, set to 0 when the polling runnable sees the position settle.
     */
    private int velocityY;
    private float minWidth;
    private float maxWidth;
    private float minHeight;
    private float maxHeight;

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        onActionLinstener = null;
        runnableFling = null;
        minWidth = 0;
        // Integer.MAX_VALUE stored as a float means no cap until an attribute or setter lowers it.
        maxWidth = Integer.MAX_VALUE;
        minHeight = 0;
        maxHeight = Integer.MAX_VALUE;

        if (attrs != null) {
            // Attributes are read by index as strings: 0 is min width, 1 min height, 2 max width
            // and 3 max height. Each present value is passed through UtilsScreen.convertDpToPixel,
            // and the indexes must match the customScrollView styleable array.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.customScrollView);
            String strMinWidth = attributes.getString(0);
            String strMinHeight = attributes.getString(1);
            String strMaxWidth = attributes.getString(2);
            String strMaxHeight = attributes.getString(3);
            // The TypedArray is recycled as soon as the four strings are read, since nothing else
            // is needed from it.
            attributes.recycle();

            if(strMinWidth != null) {
                minWidth = UtilsScreen.convertDpToPixel(context, strMinWidth);
            }

            if(strMinHeight != null) {
                minHeight = UtilsScreen.convertDpToPixel(context, strMinHeight);
            }

            if(strMaxWidth != null) {
                maxWidth = UtilsScreen.convertDpToPixel(context, strMaxWidth);
            }

            if(strMaxHeight != null) {
                maxHeight = UtilsScreen.convertDpToPixel(context, strMaxHeight);
            }
        }

        // Skipped in the layout editor, so no fling polling is set up there.
        if (!isInEditMode()) {
            scrollStatus = ScrollStatus.SCROLL_STATUS_TOP;
            runnableFling = new Runnable() {

                @Override
                public void run() {

                    // A change since the last poll means the fling is still running, so it polls
                    // again in 50 ms. Equal values end the loop and report velocity 0 as the end
                    // of the fling.
                    int newScrollY = getScrollY();
                    if (previousScrollY - newScrollY != 0) {

                        previousScrollY = getScrollY();
                        postDelayed(runnableFling, 50);

                    } else {

                        removeCallbacks(runnableFling);
                        if (onActionLinstener != null) {
                            velocityY = 0;
                            onActionLinstener.onFling(velocityY);
                        }
                    }
                }
            };
        }
    }

    //region Overrides

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Height is capped at maxHeight, keeping the parent's limit and mode when one is given.
        // With the default maxHeight of Integer.MAX_VALUE only the parent's limit applies.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Example: a parent limit of AT_MOST 800 with maxHeight 500 gives AT_MOST 500, and an
        // UNSPECIFIED spec also becomes AT_MOST 500.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) maxHeight, MeasureSpec.AT_MOST);
        } else {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), (int) maxHeight), heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Top wins over bottom, so content shorter than the view reads as TOP at offset 0. Bottom
        // needs the view height plus the offset to equal the child height exactly. Elsewhere, an
        // unchanged offset keeps the previous status.
        if (t == 0) {
            scrollStatus = ScrollStatus.SCROLL_STATUS_TOP;
        } else if (getHeight() + t == getScrollHeight()) {
            scrollStatus = ScrollStatus.SCROLL_STATUS_BOTTOM;
        } else {
            if (t < oldt) {
                scrollStatus = ScrollStatus.SCROLL_STATUS_SCROLL_DOWN;
            } else if (t > oldt) {
                scrollStatus = ScrollStatus.SCROLL_STATUS_SCROLL_UP;
            }
        }

        if (onActionLinstener != null) {
            onActionLinstener.onScroll(this, l, t, oldl, oldt, scrollStatus);
        }
    }

    @Override
    public void fling(int velocityY) {
        // The listener hears the initial velocity first. Setting previousScrollY to
        // Integer.MIN_VALUE makes the first poll count as movement, so at least one more 50 ms
        // pass runs before the end is reported. Without a listener, no polling runs.
        super.fling(velocityY);
        this.velocityY = velocityY;

        if (onActionLinstener != null) {
            onActionLinstener.onFling(velocityY);
            previousScrollY = Integer.MIN_VALUE;
            post(runnableFling);
        }
    }

    //endregion

    //region Getters

    public int getScrollHeight() {
        // Height of the first child, which is the scrolled content; a child must be attached.
        return getChildAt(0).getHeight();
    }

    //endregion

    //region Public interface

    public void setOnActionListener(OnActionLinstener onActionLinstener) {
        this.onActionLinstener = onActionLinstener;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
        // requestLayout makes the new bound take effect on the next measure pass.
        requestLayout();
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    public void setMinHeight(float minHeight) {
        this.minHeight = minHeight;
        requestLayout();
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    //endregion

}
