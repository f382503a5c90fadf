/*
 * Lets callers supply a RequestConfiguration on demand through one getter method.
 */
package com.lannorex.guggysdk.interfaces;

import com.lannorex.guggysdk.autoresult.RequestConfiguration;

public interface IRequestConfigurationCallback {
    /**
     * Returns configuration to use
     */
    RequestConfiguration getRequestConfiguration();
}
