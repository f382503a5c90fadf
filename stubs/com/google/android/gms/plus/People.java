// Stand-in for Google Play services' Plus people API (Plus.PeopleApi): the signed-in person and the
// people in their circles (the real one asks Google's servers through the Play services app, which
// aren't reachable here). Here the person is built from the local account's name, and the local
// account has no circles.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

public class People {

    /**
     * The person of the client's signed-in account, or null when no account is signed in.
     */
    public Person getCurrentPerson(GoogleApiClient client) {
        String accountName = client.getAccountName();
        if (accountName == null) {
            return null;
        }
        return Person.fromAccountName(accountName);
    }

    /**
     * The people visible to the signed-in account, one page per call. Nobody else is known on this
     * machine, so the page is empty whatever the page token.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return new PendingResult<LoadPeopleResult>(
                new LoadPeopleResult(Status.RESULT_SUCCESS, new PersonBuffer(new ArrayList<Person>())));
    }

    /**
     * One page of people.
     */
    public static final class LoadPeopleResult implements Result {

        private final Status status;
        private final PersonBuffer personBuffer;

        public LoadPeopleResult(Status status, PersonBuffer personBuffer) {
            this.status = status;
            this.personBuffer = personBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public PersonBuffer getPersonBuffer() {
            return personBuffer;
        }
    }
}
