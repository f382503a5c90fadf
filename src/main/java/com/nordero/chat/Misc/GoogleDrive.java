/*
 * Backs up the app's local chat directory to the Drive app folder and restores it from there,
 * using one Drive client that all callers share. getInstance hands out a single object that builds
 * the client once. connect, the connection callbacks and handleOnActivityResult together handle
 * sign-in and report the outcome to an OnConnectListener. backup() saves a token, zips the chat
 * directory into a file beside it, uploads the zip and prunes older copies. restore() requests a
 * sync, downloads the newest copy and unzips it into the directory. Most Drive operations return a
 * Promise fulfilled later from a result callback, with null or false meaning failure, so the
 * chained steps check for those values and throw.
 */
package com.nordero.chat.Misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordero.chat.DataAccessLayer.DataAccessLayerBackupAdd;
import com.nordero.chat.DataBase.DataBaseUserToken;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableReject;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsFile;
import com.nordero.chat.Utils.UtilsJSON;
import com.nordero.chat.Utils.UtilsLocalStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.plus.Plus;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class implements both connection callback interfaces itself. The client registers the object
 * that first builds it, so connection events reach that instance and its onConnectListener.
 */
public class GoogleDrive implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * A stored settings counter at or above this value turns on the extra copy to external storage
     * during backup(); see isCopyBackupToSDCardEnabled.
     */
    public static final int COPY_BACKUP_TO_SDCARD_ENABLE_COUNTER = 8;
    /**
     * How many of the newest app-folder files titled BACKUP_FILE_NAME deleteExtraFiles keeps. The
     * value is read at each prune, so a change takes effect on the next backup.
     */
    public static int KEEP_BACKUP_FILES_NUMBER = 2;
    /**
     * Used both as the local zip's file name and as the Drive title that uploads set and searches
     * match exactly.
     */
    public static String BACKUP_FILE_NAME = "nordero_chats_backup.zip";

    /**
     * Schedule codes. backup() copies whatever int is stored under backup/backupPeriod into the
     * token, and -1 when nothing is stored, which matches none of these.
     */
    public static int BACKUP_WHEN_PRESSED = 0;
    public static int BACKUP_DAILY = 1;
    public static int BACKUP_WEEKLY = 2;
    public static int BACKUP_MONTHLY = 3;
    public static int BACKUP_OFF = 4;
    public static int BACKUP_IN_30 = 5;

    /**
     * Network codes. backup() copies the int stored under backup/backupWifi into the token in the
     * same way, with -1 when it is unset.
     */
    public static int BACKUP_OVER_WIFI_ONLY = 0;
    public static int BACKUP_OVER_ANY_NETWORK = 1;

    private static final String TAG = "GoogleDrive";

    /**
     * Request code for the code which has to start Google Drive Activity
     */
    public static final int DRIVE_REQUEST_CODE_RESOLUTION = 989898;

    /**
     * Context to be used for resolving connection
     */
    private Context context;

    /**
     * GoogleApiClient object
     */
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Callback to be called when connected to google drive via onConnected method
     */
    public OnConnectListener onConnectListener = null;

    /**
     * The single instance handed out by getInstance. It is created on the first call and never
     * replaced, so its context changes only through updateContext.
     */
    private static GoogleDrive instance = null;

    /**
     * The folder under the app's files dir that backup zips and restore unzips into. It ends with
     * a slash.
     */
    private String chatDirectoryPath;
    /**
     * The local zip location shared by the backup upload and the restore download. backup deletes
     * the file after a successful upload, and restore deletes it after extracting.
     */
    private String zipPath;

    /**
     * Default constructor for the GoogleDrive class.
     * This creates the Google Api client. and adds the required APIs, SCOPE and listeners
     *
     * @param context Instance of the current object required to start the Google Drive resolution activity
     */
    protected GoogleDrive(Context context) {
        this.context = context;

        // The zip goes into the parent of the chat directory, so it is never inside the folder
        // being zipped. For example, a files dir of /data/x/files gives a chat dir of
        // /data/x/files/dbf_ver_1/ and a zip at /data/x/files/nordero_chats_backup.zip.
        chatDirectoryPath = context.getFilesDir() + "/dbf_ver_1/";
        File chatDirectory = new File(chatDirectoryPath);
        zipPath = chatDirectory.getParent() + "/" + BACKUP_FILE_NAME;

        // The client is static, so only the first construction builds it and binds its callbacks
        // to that object. The client is built but not connected; connect() or showUsersPicker
        // starts the connection.
        if (mGoogleApiClient == null) {
            /** If the Api client is null, create it */
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addApi(Plus.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Creates the singleton lazily. The context is used only on the first call. Later callers get
     * the same object with its original context unless updateContext is called.
     */
    public static GoogleDrive getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleDrive(context);
        }

        return instance;
    }

    /**
     * Connect the GoogleApiClient
     */
    public static void connect() {
        // Static and relies on the client built by the constructor, so getInstance must have run
        // first. The result arrives later through onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /**
     * It calls this function when connection attempts succeeds
     *
     * @param connectionHint Connection Hints
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs after any successful connect, including the reconnect that handleOnActivityResult
        // starts after a resolution. The listener receives the signed-in account name from
        // getAccountName.
        UtilsDebug.logD(TAG, "Google Drive connected!");
        /** If connection listener is attached, then call the onSuccess method passing the account name */
        if (onConnectListener != null) {
            onConnectListener.onSuccess(getAccountName());
        }
    }

    /**
     * Called when the connection is suspended; only logs it
     *
     * @param cause Reason of suspension
     */
    @Override
    public void onConnectionSuspended(int cause) {
        UtilsDebug.logD(TAG, "Google Drive connection suspended!");
    }

    /**
     * Called when the connection attempt fails. If the context passed in constructor is an Activity, then it launches a Google Drive Resolution Activity with passed request code - if available otherwise, it displays an error dialog and calls the onFailure method defined in onConnectListener
     *
     * @param result The connection result received from google drive
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        UtilsDebug.logD(TAG, "GoogleApiClient connection failed: " + result.toString());
        // A non-Activity context can neither start a resolution screen nor show a dialog, so the
        // listener is only told of the failure.
        if (!(context instanceof Activity)) {
            if (onConnectListener != null) {
                onConnectListener.onFailure();
            }
            return;
        }

        Activity activity = (Activity) context;
        // With no resolution available, the user cannot fix the error from here. The localized
        // dialog explains the error and the listener is told of the failure.
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(activity, result.getErrorCode(), 0)
                    .show();
            if (onConnectListener != null) {
                onConnectListener.onFailure();
            }
            return;
        }
        try {
            // Once the resolution starts, the outcome arrives through handleOnActivityResult.
            // If the resolution cannot start, the listener is told of the failure.
            result.startResolutionForResult(activity, DRIVE_REQUEST_CODE_RESOLUTION);
        } catch (Exception e) {
            // Unable to start the resolution activity
            UtilsDebug.logD(TAG, "Exception while starting resolution activity");
            if (onConnectListener != null) {
                onConnectListener.onFailure();
            }
        }
    }

    /**
     * Must be called from the hosting Activity's onActivityResult, or a finished resolution goes
     * nowhere. Other request codes are ignored. On RESULT_OK it reconnects unless a connect is
     * already in progress, and success then arrives through onConnected. Any other result code
     * reports failure to the listener.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DRIVE_REQUEST_CODE_RESOLUTION) {
            if (resultCode == Activity.RESULT_OK) {
                if (!mGoogleApiClient.isConnecting()) {
                    mGoogleApiClient.connect();
                }
            } else {
                if (onConnectListener != null) {
                    onConnectListener.onFailure();
                }
            }
        }
    }

    /**
     * Uploads a string as a plain-text file titled fileName plus ".txt", so "notes" becomes
     * "notes.txt". A null folder id means the app folder. The promise is fulfilled with the new
     * file's DriveId, or with null if the contents can't be created, writing throws or createFile
     * fails. It resolves only after both nested callbacks have run.
     */
    public Promise createNewTextFile(final DriveId folderDriveId, final String fileName, final String data) {
        final Promise promise = new Promise();
        Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(final DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                    UtilsDebug.logD(TAG, "Error while trying to create new file contents");
                    promise.fulfill(null);
                    return;
                }

                final DriveContents driveContents = result.getDriveContents();

                BufferedWriter writer = null;
                try {
                    OutputStream outputStream = driveContents.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                    // The text is written and flushed into the Drive contents before createFile
                    // receives those contents, so the whole string is in place for the new file.
                    writer.write(data);
                    writer.flush();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(fileName + ".txt")
                            .setMimeType("text/plain")
                            .build();

                    DriveFolder folder;
                    if (folderDriveId == null) {
                        folder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
                    }
                    else {
                        folder = Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId);
                    }

                    folder.createFile(mGoogleApiClient, changeSet, driveContents)
                            .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                @Override
                                public void onResult(DriveFolder.DriveFileResult driveFileResult) {
                                    DriveId newFileId = null;
                                    if (driveFileResult.getStatus().isSuccess()) {
                                        newFileId = driveFileResult.getDriveFile().getDriveId();
                                        UtilsDebug.logD(TAG, "Created a file in App Folder: " + newFileId);
                                    }

                                    else {
                                        UtilsDebug.logD(TAG, "Error while trying to create the file");
                                    }

                                    promise.fulfill(newFileId);
                                }
                            });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    promise.fulfill(null);
                }
                finally {
                    if (writer !=null) {
                        try {
                            writer.close();
                        }
                        catch (IOException e) {
                            //ignore
                        }
                    }
                }
            }
        });

        return promise;
    }

    /**
     * Uploads a local file byte for byte. Unlike createNewTextFile, it uses fileName as the title
     * with no extension added and takes the MIME type from the caller. backup() calls it with a
     * null folder, meaning the app folder, and the zip path. It fulfills with the new DriveId, or
     * with null when the contents can't be made, the source can't be read or the create fails.
     */
    public Promise createNewFile(final DriveId folderDriveId, final String fileName, final String mimeType, final String sourcePath) {
        final Promise promise = new Promise();
        Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(final DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                    UtilsDebug.logD(TAG, "Error while trying to create new file contents");
                    promise.fulfill(null);
                    return;
                }

                final DriveContents driveContents = result.getDriveContents();

                FileInputStream fileInputStream = null;
                OutputStream outputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    outputStream = driveContents.getOutputStream();
                    fileInputStream = new FileInputStream(sourcePath);
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads the whole source into memory in 1024-byte chunks and then writes it to
                    // the Drive contents in a single write, so memory use grows with the file
                    // size.
                    while (-1 != (len = fileInputStream.read(buffer))) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }

                    byte[] fileData = byteArrayOutputStream.toByteArray();
                    outputStream.write(fileData);

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(fileName)
                            .setMimeType(mimeType)
                            .build();

                    DriveFolder folder;
                    if (folderDriveId == null) {
                        folder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
                    }
                    else {
                        folder = Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId);
                    }

                    folder.createFile(mGoogleApiClient, changeSet, driveContents)
                            .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                @Override
                                public void onResult(DriveFolder.DriveFileResult driveFileResult) {
                                    DriveId newFileId = null;
                                    if (driveFileResult.getStatus().isSuccess()) {
                                        newFileId = driveFileResult.getDriveFile().getDriveId();
                                        UtilsDebug.logD(TAG, "Created a file in App Folder: " + newFileId);
                                    }

                                    else {
                                        UtilsDebug.logD(TAG, "Error while trying to create the file");
                                    }

                                    promise.fulfill(newFileId);
                                }
                            });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    promise.fulfill(null);
                }
                finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            //ignore
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            //ignore
                        }
                    }

                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            //ignore
                        }
                    }
                }
            }
        });

        return promise;
    }

    /**
     * Finds the children of a folder (the app folder when the id is null) whose title equals
     * fileName exactly, newest first. It fulfills with a JSONArray of objects holding driveId (a
     * DriveId object, not a string), fileSize, title and createdDate. The array is empty when the
     * buffer has no entries, and the result is null when the query fails or returns no buffer.
     */
    public Promise searchDirectory(final DriveId folderDriveId, final String fileName) {
        final Promise promise = new Promise();

        DriveFolder folder;
        if (folderDriveId == null) {
            folder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
        } else {
            folder = Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId);
        }

        // Sorting by descending creation date puts the newest backup at index 0. restore reads
        // index 0, and deleteExtraFiles deletes from index KEEP_BACKUP_FILES_NUMBER onward.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.CREATED_DATE).build();

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                .setSortOrder(sortOrder)
                .build();

        folder.queryChildren(mGoogleApiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                if (result.getStatus().isSuccess()) {
                    MetadataBuffer metadata = result.getMetadataBuffer();
                    if (metadata == null) {
                        promise.fulfill(null);
                    }
                    else {
                        JSONArray data = new JSONArray();
                        Metadata dataItem;
                        JSONObject item;
                        for (int i = 0, metadataCount = metadata.getCount(); i < metadataCount; i++) {
                            dataItem = metadata.get(i);
                            if (dataItem != null) {
                                item = new JSONObject();
                                UtilsJSON.JSONObjectPut(item, "driveId", dataItem.getDriveId());
                                UtilsJSON.JSONObjectPut(item, "fileSize", dataItem.getFileSize());
                                UtilsJSON.JSONObjectPut(item, "title", dataItem.getTitle());
                                UtilsJSON.JSONObjectPut(item, "createdDate", dataItem.getCreatedDate());
                                data.put(item);
                            }
                        }

                        // The values are copied into JSON before the result and buffer are
                        // released, so consumers hold only the copied values, not buffer entries.
                        promise.fulfill(data);

                        result.release();
                        metadata.release();
                    }
                } else {
                    promise.fulfill(null);
                }
            }
        });

        return promise;
    }

    /**
     * Downloads a Drive file to localFilePath, creating or overwriting it, in 1024-byte chunks. It
     * fulfills with localFilePath on success, or with null if opening or copying fails. Once the
     * contents have been opened, they are discarded in the finally block whether the copy succeeds
     * or not.
     */
    public Promise read(final DriveId file, final String localFilePath) {
        final Promise promise = new Promise();

        DriveFile driveFile = Drive.DriveApi.getFile(mGoogleApiClient, file);
        driveFile.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
                        if (!driveContentsResult.getStatus().isSuccess()) {
                            promise.fulfill(null);
                            return;
                        }

                        final DriveContents contents = driveContentsResult.getDriveContents();

                        InputStream inputStream = contents.getInputStream();
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(localFilePath);
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }

                            fileOutputStream.flush();

                            promise.fulfill(localFilePath);

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            promise.fulfill(null);
                        }
                        finally {
                            contents.discard(mGoogleApiClient);
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                }
                                catch (IOException e) {
                                    //ignore
                                }
                            }
                            if (fileOutputStream != null) {
                                try {
                                    fileOutputStream.close();
                                }
                                catch (IOException e) {
                                    //ignore
                                }
                            }
                        }

                    }
                });

        return promise;
    }

    /**
     * Creates a subfolder titled directoryName in the given folder, or in the app folder when the
     * id is null. It fulfills with the new folder's DriveId, or with null on failure.
     */
    public Promise createDirectory(final DriveId folderDriveId, final String directoryName) {
        final Promise promise = new Promise();

        DriveFolder folder;
        if (folderDriveId == null) {
            folder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
        }
        else {
            folder = Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId);
        }

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(directoryName)
                .build();

        folder.createFolder(mGoogleApiClient, changeSet).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
            @Override
            public void onResult(DriveFolder.DriveFolderResult result) {
                DriveId folderId = null;
                if (result.getStatus().isSuccess()) {
                    UtilsDebug.logD(TAG, "Created a folder: "+directoryName);
                    folderId = result.getDriveFolder().getDriveId();
                }
                else {
                    UtilsDebug.logD(TAG, "Error while trying to create directory "+directoryName);
                }

                promise.fulfill(folderId);
            }
        });

        return promise;
    }

    /**
     * Uses the same JSON shape and failure values as searchDirectory, but returns every child of
     * the folder, with no title filter and no sort order.
     */
    public Promise listFolder(final DriveId folderDriveId) {
        final Promise promise = new Promise();

        DriveFolder folder;
        if (folderDriveId == null) {
            folder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
        }
        else {
            folder = Drive.DriveApi.getFolder(mGoogleApiClient, folderDriveId);
        }

        folder.listChildren(mGoogleApiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                if (result.getStatus().isSuccess()) {
                    MetadataBuffer metadata = result.getMetadataBuffer();
                    if (metadata == null) {
                        promise.fulfill(null);
                    }
                    else {
                        JSONArray data = new JSONArray();
                        Metadata dataItem;
                        JSONObject item;
                        for (int i = 0, metadataCount = metadata.getCount(); i < metadataCount; i++) {
                            dataItem = metadata.get(i);
                            if (dataItem != null) {
                                item = new JSONObject();
                                UtilsJSON.JSONObjectPut(item, "driveId", dataItem.getDriveId());
                                UtilsJSON.JSONObjectPut(item, "fileSize", dataItem.getFileSize());
                                UtilsJSON.JSONObjectPut(item, "title", dataItem.getTitle());
                                UtilsJSON.JSONObjectPut(item, "createdDate", dataItem.getCreatedDate());
                                data.put(item);
                            }
                        }

                        promise.fulfill(data);

                        result.release();
                        metadata.release();
                    }
                } else {
                    promise.fulfill(null);
                }
            }
        });

        return promise;
    }

    /**
     * Fulfills with true when Drive reports success and with false otherwise, including when the
     * status is null.
     */
    public Promise deleteFile(DriveId driveId) {
        final Promise promise = new Promise();
        DriveFile file = Drive.DriveApi.getFile(mGoogleApiClient, driveId);
        file.delete(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status != null && status.isSuccess()) {
                    promise.fulfill(true);
                }
                else {
                    promise.fulfill(false);
                }
            }
        });

        return promise;
    }

    /**
     * Runs a three-step chain started by fulfill(null): save the token and zip, then upload, then
     * clean up. Each step reads the previous value from arg[0]. When a step returns a Promise, the
     * next step gets that promise's fulfilled value. Steps throw on a missing chat directory, a
     * null zip path or a null DriveId.
     */
    public Promise backup() {
        Promise promise = new Promise();

        promise.then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // The token holds the user id, the identity token and the backup settings. Unset
                // settings default to empty strings or -1. The token is written under the files
                // dir before zipping and deleted in the last step.
                JSONObject token = new JSONObject();

                token.put("userId", Globals.userId);

                token.put("userIdToken", UtilsLocalStorage.getLocalStorageString(context, "identity", "userIdToken", ""));

                token.put("backupPeriod", UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupPeriod", -1));

                token.put("lastAccount", UtilsLocalStorage.getLocalStorageString(context, "backup", "lastAccount", ""));

                token.put("backupWifi", UtilsLocalStorage.getLocalStorageInt(context, "backup", "backupWifi", -1));

                DataBaseUserToken.write(context.getFilesDir().toString(), token);

                File directory = new File(chatDirectoryPath);

                // Without an existing chat directory there is nothing to zip, so this step throws
                // instead of producing a zip.
                if (directory == null || !directory.isDirectory()) {
                    throw new Exception("No files to backup!");
                }

                ZipManager.zip(chatDirectoryPath, zipPath);

                return zipPath;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                String zipPath = (String) arg[0];
                if (zipPath == null) {
                    throw new Exception("Error during zipping files!");
                }
                // The external copy is optional, and copyBackupToSDCARD swallows its own errors,
                // so the upload goes ahead either way.
                boolean isCopyBackupToSDCARD = isCopyBackupToSDCardEnabled(context);
                if (isCopyBackupToSDCARD) {
                    copyBackupToSDCARD(zipPath);
                }

                // Returning the upload Promise makes the next step wait for it and receive the new
                // DriveId, or null if the upload failed.
                return createNewFile(null, BACKUP_FILE_NAME, "application/zip", zipPath);
            }

        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                DriveId createdFileId = (DriveId) arg[0];

                if (createdFileId == null) {
                    throw new Exception("Error during saving to drive!");
                }

                // When the signed-in account differs from the one saved last time, the new name is
                // saved and recorded through DataAccessLayerBackupAdd in a separate chain. A
                // failure there is only logged and does not change this backup's result.
                String lastConnectedAccount = UtilsLocalStorage.getLocalStorageString(context, "backup", "lastAccount", "");
                final String accountName = getAccountName();
                if (!lastConnectedAccount.equals(accountName)) {
                    UtilsLocalStorage.setLocalStorageString(context, "backup", "lastAccount", accountName);
                    new Promise()
                            .then(new PromiseRunnableThen() {
                                @Override
                                public Object run(Object[] arg) throws Exception {
                                    DataAccessLayerBackupAdd.getData(accountName);
                                    return null;
                                }
                            })
                            .onReject(new PromiseRunnableReject() {
                                @Override
                                public void run(Exception exception) {
                                    UtilsDebug.logD(TAG, "error storing account in db");
                                }
                            })
                            .fulfill(null);
                }

                // The local zip and the token file are removed only once this step is reached
                // after an upload. The prune is started without being awaited, and the step
                // returns the new DriveId.
                boolean isDeleted = new File(zipPath).delete();
                if (isDeleted) {
                    UtilsDebug.logD(TAG, "local zip deleted successfully");
                }

                DataBaseUserToken.delete(context.getFilesDir().toString());

                deleteExtraFiles();

                return createdFileId;
            }

        }).fulfill(null);


        return promise;
    }

    /**
     * With the threshold of 8, a stored 7 gives false, while 8 or more gives true. A missing value
     * counts as 0.
     */
    private static boolean isCopyBackupToSDCardEnabled(Context context) {
        return UtilsLocalStorage.getLocalStorageInt(context, "settings", "copyBackupToSDCardCounter", 0) >= COPY_BACKUP_TO_SDCARD_ENABLE_COUNTER;
    }

    /**
     * Copies the zip, keeping its file name, into a fixed folder under the external storage root,
     * creating the folder if needed. The result of mkdirs is not checked, and a copy failure is
     * printed and ignored, so the backup continues either way.
     */
    private static void copyBackupToSDCARD(String sourceFullPath) {
        File backupFile = new File(sourceFullPath);
        String fileName = backupFile.getName();
        File destinationDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sila");
        destinationDirectory.mkdirs();
        File destinationFile = new File(destinationDirectory, fileName);
        try {
            UtilsFile.copyFile(backupFile, destinationFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prunes older backups in the app folder. It searches for BACKUP_FILE_NAME, newest first, and
     * deletes every entry after the first KEEP_BACKUP_FILES_NUMBER. With 5 matches and a keep
     * count of 2, indices 2, 3 and 4 are deleted and the two newest stay. Each delete runs in its
     * own chain, so the deletes proceed independently and a failed one is only logged.
     */
    private Promise deleteExtraFiles() {
        Promise promise = new Promise();

        promise.then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        return searchDirectory(null, BACKUP_FILE_NAME);
                    }
                })
                .then(new PromiseRunnableThen() {
                    @Override
                    public Object run(Object[] arg) throws Exception {
                        JSONArray result = (JSONArray) arg[0];
                        // A null result means the search failed, and then nothing is deleted.
                        if (result != null) {
                            int numOfFiles = result.length();
                            if (numOfFiles > KEEP_BACKUP_FILES_NUMBER) {

                                // results are sorted newest first; delete everything past the kept ones
                                for (int i = KEEP_BACKUP_FILES_NUMBER; i < numOfFiles; i++) {
                                    JSONObject item = result.optJSONObject(i);
                                    if (item != null) {
                                        // The id goes into a final local so that each delete
                                        // chain's callbacks use their own entry.
                                        final DriveId currentId = (DriveId) item.opt("driveId");
                                        new Promise()
                                                .then(new PromiseRunnableThen() {
                                                    @Override
                                                    public Object run(Object[] arg) throws Exception {
                                                        return deleteFile(currentId);
                                                    }
                                                })
                                                .then(new PromiseRunnableThen() {
                                                    @Override
                                                    public Object run(Object[] arg) throws Exception {
                                                        if ((Boolean) arg[0]) {
                                                            UtilsDebug.logD(TAG, "deleted unused backup file " + currentId.toString());
                                                        } else {
                                                            UtilsDebug.logD(TAG, "error deleting backup file " + currentId.toString());
                                                        }
                                                        return null;
                                                    }
                                                })
                                                .fulfill(null);
                                    }
                                }
                            }
                        }

                        return null;
                    }
                })
                .fulfill(null);

        return promise;
    }

    /**
     * Restores the newest Drive backup into the chat directory in this order: request a sync,
     * search, download to zipPath, unzip, then delete the zip. Each step reads the previous value
     * from arg[0]. A step throws when no backup is found or the download left no file.
     */
    public Promise restore() {
        Promise promise = new Promise();

        promise.then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                // Requests a Drive sync before the search runs. The boolean it fulfills with is
                // not inspected, so the search runs whether or not the sync succeeded.
                return driveRequestSync();
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                return searchDirectory(null, BACKUP_FILE_NAME);
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                JSONArray result = (JSONArray) arg[0];
                if (result == null || result.length() == 0) {
                    throw new Exception("Backup file not found!");
                }
                // Index 0 is the newest backup because searchDirectory sorts by creation date,
                // newest first. Returning read's Promise makes the next step wait for the download
                // to finish.
                JSONObject item = result.optJSONObject(0);
                if (item != null) {
                    DriveId fileId = (DriveId) item.opt("driveId");
                    return read(fileId, zipPath);
                }

                return null;
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                File zipFile = new File(zipPath);
                // read() fulfills with null instead of rejecting, so a null result or a missing
                // file is treated as a failure here.
                if (arg[0] == null || !zipFile.exists()) {
                    throw new Exception("Error during saving file locally!");
                }

                // The zip is deleted in the finally block, so it is removed whether unzip
                // completes or throws.
                try {
                    ZipManager.unzip(zipPath, chatDirectoryPath);
                } finally {
                    boolean isDeleted = zipFile.delete();
                    if (isDeleted) {
                        UtilsDebug.logD(TAG, "local zip deleted after restore extraction");
                    }
                }

                return null;
            }
        }).fulfill(null);

        return promise;
    }

    /**
     * Only wraps the id in a DriveFile handle on the shared client. Nothing is fetched here.
     */
    public DriveFile getDriveFile(DriveId driveId) {
        return Drive.DriveApi.getFile(mGoogleApiClient, driveId);
    }

    /**
     * Fulfills with true when the sync request succeeds and with false otherwise.
     */
    public Promise driveRequestSync() {
        final Promise promise = new Promise();
        Drive.DriveApi.requestSync(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                UtilsDebug.logD(TAG, "driveRequestSync: " + status.getStatus().getStatusMessage());
                promise.fulfill((status.getStatus().isSuccess()));
            }
        });
        return promise;
    }

    /**
     * When the client is connected, clearing the default account and reconnecting makes account
     * selection happen again. When it is not connected, a plain connect starts sign-in.
     */
    public void showUsersPicker() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Returns false before getInstance has built the client, instead of failing.
     */
    public boolean isDriveConnected() {
        if (mGoogleApiClient == null) {
            return false;
        } else {
            return mGoogleApiClient.isConnected();
        }
    }

    /**
     * Does nothing when no client exists. The client object itself is kept, so connect() can start
     * it again later.
     */
    public void disconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Method to set the listener to be called when the google drive is connected
     *
     * @param onConnectListener The listener
     */
    public void setOnConnectListener(OnConnectListener onConnectListener) {
        this.onConnectListener = onConnectListener;
    }

    /**
     * Reads the signed-in account name from the Plus account API on the shared client, or returns
     * an empty string when no client exists. backup compares this value with the saved
     * lastAccount.
     */
    public String getAccountName() {
        if (mGoogleApiClient != null) {
            return Plus.AccountApi.getAccountName(mGoogleApiClient);
        } else {
            return "";
        }
    }

    /**
     * Replaces the context that onConnectionFailed and backup use. onConnectionFailed starts a
     * resolution or shows a dialog only when this context is an Activity.
     */
    public void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Interface describing the methods to be used for a Connect Listener
     */
    public interface OnConnectListener {
        /**
         * Called when the connection with google drive succeeds
         *
         * @param accountName Account Name with which login is successful
         */
        void onSuccess(String accountName);

        /**
         * Called when login with google drive is failed
         */
        void onFailure();
    }

    /**
     * Formats a byte count with decimal units. The exponent is log base 1000 truncated to an int,
     * and it picks the prefix from the string. For example, 1536 gives exp 1, prefix k and 1.536,
     * printed as "1.5 kB". Counts below 1000 print as plain bytes, so 999 gives "999 B".
     * String.format uses the default locale, so the decimal separator can differ.
     */
    public String displayBytes(long bytes) {
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (new StringBuilder()).append("kMGTPE".charAt(exp-1)).toString();
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
