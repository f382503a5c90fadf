/*
 * Stand-in for com.pushwoosh.function.Callback (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 */
package com.pushwoosh.function;

import com.pushwoosh.exception.PushwooshException;

/**
 * Told the outcome of a call, on the main looper.
 */
public interface Callback<T, E extends PushwooshException> {

    void process(Result<T, E> result);
}
