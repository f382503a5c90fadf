// Stand-in for Google Play services' DriveFolder: creates, lists and queries the items of a Drive
// folder (the real folder is on Google's servers, which aren't reachable here). Here the folder is
// a directory under the local app folder directory, see Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Each call does its work on the calling thread; only the result callback goes to the main looper.
 */
public final class DriveFolder {

    private static final String UNTITLED = "Untitled";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * Commits the contents (closing their streams) and stores them here under the change set's
     * title and MIME type.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents driveContents) {
        DriveFileResult result;
        try {
            File folder = folderDirectory(client);
            File contentsFile = driveContents.commit();
            File created = DriveStore.createFile(folder, titleOf(changeSet), changeSet.getMimeType(), contentsFile);
            result = new DriveFileResult(Status.RESULT_SUCCESS, new DriveFile(DriveStore.idOf(DriveStore.root(client), created)));
        } catch (IOException e) {
            result = new DriveFileResult(Status.error(e.toString()), null);
        }
        return new PendingResult<DriveFileResult>(result);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveFolderResult result;
        try {
            File created = DriveStore.createFolder(folderDirectory(client), titleOf(changeSet));
            result = new DriveFolderResult(Status.RESULT_SUCCESS, new DriveFolder(DriveStore.idOf(DriveStore.root(client), created)));
        } catch (IOException e) {
            result = new DriveFolderResult(Status.error(e.toString()), null);
        }
        return new PendingResult<DriveFolderResult>(result);
    }

    /**
     * The direct children, in name order.
     */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        DriveApi.MetadataBufferResult result;
        try {
            List<Metadata> children = DriveStore.children(DriveStore.root(client), folderDirectory(client));
            result = new DriveApi.MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(children));
        } catch (IOException e) {
            result = new DriveApi.MetadataBufferResult(Status.error(e.toString()), null);
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(result);
    }

    /**
     * The direct children that pass the query's filters, in the query's sort order.
     */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        DriveApi.MetadataBufferResult result;
        try {
            List<Metadata> children = DriveStore.children(DriveStore.root(client), folderDirectory(client));
            result = new DriveApi.MetadataBufferResult(Status.RESULT_SUCCESS, new MetadataBuffer(query.apply(children)));
        } catch (IOException e) {
            result = new DriveApi.MetadataBufferResult(Status.error(e.toString()), null);
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(result);
    }

    private File folderDirectory(GoogleApiClient client) throws IOException {
        File folder = DriveStore.fileOf(client, driveId);
        if (!folder.isDirectory()) {
            throw new IOException("No such folder: " + driveId);
        }
        return folder;
    }

    private static String titleOf(MetadataChangeSet changeSet) {
        return changeSet.getTitle() != null ? changeSet.getTitle() : UNTITLED;
    }

    public static final class DriveFileResult implements Result {

        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Null when the status is a failure.
         */
        public DriveFile getDriveFile() {
            return driveFile;
        }
    }

    public static final class DriveFolderResult implements Result {

        private final Status status;
        private final DriveFolder driveFolder;

        DriveFolderResult(Status status, DriveFolder driveFolder) {
            this.status = status;
            this.driveFolder = driveFolder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /**
         * Null when the status is a failure.
         */
        public DriveFolder getDriveFolder() {
            return driveFolder;
        }
    }
}
