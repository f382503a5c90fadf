// Stand-in for Google Play services' Task: the eventual result of an asynchronous call such as a
// Firebase sign-in (the real one is completed by the Play services app or Google's servers, which
// aren't reachable here). A local stand-in completes it through TaskCompletionSource.
package com.google.android.gms.tasks;

/**
 * A result that completes once, either with a value or with an exception.
 */
public abstract class Task<TResult> {

    public abstract boolean isComplete();

    /**
     * True when the task completed with a value rather than an exception.
     */
    public abstract boolean isSuccessful();

    /**
     * The value of a successful task. Throws IllegalStateException while the task is still
     * running, or one wrapping the failure when it failed.
     */
    public abstract TResult getResult();

    /**
     * The failure, or null while running or after success.
     */
    public abstract Exception getException();

    /**
     * The listener is called on the main looper once the task completes, or soon after this call
     * when it already has.
     */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
