// Stand-in for Google App Indexing's AppIndex: entry point of the App Indexing API (the real one
// reports actions to Google through the Play services app, which isn't on this machine).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
