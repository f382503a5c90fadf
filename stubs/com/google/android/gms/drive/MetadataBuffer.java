// Stand-in for Google Play services' MetadataBuffer: the Metadata entries a query or listing
// returned (the real buffer holds data sent by the Play services app, which isn't on this machine).
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of metadata that is emptied by release().
 */
public final class MetadataBuffer {

    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    public void release() {
        items.clear();
    }
}
