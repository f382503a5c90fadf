// Stand-in for Google Play services' Scope: an OAuth scope a GoogleApiClient asks for (the real one
// is granted through the Play services app, which isn't on this machine).
package com.google.android.gms.common.api;

/**
 * A scope URI, kept as given.
 */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
