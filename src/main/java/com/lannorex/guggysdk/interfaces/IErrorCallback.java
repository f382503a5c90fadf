package com.lannorex.guggysdk.interfaces;

/**
 * Interface that allows users be told when a request fails.
 */
public interface IErrorCallback {
    public void onError(Exception e);
}
