/*
 * Downloads a remote file, saves its bytes to a fixed local file named by FILENAME plus the
 * format's extension, and hands the local URI to an ICallback. The download goes through NetUtils,
 * and its success listener starts an AsyncTask that picks the folder and URI style, writes the
 * bytes off the main thread, and reports back in onPostExecute. Download failures reach
 * callback.onError directly, while write failures come back as a null result that is turned into
 * an Exception.
 */
package com.lannorex.guggysdk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannorex.guggysdk.R;
import com.lannorex.guggysdk.bll.Lannorex;
import com.lannorex.guggysdk.consts.FileFormatEnum;
import com.lannorex.guggysdk.consts.URIMode;
import com.lannorex.guggysdk.contentprovider.LannorexProvider;
import com.lannorex.guggysdk.interfaces.ICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility class for sharing Lannorex
 */
public class FileUtils {
    /**
     * Each download of a format overwrites the same file, e.g. lannorex.gif, so a later call replaces
     * an earlier one.
     */
    public final static String FILENAME = "lannorex";


    /**
     * Loads Gugs asynchronously from the remote URI provided
     */
    public static void remoteURIToLocalURI(final String remoteURI, final URIMode localMode, final FileFormatEnum format, final Context context, final ICallback<String> callback) {
        // The date parameter makes each call's URL differ: .../a.gif becomes .../a.gif?date=
        // followed by the current milliseconds.
        FileRequest fileRequest = new FileRequest(remoteURI + "?date=" + System.currentTimeMillis(), new Response.Listener<byte[]>() {
            @Override
            public void onResponse(final byte[] response) {
                // write the downloaded bytes off the main thread
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        try {
                            String localUri;
                            File externalFilesDir;
                            if (localMode == URIMode.LocalContentProvider && Lannorex.getContentProviderAuthority() != null) {
                                externalFilesDir = new File(context.getFilesDir(), context.getString(R.string.folder));
                                // The result of mkdirs is not checked, so a missing folder shows
                                // up later as an IOException when the stream opens.
                                externalFilesDir.mkdirs();
                                File outFile = new File(externalFilesDir, String.format("%s.%s", FILENAME, format.toString().toLowerCase()));
                                // Only the URI is built here; the file itself is written after
                                // both branches.
                                localUri = String.valueOf(LannorexProvider.getUriForFile(context, Lannorex.getContentProviderAuthority(), outFile));
                            } else {
                                if (localMode == URIMode.LocalContentProvider) {
                                    Log.w("LANNOREX", "Requested a content provider URL but no content provider was declared in manifest");
                                }
                                // MP4 goes to the Movies external folder, and every other format
                                // goes to Pictures.
                                if (format == FileFormatEnum.MP4) {
                                    externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                                } else {
                                    externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                }

                                File outFile = new File(externalFilesDir, String.format("%s.%s", FILENAME, format.toString().toLowerCase()));
                                localUri = String.format("file://%s", outFile.getAbsolutePath());
                            }
                            // This rebuilds the same file from whichever folder the branch chose,
                            // so both branches share one write step.
                            File outFile = new File(externalFilesDir, String.format("%s.%s", FILENAME, format.toString().toLowerCase()));

                            // FileOutputStream truncates an existing file, so an earlier download
                            // of the same format is replaced.
                            FileOutputStream currentFileDescriptor = new FileOutputStream(outFile);
                            try {
                                currentFileDescriptor.write(response);
                            } finally {
                                // close runs in finally, so the stream is released even when write
                                // throws; that IOException then reaches the catch below.
                                currentFileDescriptor.close();
                            }
                            return localUri;
                        } catch (IOException e) {
                            Log.e("LANNOREX", "Error writing remote file from URL:" + remoteURI);
                            e.printStackTrace();
                        }
                        // A null result tells onPostExecute that the write failed.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // onPostExecute runs on the main thread, so the callback for a write
                        // success or failure arrives there.
                        if (s != null) {
                            callback.onComplete(s);
                        } else {
                            callback.onError(new Exception("Error writing remote file from URL:" + remoteURI));
                        }
                    }
                }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A download failure skips the AsyncTask and passes the VolleyError straight to
                // the callback.
                callback.onError(error);
            }
        }, null);

        NetUtils.request(fileRequest);
    }
}
