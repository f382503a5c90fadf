/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android
 * Player API). It is a stand-in because the real player needs the YouTube app, which is not here.
 */
package com.google.android.youtube.player;

/**
 * The outcome of a player initialisation.
 */
public enum YouTubeInitializationResult {
    SUCCESS
}
