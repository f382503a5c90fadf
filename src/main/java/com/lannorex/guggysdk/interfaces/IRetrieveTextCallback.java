package com.lannorex.guggysdk.interfaces;

/**
 * Supplies the text to create a result for.
 */
public interface IRetrieveTextCallback {
    /**
     * Returns the current text, or null when there is none.
     */
    String getText();
}
