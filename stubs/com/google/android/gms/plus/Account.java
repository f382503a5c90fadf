// Stand-in for Google Play services' Plus account API (Plus.AccountApi): the account a
// GoogleApiClient signed into (the real one is kept by the Play services app, which isn't on this
// machine). Here it is the local account named by the system property "stub.account.name".
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Account {

    /**
     * The account the client signed into on its last connect; null when it has been cleared since
     * or the client never connected.
     */
    public String getAccountName(GoogleApiClient client) {
        return client.getAccountName();
    }

    /**
     * The client forgets its account; the next connect signs the local account in again.
     */
    public void clearDefaultAccount(GoogleApiClient client) {
        client.clearAccount();
    }

    /**
     * Forgets the account and disconnects. The app holds no tokens locally, so nothing else has to
     * be revoked.
     */
    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
        client.clearAccount();
        client.disconnect();
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
