// Stand-in for Google Play services' Plus: entry point of the Google+ people and account APIs
// (the real ones are answered by the Play services app and Google's servers, which aren't
// reachable here). Here they answer for the one local account named by the system property
// "stub.account.name".
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final People PeopleApi = new People();

    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
