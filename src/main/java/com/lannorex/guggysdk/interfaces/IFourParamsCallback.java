package com.lannorex.guggysdk.interfaces;

/**
 * Interface that allows users define callbacks for results.
 */
public interface IFourParamsCallback<T, Z, V, A> {
    /**
     * Delivers four results in one call; a failure goes to onError instead.
     */
    public void onComplete(T  responseT, Z responseZ, V responseV, A responseA);

    public void onError(Exception e);
}
