package com.lannorex.guggysdk.interfaces;

/**
 * Interface that allows users define callbacks for results.
 */
public interface ICallback<T> {
    /**
     * Delivers the result; a failure goes to onError instead.
     */
    public void onComplete(T response);

    public void onError(Exception e);
}
