/*
 * Stand-in for com.sinch.verification.VerificationListener (Sinch verification SDK).
 * It is a stand-in because it is the client of a phone-verification service that is out of reach
 * here.
 */
package com.sinch.verification;

/**
 * Told, on the main looper, how a verification goes.
 */
public interface VerificationListener {

    void onInitiated(InitiationResult result);

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);
}
