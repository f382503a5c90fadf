/*
 * Stand-in for com.sinch.verification.InitiationResult (Sinch verification SDK).
 * It is a stand-in because it is the client of a phone-verification service that is out of reach
 * here.
 */
package com.sinch.verification;

/**
 * Tells that the code for a number has been sent.
 */
public class InitiationResult {

    InitiationResult() {}
}
