/*
 * Stand-in for com.facebook.share.Sharer (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook app here, so nothing is ever shared and no Result is
 * made; the type is needed by the share callbacks.
 */
package com.facebook.share;

/**
 * Something that shares content.
 */
public interface Sharer {

    /**
     * The outcome of a completed share.
     */
    final class Result {

        private Result() {}
    }
}
