// Stand-in for Google Play services' DriveId: identifies a Drive file or folder (the real id names
// an item on Google's servers, which aren't reachable here). Here it is the item's path inside the
// local app folder directory, "" for the app folder itself.
package com.google.android.gms.drive;

public final class DriveId {

    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + resourceId;
    }
}
