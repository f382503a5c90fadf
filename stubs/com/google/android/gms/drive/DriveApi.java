// Stand-in for Google Play services' DriveApi (Drive.DriveApi): new contents, the app folder and
// handles to files and folders (the real API syncs through the Play services app with Google's
// servers, which aren't reachable here). Here everything lives in the local app folder directory,
// see Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {

    /**
     * Empty contents backed by a new scratch file in the app folder directory.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContentsResult result;
        try {
            File contentsFile = DriveStore.newContentsFile(DriveStore.root(client));
            result = new DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(contentsFile, true));
        } catch (IOException e) {
            result = new DriveContentsResult(Status.error(e.toString()), null);
        }
        return new PendingResult<DriveContentsResult>(result);
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(DriveStore.idOf(DriveStore.root(client), DriveStore.root(client)));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
        return new DriveFolder(driveId);
    }

    public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
        return new DriveFile(driveId);
    }

    /**
     * The local directory is the only copy, so it is always in sync.
     */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    public static final class DriveContentsResult implements Result {

        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Null when the status is a failure.
         */
        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    public static final class MetadataBufferResult implements Result {

        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Null when the status is a failure.
         */
        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }

        public void release() {
            if (metadataBuffer != null) {
                metadataBuffer.release();
            }
        }
    }
}
