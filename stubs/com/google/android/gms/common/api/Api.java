// Stand-in for Google Play services' Api: names one API (Drive, Plus, location, app indexing) that
// a GoogleApiClient is built with (the real one is served by the Play services app, which isn't on
// this machine).
package com.google.android.gms.common.api;

/**
 * An API handle, compared by identity. The name only serves logging.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
