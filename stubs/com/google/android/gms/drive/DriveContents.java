// Stand-in for Google Play services' DriveContents: the bytes of a Drive file being written or read
// (the real contents are handed over by the Play services app, which isn't on this machine). Here
// they are a local file: a scratch file for new contents, the stored file for opened ones.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * New contents are written through getOutputStream and become a Drive file when a folder's
 * createFile commits them. Opened contents are read through getInputStream. discard() closes the
 * streams and, for new contents never committed, deletes the scratch file.
 */
public final class DriveContents {

    private final File file;
    private final boolean isNew;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private boolean committed = false;

    DriveContents(File file, boolean isNew) {
        this.file = file;
        this.isNew = isNew;
    }

    public synchronized OutputStream getOutputStream() {
        if (outputStream == null) {
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Contents cannot be written: " + file, e);
            }
        }
        return outputStream;
    }

    public synchronized InputStream getInputStream() {
        if (inputStream == null) {
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Contents cannot be read: " + file, e);
            }
        }
        return inputStream;
    }

    public synchronized void discard(GoogleApiClient client) {
        closeStreams();
        if (isNew && !committed) {
            file.delete();
        }
    }

    /**
     * Closes the streams, which flushes what was written, and hands over the file to be placed in
     * a folder. Contents can be committed once.
     */
    synchronized File commit() throws IOException {
        if (committed) {
            throw new IOException("Contents were already committed");
        }
        closeStreams();
        committed = true;
        return file;
    }

    private void closeStreams() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                // the file keeps what reached it
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // nothing was written through it
            }
            inputStream = null;
        }
    }
}
