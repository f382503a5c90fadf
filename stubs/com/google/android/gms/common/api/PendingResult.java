// Stand-in for Google Play services' PendingResult: the eventual result of an API call
// (the real one waits on the Play services app, which isn't on this machine). Here the call has
// already done its work locally, and the result is delivered to the callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds the result the stand-in computed when the call was made. setResultCallback never calls
 * back synchronously: the callback is posted to the main looper, as the real client does, so code
 * that registers listeners right after the call still sees them in place.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
