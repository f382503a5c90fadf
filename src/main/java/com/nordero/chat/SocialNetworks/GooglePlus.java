/*
 * Connects to the Google+ API through a single static GoogleApiClient and reports results through
 * the SocialNetwork listeners. isConnected starts a connection whose outcome arrives later in
 * onConnected or onConnectionFailed. A failed connection stores its ConnectionResult. showLogin
 * launches that result's resolution activity with the GOOGLE_SIGN_IN request code, and
 * handleOnActivityResult reconnects once that activity returns. While a resolution is running,
 * mIntentInProgress suppresses failure reports. getData writes the user's profile into the
 * caller's JSON synchronously, then adds the visible friends' ids when an asynchronous people
 * query returns. The client and flags are static and shared by every instance until
 * clearGoogleInstance resets them.
 */
package com.nordero.chat.SocialNetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordero.chat.Utils.UtilsDebug;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlus extends SocialNetwork implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static JSONArray contacts;
    private static GooglePlus instance = null;
    /**
     * Built once and shared; its callbacks point at whichever instance built it.
     */
    private static GoogleApiClient mGoogleApiClient;
    /**
     * Last failure recorded while no resolution was running; showLogin reads it to start sign-in.
     */
    private static ConnectionResult mConnectionResult;
    /**
     * True from the start of a resolution activity until its result is handled or the connection
     * succeeds.
     */
    private static boolean mIntentInProgress;
    private Context context;

    protected GooglePlus(Context applicationContext) {
        context = applicationContext;

        // After clearGoogleInstance sets the client to null, the next construction builds a new
        // client bound to the new instance.
        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .build();
    }

    @Override
    public void isConnected(OnActionListener actionListener) {
        onConnectListener = actionListener;

        // When not yet connected, the listener is not called here; the answer comes back through
        // onConnected or onConnectionFailed.
        if (!mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
        else {
            if (onConnectListener != null)
                onConnectListener.onSuccess();
        }
    }

    @Override
    public void showLogin(OnActionListener actionListener) {
        // Clearing the connect listener keeps the next connection callback from also reaching an
        // earlier isConnected caller.
        onConnectListener = null;
        onLoginListener = actionListener;

        // Without a stored failure that has a resolution, nothing starts and the listener is never
        // called.
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            Activity activity = (Activity) context;
            try {
                // Set before launching, so connection failures during the resolution are ignored
                // in onConnectionFailed.
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(activity, SocialRequestCodes.GOOGLE_SIGN_IN.getNumericType());
            } catch (Exception e) {
                // If the resolution cannot start, the flag is reset and a new connect attempt
                // reports through the usual callbacks.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * The first context is kept; updateContext replaces it for later showLogin calls.
     */
    protected static GooglePlus getInstance(Context applicationContext) {
        if (instance == null)
            instance = new GooglePlus(applicationContext);
        return instance;
    }

    @Override
    public void onConnected(Bundle arg0) {
        // A successful connection ends any resolution in progress.
        mIntentInProgress = false;
        UtilsDebug.logD("debug", "google+ connected!!!");

        // Both listeners are notified, so a pending isConnected and a pending showLogin each hear
        // the result.
        if (onConnectListener != null)
            onConnectListener.onSuccess();
        if (onLoginListener != null)
            onLoginListener.onSuccess();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // A suspended connection is simply reopened.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures during a resolution are dropped without touching mConnectionResult or the
        // listeners.
        if (!mIntentInProgress) {
            mConnectionResult = result;

            if (onConnectListener != null)
                onConnectListener.onFailure();
            if (onLoginListener != null)
                onLoginListener.onFailure();
        }
    }

    @Override
    public void getData(final JSONObject data, final OnDataReadyListener onDataReadyListener) {
        final JSONArray friends = new JSONArray();
        try {
            // Without a live connection, the listener is called at once and data is left
            // unchanged.
            if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
                if (onDataReadyListener != null)
                    onDataReadyListener.onDataReady();
                return;
            }

            // contacts is static and replaced on each call. Every pending callback fills the array
            // of its own call.
            contacts = friends;
            // When no current person is available, "me" and "netId" are not written, but the
            // friends query below still runs.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                final Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                String personFirstName = currentPerson.getName().getGivenName();
                String personLastName = currentPerson.getName().getFamilyName();
                Person.Image personPhoto = currentPerson.getImage();
                currentPerson.getUrl();
                String personGoogleId = currentPerson.getId();
                int iGender = currentPerson.getGender();
                String currentLocation = currentPerson.getCurrentLocation();
                String personLanguageCode = currentPerson.getLanguage();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                JSONObject me = new JSONObject();
                me.put("uid", personGoogleId);
                me.put("first_name", personFirstName);
                me.put("last_name", personLastName);
                me.put("current_location", currentLocation);
                // For a gender other than male or female, getGenderString returns null, and
                // JSONObject.put with a null value removes the key, so "gender" is absent.
                me.put("gender", getGenderString(iGender));
                me.put("icon", personPhoto.getUrl());
                me.put("language", personLanguageCode);
                me.put("email", email);
                data.put("me", me);
                data.put("netId", "gp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null page token requests the first page of visible people.
        PendingResult<People.LoadPeopleResult> pendingResult = Plus.PeopleApi.loadVisible(mGoogleApiClient, null);
        pendingResult.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {

            @Override
            public void onResult(People.LoadPeopleResult peopleData) {
                // The status code is compared against ConnectionResult.SUCCESS; any other code
                // leaves friends empty.
                if (peopleData.getStatus().getStatusCode() == ConnectionResult.SUCCESS) {
                    PersonBuffer personBuffer = peopleData.getPersonBuffer();
                    try {
                        int count = personBuffer.getCount();
                        for (int i = 0; i < count; i++)
                            friends.put(personBuffer.get(i).getId().toString());
                    } finally {
                        // The buffer is closed in finally, so it is released even if reading an id
                        // throws.
                        personBuffer.close();
                    }
                } else
                    UtilsDebug.logD("Debug", "Error requesting visible circles: " + peopleData.getStatus());

                // On failure "friends" is still written as an empty array, but only when a
                // listener was given; with no listener, data never gets "friends".
                if (onDataReadyListener != null) {
                    try {
                        data.put("friends", friends);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    onDataReadyListener.onDataReady();
                }
            }

        });
    }

    /**
     * For example, Person.Gender.MALE gives "male"; any value other than the two handled cases
     * gives null.
     */
    public static String getGenderString(int iGender) {
        String strGender = null;
        switch (iGender) {
            case Person.Gender.MALE:
                strGender = "male";
                break;
            case Person.Gender.FEMALE:
                strGender = "female";
                break;
            default:
                break;
        }
        return strGender;
    }

    public static void stopGoogle() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    public static boolean isGoogleConnected() {
        if (mGoogleApiClient == null)
            return false;

        return mGoogleApiClient.isConnected();
    }

    public static boolean isGoogleConnecting() {
        if (mGoogleApiClient == null)
            return false;

        return mGoogleApiClient.isConnecting();
    }

    /**
     * Requests a connection only when not already connected; the result arrives through
     * onConnected or onConnectionFailed.
     */
    public static void connectGoogle() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
    }

    @Override
    public void logout(Context context) {
        // Clearing the default account before disconnecting means the next connect does not reuse
        // the chosen account.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    public static void revokeAccessGoogle() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            // Once revocation completes, the client reconnects whatever the returned status is.
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        public void onResult(Status arg0) {
                            mGoogleApiClient.connect();
                        }

                    });
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sign-in request code is handled; resetting the flag lets later failures reach
        // the listeners again.
        if (requestCode == SocialRequestCodes.GOOGLE_SIGN_IN.getNumericType()) {
            mIntentInProgress = false;
            // Skips connect while a connection attempt is already under way.
            if (!mGoogleApiClient.isConnecting())
                mGoogleApiClient.connect();
        }
    }

    public static void clearGoogleInstance() {
        // With both cleared, the next getInstance builds a new instance and a new client.
        instance = null;
        mGoogleApiClient = null;
    }

    /**
     * Replaces the context that showLogin casts to Activity.
     */
    public void updateContext(Context ctx) {
        context = ctx;
    }
}
