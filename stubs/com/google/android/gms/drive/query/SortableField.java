// Stand-in for Google Play services' Drive SortableField: the metadata fields a Drive query can sort
// by (the real queries run on Google's servers, which aren't reachable here). Here the sort reads
// the field from the local item's Metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.Date;

public abstract class SortableField<T extends Comparable<T>> {

    public static final SortableField<Date> CREATED_DATE = new SortableField<Date>("createdDate") {
        @Override
        Date valueOf(Metadata metadata) {
            return metadata.getCreatedDate();
        }
    };

    private final String name;

    private SortableField(String name) {
        this.name = name;
    }

    abstract T valueOf(Metadata metadata);

    @Override
    public String toString() {
        return name;
    }
}
