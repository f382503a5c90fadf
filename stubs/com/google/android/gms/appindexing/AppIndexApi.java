// Stand-in for Google App Indexing's AppIndexApi (AppIndex.AppIndexApi): reports the start and end
// of user actions (the real one sends them to Google through the Play services app, which isn't on
// this machine). Here the actions in progress and a log of every start and end are kept in memory,
// for a test to read.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppIndexApi {

    private final List<Action> activeActions = Collections.synchronizedList(new ArrayList<Action>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public PendingResult<Status> start(GoogleApiClient client, Action action) {
        activeActions.add(action);
        log.add("start " + action);
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    /**
     * Ends the action started with an equal Action; ending one that is not in progress fails.
     */
    public PendingResult<Status> end(GoogleApiClient client, Action action) {
        log.add("end " + action);
        if (activeActions.remove(action)) {
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
        return new PendingResult<Status>(Status.error("Action was not started: " + action));
    }

    /**
     * The actions started and not yet ended, oldest first.
     */
    public List<Action> getActiveActions() {
        synchronized (activeActions) {
            return new ArrayList<>(activeActions);
        }
    }

    /**
     * "start &lt;action&gt;" and "end &lt;action&gt;" entries, oldest first.
     */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }
}
