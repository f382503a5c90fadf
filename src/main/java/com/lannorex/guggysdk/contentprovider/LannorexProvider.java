package com.lannorex.guggysdk.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.lannorex.guggysdk.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files FileUtils saves in the SDK folder under the app's files dir, read-only, as
 * content://&lt;authority&gt;/&lt;file name&gt;. Declare it in the manifest with the authority of your
 * choice, not exported and with grantUriPermissions, so only apps handed a URI with a read grant
 * can open it.
 */
public class LannorexProvider extends ContentProvider {

    /**
     * Returns the content URI for a file in the SDK folder. Only the file name goes into the URI,
     * so a file elsewhere would be looked up in the SDK folder under the same name.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Always opens read-only, whatever mode is asked for.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the name and size columns that receiving apps ask for; a null projection gives
     * both.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }

        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    /**
     * The MIME type follows the file extension, e.g. image/gif for lannorex.gif.
     */
    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Read-only: files are only written by FileUtils.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("LannorexProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("LannorexProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("LannorexProvider is read-only");
    }

    /**
     * Same folder FileUtils writes into: the files dir plus the folder string resource.
     */
    private File getFileForUri(Uri uri) {
        Context context = getContext();
        File folder = new File(context.getFilesDir(), context.getString(R.string.folder));
        return new File(folder, uri.getLastPathSegment());
    }
}
