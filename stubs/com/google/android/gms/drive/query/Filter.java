// Stand-in for Google Play services' Drive query Filter: one condition of a Drive query (the real
// queries run on Google's servers, which aren't reachable here). Here it is tested against the
// local item's Metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Made by Filters.
 */
public abstract class Filter {

    Filter() {
    }

    abstract boolean matches(Metadata metadata);
}
