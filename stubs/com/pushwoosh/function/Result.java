/*
 * Stand-in for com.pushwoosh.function.Result (Pushwoosh push SDK 5).
 * It is a stand-in because the 5.x API used here is not served and the Pushwoosh servers are out
 * of reach.
 */
package com.pushwoosh.function;

import com.pushwoosh.exception.PushwooshException;

/**
 * The outcome of a call: its data on success, its exception on failure.
 */
public class Result<T, E extends PushwooshException> {

    private final T data;
    private final E exception;

    private Result(T data, E exception) {
        this.data = data;
        this.exception = exception;
    }

    public static <T, E extends PushwooshException> Result<T, E> fromData(T data) {
        return new Result<>(data, null);
    }

    public static <T, E extends PushwooshException> Result<T, E> fromException(E exception) {
        return new Result<>(null, exception);
    }

    public boolean isSuccess() {
        return exception == null;
    }

    public T getData() {
        return data;
    }

    public E getException() {
        return exception;
    }
}
