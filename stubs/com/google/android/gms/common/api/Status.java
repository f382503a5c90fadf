// Stand-in for Google Play services' Status: the status code and message of one API call
// (the real one is sent back by the Play services app, which isn't on this machine).
package com.google.android.gms.common.api;

/**
 * A status code with an optional message. Code 0 means success; the stand-ins use 13 for a call
 * that failed locally, with the reason in the message.
 */
public final class Status implements Result {

    private static final int CODE_SUCCESS = 0;
    private static final int CODE_ERROR = 13;

    /**
     * Shared success status for calls that completed.
     */
    public static final Status RESULT_SUCCESS = new Status(CODE_SUCCESS);

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /**
     * A failed status whose message says what went wrong locally.
     */
    public static Status error(String statusMessage) {
        return new Status(CODE_ERROR, statusMessage);
    }

    /**
     * A Status is its own result.
     */
    @Override
    public Status getStatus() {
        return this;
    }

    public boolean isSuccess() {
        return statusCode <= CODE_SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Null when the call gave no message.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
