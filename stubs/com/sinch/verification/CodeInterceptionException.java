/*
 * Stand-in for com.sinch.verification.CodeInterceptionException (Sinch verification SDK).
 * It is a stand-in because it is the client of a phone-verification service that is out of reach
 * here.
 */
package com.sinch.verification;

/**
 * The code could not be read from the incoming SMS or call; the user can still type it.
 */
public class CodeInterceptionException extends Exception {

    public CodeInterceptionException(String message) {
        super(message);
    }
}
