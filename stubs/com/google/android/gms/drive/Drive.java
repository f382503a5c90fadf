// Stand-in for Google Play services' Drive: entry point of the Google Drive API (the real one
// syncs through the Play services app with Google's servers, which aren't reachable here; the Drive
// Android API is not served at all). Here the app folder is a local directory: the system property
// "stub.drive.dir", or else "drive-appfolder" under the app's files dir (java.io.tmpdir without a
// Context).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
