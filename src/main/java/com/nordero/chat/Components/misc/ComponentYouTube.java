/*
 * Wraps a YouTubePlayerView and tracks its player through a Status value. acquire starts
 * asynchronous initialization; the success callback stores the player and a fullscreen listener,
 * and the failure callback only records the status. release frees the player and resets the state
 * to IDLE. Every control method does nothing while no player is held; if a player call throws, the
 * control releases the player and reports silently, so callers must check getStatus and call
 * acquire again.
 */
package com.nordero.chat.Components.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordero.chat.R;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsJSON;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONObject;

public class ComponentYouTube extends FrameLayout {

    private final static String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    /**
     * IDLE after release; INITIALIZING from acquire until a callback; the other two values are set
     * by the initialization callbacks.
     */
    public enum Status { IDLE, INITIALIZING, INITIALIZING_SUCCESS, INITIALIZING_FAILURE }

    private Context context;
    private YouTubePlayerView youTubePlayerView;
    private YouTubePlayer youTubePlayer;

    private Status status;
    /**
     * Mirrors the player's fullscreen callbacks rather than querying the player, and is cleared on
     * acquire and release.
     */
    private boolean isYouTubeFullScreen;

    private ImageView youtubeComponentView;

    public ComponentYouTube(@NonNull Context context) {
       this(context, null, 0);
    }

    public ComponentYouTube(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComponentYouTube(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(
                R.layout.component_youtube,
                this,
                true
        );

        youTubePlayerView = findViewById(R.id.youTubePlayerView);

        // The layout editor preview stops here, so status stays null there.
        if (isInEditMode()) {
            return;
        }

        // With no player yet, this only sets the IDLE state and clears the fields.
        release();
    }

    /**
     * The player is cleared before initializing, so the controls stay no-ops until the success
     * callback arrives.
     */
    public void acquire() {
        status = Status.INITIALIZING;
        youTubePlayer = null;
        isYouTubeFullScreen = false;
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                // A restored player is kept like a new one.
                status = Status.INITIALIZING_SUCCESS;
                youTubePlayer = player;

                // Keeps the flag in step with fullscreen changes the player makes itself, such as
                // a user toggling it.
                youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean isFullscreen) {
                        isYouTubeFullScreen = isFullscreen;
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
                // The player stays null, so the controls remain no-ops.
                status = Status.INITIALIZING_FAILURE;
                UtilsDebug.logD(TAG, "error initializing youtube: " + error.toString());
            }
        });
    }

    /**
     * A failing player release is reported but does not stop the fields from being reset.
     */
    public void release() {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.release();
            } catch (Exception e) {
                JSONObject jsonObject = new JSONObject();
                UtilsJSON.JSONObjectPut(jsonObject, "message", "error youTubePlayer.release(): " + e.toString());
                UtilsDebug.silentReport(jsonObject);
            }
        }
        status = Status.IDLE;
        youTubePlayer = null;
        isYouTubeFullScreen = false;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * A null or empty id is ignored; a failure releases the player, which leaves the status at
     * IDLE.
     */
    public void loadVideo(String videoId) {
        if (youTubePlayer != null) {
            if (videoId != null && !videoId.equals("")) {
                try {
                    youTubePlayer.loadVideo(videoId);
                } catch (Exception e) {
                    release();
                    JSONObject jsonObject = new JSONObject();
                    UtilsJSON.JSONObjectPut(jsonObject, "message", "error youTubePlayer.loadVideo(): " + e.toString());
                    UtilsJSON.JSONObjectPut(jsonObject, "videoId", videoId);
                    UtilsDebug.silentReport(jsonObject);
                }
            }
        }
    }

    /**
     * Same pattern as loadVideo: on failure the player is released and the error is reported.
     */
    public void pause() {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.pause();
            } catch (Exception e) {
                release();
                JSONObject jsonObject = new JSONObject();
                UtilsJSON.JSONObjectPut(jsonObject, "message", "error youTubePlayer.pause(): " + e.toString());
                UtilsDebug.silentReport(jsonObject);
            }
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.setFullscreen(fullscreen);
            } catch (Exception e) {
                release();
                JSONObject jsonObject = new JSONObject();
                UtilsJSON.JSONObjectPut(jsonObject, "message", "error youTubePlayer.setFullscreen(): " + e.toString());
                UtilsDebug.silentReport(jsonObject);
            }
        }
    }

    public boolean isFullScreen() {
        return isYouTubeFullScreen;
    }

    /**
     * Returns false when there is no player or when the query throws, in which case the player is
     * also released.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (youTubePlayer != null) {
            try {
                isPlaying = youTubePlayer.isPlaying();
            } catch (Exception e) {
                release();
                JSONObject jsonObject = new JSONObject();
                UtilsJSON.JSONObjectPut(jsonObject, "message", "error youTubePlayer.isPlaying(): " + e.toString());
                UtilsDebug.silentReport(jsonObject);
            }
        }
        return isPlaying;
    }
}
