// Stand-in for Google App Indexing's Action: a user action in the app, such as viewing a page (the
// real one is reported to Google through the Play services app, which isn't on this machine).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

    /**
     * Actions with the same type, name and URLs are the same action, so an end matches its start.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) {
            return false;
        }
        Action other = (Action) o;
        return same(type, other.type) && same(name, other.name) && same(webUrl, other.webUrl) && same(appUri, other.appUri);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{type, name, webUrl, appUri});
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + webUrl + " " + appUri;
    }
}
