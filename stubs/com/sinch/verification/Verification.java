/*
 * Stand-in for com.sinch.verification.Verification (Sinch verification SDK).
 * It is a stand-in because it is the client of a phone-verification service that is out of reach
 * here.
 */
package com.sinch.verification;

/**
 * One verification of one phone number.
 */
public interface Verification {

    /**
     * Sends a new code to the number.
     */
    void initiate();

    /**
     * Checks the code the user entered.
     */
    void verify(String code);
}
