/*
 * ViewPager that mirrors itself in right-to-left layouts and can be frozen. Mirroring flips the
 * pager horizontally and flips each added page back, so pages run right to left while their
 * content stays readable. Freezing is counted: while frozen, setCurrentItem is blocked, the last
 * measured size is kept, and onPageSelected events are hidden. After an adapter is set or a freeze
 * begins, the next setCurrentItem that lands on the already-current page reports onPageSelected
 * itself.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nordero.chat.Utils.UtilsDevice;

public class CustomViewPager extends ViewPager {

    private Context context;
	private boolean isFrozen;
    private int freezeCount;
    private OnPageChangeListener onPageChangeListener;
    /**
     * Set by setAdapter and by freezing. It is cleared only by a setCurrentItem that finds both a
     * listener and at least one child page.
     */
    private boolean isFirstTime;

    public CustomViewPager(Context context) {
		this(context, null);
	}

    public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
        isFrozen = false;
        freezeCount = 0;
        isFirstTime = false;
        init(context, attrs);
	}

    private void init(Context context, AttributeSet attrs) {

        this.context = context;

        // The direction is read once here from UtilsDevice, so the pager's own mirroring stays
        // fixed after construction.
        final UtilsDevice.LayoutDirection layoutDirection = UtilsDevice.getLayoutDirection(context);

        if (layoutDirection == UtilsDevice.LayoutDirection.RTL) {
            setScaleX(-1.0f);
        } else {
            setScaleX(1.0f);
        }
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {
        super.addView(view, index, params);

        final UtilsDevice.LayoutDirection layoutDirection = UtilsDevice.getLayoutDirection(context);

        if (layoutDirection == UtilsDevice.LayoutDirection.RTL) {
            // Each child is flipped back, so its content is drawn the right way round inside the
            // mirrored pager.
            view.setScaleX(-1.0f);
        }
    }

    public void freeze(boolean value) {

        // Calls nest: two freeze(true) calls need two freeze(false) calls before the pager thaws.
        // Extra false calls push the count below zero, after which a true call may not freeze it.
        freezeCount = (value) ? (++freezeCount) : (--freezeCount);
        isFrozen = (freezeCount > 0);

        if (isFrozen) {
            isFirstTime = true;
        }
    }

    private void fixOnPageSelectedForTheFirstTime(int nextItem, int currentItem) {

        if (onPageChangeListener != null) {

            int childCount = getChildCount();
            if (childCount > 0) {
                isFirstTime = false;

                // Only a same-page selection is reported here; a move to another page is left to
                // ViewPager's own callback.
                if (nextItem == currentItem) {
                    onPageChangeListener.onPageSelected(nextItem);
                }
            }
        }
    }

    @Override
    public void setCurrentItem(int item) {

        // While frozen, the request is dropped, not queued.
        if (!isFrozen) {

            // Read before the change, so fixOnPageSelectedForTheFirstTime can tell whether the
            // item moved.
            final int currentItem = getCurrentItem();
            super.setCurrentItem(item);

            if (isFirstTime) {
                fixOnPageSelectedForTheFirstTime(item, currentItem);
            }
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {

        if (!isFrozen) {

            final int currentItem = getCurrentItem();
            super.setCurrentItem(item, smoothScroll);

            if (isFirstTime) {
                fixOnPageSelectedForTheFirstTime(item, currentItem);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (!isFrozen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // A frozen pager keeps the size it last measured.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {

        // Wraps the caller's listener so that selection events are filtered while scroll events
        // pass straight through. getOnPageChangeListener returns this wrapper, or null until a
        // listener is set.
        onPageChangeListener = new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int pixelOffset) {
                listener.onPageScrolled(position, offset, pixelOffset);
            }

            @Override
            public void onPageSelected(int position) {

                // Negative positions, and any selection made while frozen, are dropped.
                if (position > -1 && !isFrozen) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        };

        super.setOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {

        // Set before the adapter is installed, so the next setCurrentItem can report the initial
        // selection.
        isFirstTime = true;
        super.setAdapter(adapter);
    }

    public OnPageChangeListener getOnPageChangeListener() {
        return onPageChangeListener;
    }
}
