/*
 * Stand-in for com.facebook.FacebookException (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service or account here.
 */
package com.facebook;

/**
 * An error reported by the sign-in or sharing stand-ins.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
