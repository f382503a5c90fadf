/*
 * Touch handling for TextViews showing CustomSpanClickable spans, shared through a single
 * instance. A down press on a span marks it pressed and schedules a synthetic up after the
 * long-press timeout. Moving off the span, or a cancel, drops the press. An up calls onLongClick
 * if the timer fired and onClick otherwise. The pressed span, handler and flag are instance
 * fields, so every TextView using this instance shares one press state.
 */
package com.nordero.chat.Misc;

import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class CustomLinkMovementMethod extends ArrowKeyMovementMethod {

    /**
     * The JVM builds the instance when getInstance first touches Holder, and class initialisation
     * runs only once.
     */
    private static class Holder {
        static final CustomLinkMovementMethod instance = new CustomLinkMovementMethod();
    }

    private CustomLinkMovementMethod() {}

    public static CustomLinkMovementMethod getInstance() {
        return Holder.instance;
    }

    CustomSpanClickable pressedSpan = null;
    Handler handler = null;
    boolean isLongClick = false;

    @Override
    public boolean onTouchEvent(final TextView textView, final Spannable spannable, final MotionEvent event) {
        boolean status = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = getPressedSpan(textView, spannable, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);

                handler = new Handler();
                // The copy gives the delayed runnable its own event, which it turns into an up,
                // feeds back through this method and then recycles.
                final MotionEvent upEvent = MotionEvent.obtain(event);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isLongClick = true;
                        upEvent.setAction(MotionEvent.ACTION_UP);
                        onTouchEvent(textView, spannable, upEvent);
                        upEvent.recycle();
                    }
                }, ViewConfiguration.getLongPressTimeout());
                // Cleared after scheduling; only the runnable sets it, once the timeout passes.
                isLongClick = false;

                // Re-setting the same text forces the view to redraw with the span's new pressed
                // state.
                textView.setText(textView.getText());
            }
            status = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            CustomSpanClickable touchedSpan = getPressedSpan(textView, spannable, event);
            // Moving onto another span or off all spans drops the press and its pending timer, so
            // the later up does nothing.
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                handler.removeCallbacksAndMessages(null);
                handler = null;
                isLongClick = false;
            }
            status = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                // True only when this up came from the delayed runnable. A real up arriving
                // afterwards finds pressedSpan already null and is ignored.
                if (isLongClick) {
                    pressedSpan.onLongClick(textView);
                } else {
                    pressedSpan.onClick(textView);
                }
                pressedSpan = null;
                handler.removeCallbacksAndMessages(null);
                handler = null;
                isLongClick = false;

                textView.setText(textView.getText());
                super.onTouchEvent(textView, spannable, event);
                status = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                handler.removeCallbacksAndMessages(null);
                handler = null;
                isLongClick = false;

                if (event.getSource() != InputDevice.SOURCE_UNKNOWN) {
                    textView.setText(textView.getText());
                }
                super.onTouchEvent(textView, spannable, event);
                status = false;
            }
        }

        textView.invalidate();
        return status;
    }

    /**
     * Maps the touch to a character offset: view coordinates minus total padding plus scroll give
     * layout coordinates, from which come the line and then the offset. getSpans over the empty
     * range returns the clickable spans at that offset, and the first one is used.
     */
    private CustomSpanClickable getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        CustomSpanClickable[] link = spannable.getSpans(off, off, CustomSpanClickable.class);
        CustomSpanClickable touchedSpan = null;
        if (link.length > 0) {
            touchedSpan = link[0];
        }
        return touchedSpan;
    }

}
