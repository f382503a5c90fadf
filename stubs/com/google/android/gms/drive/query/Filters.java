// Stand-in for Google Play services' Drive Filters: builds query conditions (the real queries run
// on Google's servers, which aren't reachable here).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {

    private Filters() {
    }

    /**
     * Items whose field equals the value exactly (case-sensitive for text).
     */
    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return new Filter() {
            @Override
            boolean matches(Metadata metadata) {
                T fieldValue = field.valueOf(metadata);
                return fieldValue == null ? value == null : fieldValue.equals(value);
            }
        };
    }
}
