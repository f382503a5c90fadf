/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube Android Player
 * API). It is a stand-in because the real player needs the YouTube app, which is not here.
 * This one is a plain FrameLayout: initialisation always succeeds and the player keeps the id of
 * the video it was given, without showing it.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view a player shows its video in.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private LocalPlayer player = null;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call makes a new player and reports it, not restored, through the main looper.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final LocalPlayer newPlayer = new LocalPlayer();
        player = newPlayer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, newPlayer, false);
            }
        });
    }

    /**
     * For a test or host: the id of the video the current player was last given, or null.
     */
    public String getCuedVideoId() {
        return player == null ? null : player.videoId;
    }

    private static final class LocalPlayer implements YouTubePlayer {

        private String videoId = null;
        private boolean playing = false;
        private boolean released = false;
        private OnFullscreenListener fullscreenListener = null;

        private void checkNotReleased() {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
        }

        @Override
        public void release() {
            checkNotReleased();
            released = true;
            playing = false;
        }

        @Override
        public void loadVideo(String videoId) {
            checkNotReleased();
            this.videoId = videoId;
            playing = true;
        }

        @Override
        public void pause() {
            checkNotReleased();
            playing = false;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkNotReleased();
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
        }

        @Override
        public boolean isPlaying() {
            checkNotReleased();
            return playing;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            checkNotReleased();
            fullscreenListener = listener;
        }
    }
}
