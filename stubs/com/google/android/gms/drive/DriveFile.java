// Stand-in for Google Play services' DriveFile: opens and deletes one Drive file (the real file is
// on Google's servers, which aren't reachable here). Here it is a file under the local app folder
// directory, see Drive.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class DriveFile {

    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * Contents reading the stored file. The file is local, so the whole of it is "downloaded" at
     * once: a listener hears a single progress report of its full size.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        File file = DriveStore.fileOf(client, driveId);
        if (!file.isFile()) {
            return new PendingResult<DriveApi.DriveContentsResult>(
                    new DriveApi.DriveContentsResult(Status.error("No such file: " + driveId), null));
        }
        if (listener != null) {
            listener.onProgress(file.length(), file.length());
        }
        return new PendingResult<DriveApi.DriveContentsResult>(
                new DriveApi.DriveContentsResult(Status.RESULT_SUCCESS, new DriveContents(file, false)));
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        File file = DriveStore.fileOf(client, driveId);
        if (DriveStore.deleteFile(file)) {
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
        return new PendingResult<Status>(Status.error("Cannot delete " + driveId));
    }

    public interface DownloadProgressListener {

        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
