/*
 * Turns raw gesture callbacks into named actions on a supplied listener: flings become four
 * directional swipes, per-callback scroll steps become horizontal or vertical scroll notices, and
 * single taps become clicks. Distance thresholds are given in dp and converted to pixels once,
 * when the class loads, using the shared application context, so that context must be set before
 * this class is first used.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.nordero.chat.Utils.UtilsScreen;

public class GestureSwipe extends GestureDetector.SimpleOnGestureListener {
  private static final float SWIPE_MIN_DISTANCE = UtilsScreen.convertDpToPixel(Globals.context,50);
  private static final float SWIPE_MAX_OFF_PATH = UtilsScreen.convertDpToPixel(Globals.context,350);
  /**
   * The velocity threshold is in pixels per second, the unit of fling velocities, and is not
   * scaled by screen density.
   */
  private static final float SWIPE_VELOCITY = 300;

  private static final float SCROLL_MIN_X_DISTANCE = UtilsScreen.convertDpToPixel(Globals.context,15);
  private static final float SCROLL_MIN_Y_DISTANCE = UtilsScreen.convertDpToPixel(Globals.context,15);

  private Context context = null;
  private OnActionListener onActionListener = null;

  public GestureSwipe(Context context, OnActionListener onActionListener) {
    super();
    this.context = context;
    this.onActionListener = onActionListener;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    boolean isConsumed = false;

    // Without both events no distance can be measured, so the gesture goes to the default
    // handling.
    if (e1 == null || e2 == null) return super.onFling(e1, e2, velocityX, velocityY);

    // right to left swipe
    if(Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH && Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY && velocityX < 0) {
      // Horizontal cases are tested before vertical ones and the first match wins: if 50 dp
      // converts to 100 px, a fling moving 200 px left and 40 px down with velocityX -800 reports
      // a left swipe even when velocityY also exceeds 300.
      if (onActionListener != null) onActionListener.OnSwipeLeft();
      isConsumed = true;
    }

    // left to right swipe
    else if(Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH && Math.abs(e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY && velocityX > 0) {
      if (onActionListener != null) onActionListener.OnSwipeRight();
      isConsumed = true;
    }

    // bottom to top swipe
    else if(Math.abs(e1.getX() - e2.getX()) < SWIPE_MAX_OFF_PATH && Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY && velocityY < 0) {
      if (onActionListener != null) onActionListener.OnSwipeUp();
      isConsumed = true;
    }

    // upper to bottom swipe
    else if(Math.abs(e1.getX() - e2.getX()) < SWIPE_MAX_OFF_PATH && Math.abs(e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY && velocityY > 0) {
      if (onActionListener != null) onActionListener.OnSwipeDown();
      isConsumed = true;
    }

    // A fling that matches no direction falls through to the default handling.
    if (!isConsumed) {
      return super.onFling(e1, e2, velocityX, velocityY);
    }

    return isConsumed;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    boolean isConsumed = false;

    // The distances are the movement since the previous scroll callback, not since the touch went
    // down; vertical is checked first, so a step passing both 15 dp limits reports only a vertical
    // scroll.
    if (Math.abs(distanceY) > SCROLL_MIN_Y_DISTANCE) {
      if (onActionListener != null) onActionListener.OnScrolledVertically();
      isConsumed = true;
      return super.onScroll(e1, e2, distanceX, distanceY);
    }
    else if (Math.abs(distanceX) > SCROLL_MIN_X_DISTANCE) {
      if (onActionListener != null) onActionListener.OnScrolledHorizontally();
      isConsumed = true;
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    return isConsumed;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    if (onActionListener != null) onActionListener.OnClicked();
    // Every single tap is reported as consumed, whether or not a listener is set.
    return true;
  }

  public static interface OnActionListener {
    void OnSwipeLeft();
    void OnSwipeRight();
    void OnSwipeUp();
    void OnSwipeDown();
    void OnScrolledHorizontally();
    void OnScrolledVertically();
    void OnClicked();
  }
}
