/*
 * A RelativeLayout that notifies its listener once, on the first measure pass where both width and
 * height specs are non-negative, and passes itself so the caller can act once it has been
 * measured. The listener must be set before that pass. Later passes only increase the counter and
 * never notify again.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {
    public interface OnActionListener {
        public void onViewReady(View view);
    }

    private int counterOnViewReady = 0;
    private OnActionListener onActionListener;

    public CustomRelativeLayout(Context context) {
        this(context, null, 0);
    }

    public CustomRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A MeasureSpec keeps its mode in the top bits, and AT_MOST sets the sign bit. Only
        // UNSPECIFIED and EXACTLY specs pass this check, so AT_MOST passes neither count nor
        // notify.
        if (widthMeasureSpec >= 0 && heightMeasureSpec >= 0) {
            counterOnViewReady++;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Notify only on the first measure pass
            if (onActionListener != null && counterOnViewReady == 1) {
                onActionListener.onViewReady(this);
            }
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
