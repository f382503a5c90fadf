// Stand-in for Google Play services' Drive Query: filters and sort order of a folder query (the real
// queries run on Google's servers, which aren't reachable here). Here DriveFolder applies it to the
// folder's local items.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All filters must match. Without a sort order the items keep the order they came in.
 */
public final class Query {

    private final List<Filter> filters;
    private final SortOrder sortOrder;

    private Query(Builder builder) {
        this.filters = new ArrayList<>(builder.filters);
        this.sortOrder = builder.sortOrder;
    }

    /**
     * Stand-in plumbing: the items that pass every filter, sorted.
     */
    public List<Metadata> apply(List<Metadata> items) {
        List<Metadata> result = new ArrayList<>();
        for (Metadata item : items) {
            boolean isMatch = true;
            for (Filter filter : filters) {
                if (!filter.matches(item)) {
                    isMatch = false;
                    break;
                }
            }
            if (isMatch) {
                result.add(item);
            }
        }
        if (sortOrder != null) {
            Collections.sort(result, sortOrder.comparator());
        }
        return result;
    }

    public static final class Builder {

        private final List<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder = null;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(this);
        }
    }
}
