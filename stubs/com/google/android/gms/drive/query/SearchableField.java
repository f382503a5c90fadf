// Stand-in for Google Play services' Drive SearchableField: the metadata fields a Drive query can
// filter on (the real queries run on Google's servers, which aren't reachable here). Here a filter
// reads the field from the local item's Metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField<T> {

    public static final SearchableField<String> TITLE = new SearchableField<String>("title") {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    abstract T valueOf(Metadata metadata);

    @Override
    public String toString() {
        return name;
    }
}
