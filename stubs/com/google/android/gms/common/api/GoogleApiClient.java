// Stand-in for Google Play services' GoogleApiClient: the connection to the Play services app
// through which Drive, Plus, location and app indexing are called (the real client talks to the
// Play services app, which isn't on this machine). Here every API it is built with is served
// locally, so connecting succeeds and signs into the one local account, unless the device has none
// or the account was cleared: then it fails until the account picker has run.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() returns at once and reports onConnected (or onConnectionFailed) later on the main
 * looper, as the real client does, so callers that register their listener right after connect()
 * are still told.
 * isConnecting() is true in between. disconnect() before that point cancels the connection.
 */
public class GoogleApiClient {

    /**
     * System property holding the local account name; "user@localhost" when unset. Set empty, the
     * device has no account: connecting fails with SIGN_IN_REQUIRED, as the real client does.
     */
    public static final String PROPERTY_ACCOUNT_NAME = "stub.account.name";

    private static final String DEFAULT_ACCOUNT_NAME = "user@localhost";

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    private volatile String accountName = null;
    /** Set when the default account was cleared: the next connect fails until one is picked. */
    private volatile boolean accountToPick = false;
    private Runnable pendingConnection = null;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.connectionFailedListeners = new ArrayList<>(builder.connectionFailedListeners);
    }

    /**
     * Starts connecting unless connected or already connecting. onConnected(null) follows on the
     * main looper for every registered callback.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }

        connecting = true;
        pendingConnection = new Runnable() {
            @Override
            public void run() {
                String account = System.getProperty(PROPERTY_ACCOUNT_NAME, DEFAULT_ACCOUNT_NAME);
                synchronized (GoogleApiClient.this) {
                    if (pendingConnection != this) {
                        return;
                    }
                    pendingConnection = null;
                    connecting = false;
                    connected = !accountToPick && account.length() > 0;
                    accountName = connected ? account : null;
                }
                if (!connected) {
                    ConnectionResult signIn = accountToPick
                            ? new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, () -> accountToPick = false)
                            : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener listener : new ArrayList<>(connectionFailedListeners)) {
                        listener.onConnectionFailed(signIn);
                    }
                    return;
                }

                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        };
        mainHandler.post(pendingConnection);
    }

    /**
     * Drops the connection, or a connection still in progress. No callback is made.
     */
    public synchronized void disconnect() {
        if (pendingConnection != null) {
            mainHandler.removeCallbacks(pendingConnection);
            pendingConnection = null;
        }
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Forgets the signed-in account, disconnects and connects again. That connect fails with
     * SIGN_IN_REQUIRED, whose resolution is the account picker. The returned result is success
     * once the reconnect has been started.
     */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        clearAccount();
        accountToPick = true;
        disconnect();
        connect();
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }

    /**
     * Stand-in plumbing: the Context the client was built with, where local APIs keep their data.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Stand-in plumbing: the account signed in by the last connect, or null when none is.
     */
    public String getAccountName() {
        return accountName;
    }

    /**
     * Stand-in plumbing: forgets the signed-in account until the next connect.
     */
    public void clearAccount() {
        accountName = null;
    }

    /**
     * Collects the APIs, scopes and listeners of a client. Every API is served locally and every
     * scope is granted, so the client only keeps the listeners.
     */
    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
