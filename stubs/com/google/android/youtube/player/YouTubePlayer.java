/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer (YouTube Android Player API).
 * It is a stand-in because the real player needs the YouTube app, which is not here.
 */
package com.google.android.youtube.player;

/**
 * Controls the video in a YouTubePlayerView. Any call after release() throws
 * IllegalStateException.
 */
public interface YouTubePlayer {

    /**
     * What gives out players: the YouTubePlayerView.
     */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    void release();

    /**
     * Cues the video and starts playing it.
     */
    void loadVideo(String videoId);

    void pause();

    /**
     * Tells the fullscreen listener of the new state.
     */
    void setFullscreen(boolean fullscreen);

    boolean isPlaying();

    void setOnFullscreenListener(OnFullscreenListener listener);
}
