/*
 * Stand-in for com.google.devtools.build.android.desugar.runtime.ThrowableExtension (the runtime
 * that the Android build's desugaring step adds to an app). It is a stand-in because that runtime
 * is injected by the build tools, not served as a library.
 */
package com.google.devtools.build.android.desugar.runtime;

/**
 * Helpers for Throwable calls rewritten by desugaring.
 */
public final class ThrowableExtension {

    private ThrowableExtension() {}

    /**
     * Prints the throwable and its causes to standard error.
     */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
