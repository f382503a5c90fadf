/*
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK).
 * It is a stand-in because it is the client of a crash and analytics service that is out of
 * reach here. It keeps the kits it was started with in memory.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the given kits for the process.
 */
public class Fabric {

    private static Fabric instance = null;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {}

    /**
     * Later calls add their kits to the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) instance = new Fabric();
        Collections.addAll(instance.kits, kits);
        return instance;
    }

    /**
     * The started kit of this type, or null if none was started.
     */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (instance == null) return null;
        for (Kit kit : instance.kits) {
            if (type.isInstance(kit)) return type.cast(kit);
        }
        return null;
    }
}
