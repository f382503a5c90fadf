/*
 * Adapts Facebook SDK login to the SocialNetwork contract through one static instance. isConnected
 * checks the current access token and reports the result at once. showLogin starts a
 * read-permission login and registers a callback on the shared Globals.facebookCallbackManager.
 * That callback fires only after handleOnActivityResult forwards the login activity's result into
 * the manager, so the hosting activity must route its results here. getData then runs a blocking
 * Graph request for the user's profile and writes the fields into the caller's JSON object before
 * calling the data listener.
 */
package com.nordero.chat.SocialNetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordero.chat.Misc.Globals;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class Facebook extends SocialNetwork {

    private static Facebook instance = null;
    private Context context;

    /**
     * The context is stored as given; showLogin later casts it to Activity.
     */
    private Facebook(Context ctx) {
        context = ctx;
    }

    /**
     * The first context passed is kept; later calls return the same object and ignore their
     * argument until instance is reset to null.
     */
    public static Facebook getInstance(Context context) {
        if (instance == null)
            instance = new Facebook(context);
        return instance;
    }

    @Override
    public void isConnected(OnActionListener actionListener) {
        onConnectListener = actionListener;

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            if (onConnectListener != null)
                onConnectListener.onSuccess();
        } else {
            // Dropping the singleton means the next getInstance builds a fresh object with the
            // context supplied then.
            instance = null;
            if (onConnectListener != null)
                onConnectListener.onFailure();
        }
    }

    @Override
    public void showLogin(OnActionListener actionListener) {
        // Only the login listener receives the outcome of this login flow.
        onConnectListener = null;
        onLoginListener = actionListener;

        // The stored context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        // Login, cancel and error are mapped onto onSuccess or onFailure; cancel and error both
        // count as failure.
        LoginManager.getInstance().registerCallback(Globals.facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (onLoginListener != null)
                    onLoginListener.onSuccess();
            }

            @Override
            public void onCancel() {
                if (onLoginListener != null)
                    onLoginListener.onFailure();
            }

            @Override
            public void onError(FacebookException e) {
                if (onLoginListener != null)
                    onLoginListener.onFailure();
            }
        });
    }

    @Override
    public void getData(final JSONObject data, final OnDataReadyListener onDataReadyListener) {
        Bundle params = new Bundle();
        // Only these two fields are requested; id is returned by the Graph API alongside them.
        params.putString("fields", "first_name,last_name");
        GraphRequest myProfileRequest =
                new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me",
                    params,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                // On an error response there is no JSON body, so data is left
                                // unchanged but the listener below is still called.
                                if (response.getJSONObject() != null) {
                                    try {
                                        JSONObject mData = response.getJSONObject();
                                        // The picture URL is built from the user id; optString
                                        // yields an empty string when id is absent, giving a path
                                        // with an empty id segment.
                                        String icon = "https" + "://" + "graph.facebook.com" + "/" + mData.optString("id") + "/picture?type=large";
                                        data.put("uid", mData.optString("id"));
                                        data.put("first_name", mData.optString("first_name"));
                                        data.put("last_name", mData.optString("last_name"));
                                        data.put("icon", icon);
                                        data.put("netId", "fb");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (onDataReadyListener != null)
                                    onDataReadyListener.onDataReady();
                            }
                        });
        // executeAndWait runs the request synchronously on the calling thread, so getData must not
        // be called from the main thread.
        myProfileRequest.executeAndWait();
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // If the callback manager was never created, the result is discarded and the login
        // callback never fires.
        if (Globals.facebookCallbackManager != null)
            Globals.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void logout(Context context) {
        LoginManager.getInstance().logOut();
        // With the token cleared, a later isConnected reports failure and drops the singleton.
        AccessToken.setCurrentAccessToken(null);
    }
}
