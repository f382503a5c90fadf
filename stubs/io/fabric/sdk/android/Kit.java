/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK).
 * It is a stand-in because it is the client of a crash and analytics service that is out of
 * reach here.
 */
package io.fabric.sdk.android;

/**
 * A feature that Fabric.with turns on.
 */
public abstract class Kit {
}
