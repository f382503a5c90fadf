// Stand-in for Google Play services' Drive SortOrder: the order of a query's results (the real
// queries run on Google's servers, which aren't reachable here). Here it sorts the local items.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Fields are compared in the order they were added; items missing a value come last.
 */
public final class SortOrder {

    private final List<SortableField<?>> fields;
    private final List<Boolean> descending;

    private SortOrder(Builder builder) {
        this.fields = new ArrayList<>(builder.fields);
        this.descending = new ArrayList<>(builder.descending);
    }

    Comparator<Metadata> comparator() {
        return new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                for (int i = 0; i < fields.size(); i++) {
                    int result = compareField(fields.get(i), a, b);
                    if (result != 0) {
                        return descending.get(i) ? -result : result;
                    }
                }
                return 0;
            }
        };
    }

    private static <T extends Comparable<T>> int compareField(SortableField<T> field, Metadata a, Metadata b) {
        T valueA = field.valueOf(a);
        T valueB = field.valueOf(b);
        if (valueA == null || valueB == null) {
            return valueA == valueB ? 0 : (valueA == null ? 1 : -1);
        }
        return valueA.compareTo(valueB);
    }

    public static final class Builder {

        private final List<SortableField<?>> fields = new ArrayList<>();
        private final List<Boolean> descending = new ArrayList<>();

        public Builder addSortDescending(SortableField<?> field) {
            fields.add(field);
            descending.add(true);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(this);
        }
    }
}
