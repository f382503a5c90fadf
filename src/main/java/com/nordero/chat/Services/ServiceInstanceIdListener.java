/*
 * Restarts FCM token registration whenever Firebase reports a refreshed instance ID token, by
 * starting the registration service.
 */
package com.nordero.chat.Services;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class ServiceInstanceIdListener extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        startService(new Intent(this, ServiceIntentFcmRegistration.class));
    }
}
