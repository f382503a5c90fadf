/*
 * Stand-in for com.pushwoosh.exception.RegisterForPushNotificationsException (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 */
package com.pushwoosh.exception;

/**
 * An error reported by the push stand-in when registering for pushes.
 */
public class RegisterForPushNotificationsException extends PushwooshException {

    public RegisterForPushNotificationsException(String message) {
        super(message);
    }
}
