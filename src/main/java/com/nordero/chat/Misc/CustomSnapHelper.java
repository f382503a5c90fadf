/*
 * Snaps a RecyclerView that uses a LinearLayoutManager so the chosen item lines up with the padded
 * start of the list, or with its end when the layout is reversed, instead of the center that
 * LinearSnapHelper uses. findSnapView picks the target through getStartView, and
 * calculateDistanceToFinalSnap turns that target into an x/y scroll offset through
 * distanceToStart. Both use one OrientationHelper per axis, created lazily and then reused. Any
 * other layout manager falls back to the parent's behaviour.
 */
package com.nordero.chat.Misc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CustomSnapHelper extends LinearSnapHelper {
    /**
     * Each helper is built from the first layout manager handed to its getter and then kept. It is
     * not rebuilt if a different manager is used later.
     */
    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(
            @NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        if (!(layoutManager instanceof android.support.v7.widget.LinearLayoutManager)) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        int[] out = new int[2];

        // Only an axis the manager can scroll gets a distance; for example, a vertical list yields
        // {0, distance}.
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(layoutManager, targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(layoutManager, targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View ret = null;
        if (layoutManager instanceof android.support.v7.widget.LinearLayoutManager) {
            // Only the scrolling axis is measured; a manager that scrolls in neither direction
            // uses the vertical helper.
            if (layoutManager.canScrollHorizontally()) {
                ret = getStartView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                ret = getStartView(layoutManager, getVerticalHelper(layoutManager));
            }
        } else {
            ret = super.findSnapView(layoutManager);
        }
        return ret;
    }

    private int distanceToStart(
            RecyclerView.LayoutManager layoutManager,
            View targetView, OrientationHelper helper) {
        android.support.v7.widget.LinearLayoutManager lln = null;
        int ret;
        final boolean layoutReversed;
        final int layoutSize;
        lln = (android.support.v7.widget.LinearLayoutManager) layoutManager;
        layoutReversed = lln.getReverseLayout();
        layoutSize = lln.getOrientation() == android.support.v7.widget.LinearLayoutManager.HORIZONTAL ?
                layoutManager.getWidth() : layoutManager.getHeight();
        int snapdist = 0;
        // In normal order a positive result means the item's decorated start lies past the padded
        // start. For example, start 250 with padding 16 scrolls by 234 to bring the item flush.
        if (!layoutReversed) {
            ret = helper.getDecoratedStart(targetView) -
                    helper.getStartAfterPadding() + snapdist;
        } else {
            // Aligns the decorated end with the padded end, e.g. end 900, padding 0, size 1000
            // gives -100.
            ret = helper.getDecoratedEnd(targetView)
                    - helper.getEndAfterPadding();
        }
        return ret;
    }

    private View getStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        android.support.v7.widget.LinearLayoutManager lln = null;
        if (layoutManager instanceof android.support.v7.widget.LinearLayoutManager) {
            lln = (android.support.v7.widget.LinearLayoutManager) layoutManager;
        } else {
            return super.findSnapView(layoutManager);
        }
        int firstChild = lln.findFirstVisibleItemPosition();
        final boolean layoutReversed = lln.getReverseLayout();
        // Once the last item is fully visible there is no snap target, so findSnapView returns
        // null and the list rests at its end.
        final boolean isLastItem = lln.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        if (firstChild == RecyclerView.NO_POSITION || isLastItem) {
            return null;
        }
        View child = layoutManager.findViewByPosition(firstChild);
        final int layoutSize;
        layoutSize = lln.getOrientation() == android.support.v7.widget.LinearLayoutManager.HORIZONTAL ?
                layoutManager.getWidth() : layoutManager.getHeight();
        int snapdist = 0;
        int childEnd = helper.getDecoratedEnd(child);
        int childStart = helper.getDecoratedStart(child);
        int childSize = helper.getDecoratedMeasurement(child);
        // Keeps the first visible child if at least half of it is still showing. With size 200, an
        // end at 120 passes (120 >= 100) and an end at 80 fails. Reversed layouts instead compare
        // the child's start with the layout size minus half the child.
        boolean checkVar1 = !layoutReversed && childEnd >= childSize / 2 + snapdist;
        boolean checkVar2 = layoutReversed &&
                childStart <= (layoutSize - childSize / 2);
        if (checkVar1 || checkVar2) {
            return child;
        } else if (lln.findLastCompletelyVisibleItemPosition()
                == layoutManager.getItemCount() - 1) {
            return null;
        } else {
            // Otherwise the item at the next adapter position becomes the snap target.
            return layoutManager.findViewByPosition(firstChild + 1);
        }
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
