/*
 * Stand-in for com.facebook.FacebookCallback (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service or account here.
 */
package com.facebook;

/**
 * The outcome of a login or share: exactly one of these is called.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
