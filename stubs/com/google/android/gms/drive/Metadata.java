// Stand-in for Google Play services' Drive Metadata: title, size and dates of one Drive item (the
// real metadata comes from Google's servers, which aren't reachable here). Here it is read from
// the local app folder directory.
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {

    private final DriveId driveId;
    private final String title;
    private final Date createdDate;
    private final long fileSize;

    Metadata(DriveId driveId, String title, Date createdDate, long fileSize) {
        this.driveId = driveId;
        this.title = title;
        this.createdDate = createdDate;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Size in bytes; 0 for a folder.
     */
    public long getFileSize() {
        return fileSize;
    }
}
