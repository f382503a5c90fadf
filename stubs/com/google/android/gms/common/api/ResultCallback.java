// Stand-in for Google Play services' ResultCallback: receives the result of a PendingResult
// (the real results come from the Play services app, which isn't on this machine).
package com.google.android.gms.common.api;

/**
 * Called once, on the main thread, when the result of an API call is ready.
 */
public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
