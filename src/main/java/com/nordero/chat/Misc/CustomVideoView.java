package com.nordero.chat.Misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells its listener when playback is started or paused, whether by code or by the
 * media controller's buttons.
 */
public class CustomVideoView extends VideoView {

    private static final String TAG = "CustomVideoView";

    public interface OnActionListener {
        void onStart();
        void onPause();
    }

    private OnActionListener onActionListener = null;

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is told after the player was asked to start, so playback may still be
     * preparing when onStart runs.
     */
    @Override
    public void start() {
        super.start();
        if (onActionListener != null) {
            onActionListener.onStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (onActionListener != null) {
            onActionListener.onPause();
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }
}
