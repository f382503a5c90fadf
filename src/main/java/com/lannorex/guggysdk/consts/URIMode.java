package com.lannorex.guggysdk.consts;

/**
 * How a result is handed to the target app.
 */
public enum URIMode {
    /**
     * The remote URL as returned by the API.
     */
    Remote,
    /**
     * A file:// URI of a downloaded copy in the app's external files folder.
     */
    LocalFile,
    /**
     * A content:// URI of a downloaded copy, served by LannorexProvider.
     */
    LocalContentProvider
}
