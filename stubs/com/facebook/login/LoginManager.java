/*
 * Stand-in for com.facebook.login.LoginManager (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook app or account here: each login ends as cancelled.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Starts logins and hands their results to the callbacks registered on a CallbackManager.
 */
public class LoginManager {

    private static LoginManager instance = null;

    private final List<CallbackManager> callbackManagers = new ArrayList<>();

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * There is no login screen to show, so the login finishes at once as cancelled: through the
     * main looper, the login request code's result goes to every CallbackManager this manager
     * registered with, as the activity result would.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<CallbackManager> managers;
                synchronized (LoginManager.this) {
                    managers = new ArrayList<>(callbackManagers);
                }
                int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
                for (CallbackManager manager : managers) {
                    manager.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    /**
     * Replaces any earlier login callback on this manager. A cancelled result calls onCancel.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        synchronized (this) {
            if (!callbackManagers.contains(callbackManager)) callbackManagers.add(callbackManager);
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        // No account can sign in here, so every result is a cancelled login.
                        callback.onCancel();
                        return true;
                    }
                });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
