/*
 * Stand-in for com.facebook.login.LoginResult (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook account here, so no login succeeds and none of these is
 * made; the type is needed by the login callback.
 */
package com.facebook.login;

/**
 * The outcome of a successful login.
 */
public class LoginResult {

    private LoginResult() {}
}
