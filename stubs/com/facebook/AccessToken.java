/*
 * Stand-in for com.facebook.AccessToken (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service or account here, so no login ever yields a
 * token and the current one stays null.
 */
package com.facebook;

import java.util.Date;

/**
 * A sign-in token with its expiry time.
 */
public class AccessToken {

    private static AccessToken currentAccessToken = null;

    private final String token;
    private final Date expires;

    public AccessToken(String token, Date expires) {
        this.token = token;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public boolean isExpired() {
        return expires == null || !new Date().before(expires);
    }
}
