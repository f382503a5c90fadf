/*
 * Fetches the device's last known location through the Google Play services fused location API for
 * one waiting listener. getLastKnownLocation stores the listener and connects the GoogleApiClient
 * when needed. onConnected reads the last location, caches it and passes it to the listener, while
 * onConnectionFailed reports failure. A process-wide instance is kept through getInstance.
 */
package com.nordero.chat.Misc;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.nordero.chat.Utils.UtilsDebug;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class FusedLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created on the first getInstance call with that call's context; contexts passed to later
     * calls are ignored.
     */
    private static FusedLocationProvider instance = null;
    private GoogleApiClient mLocationClient;
    private Location mCurrentLocation;
    public OnActionListener onConnectListener = null;

    public FusedLocationProvider(Context context) {

        if (mLocationClient == null) {

            mLocationClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    public static FusedLocationProvider getInstance(Context context) {

        if (instance == null) {
            instance = new FusedLocationProvider(context);
        }
        return (instance);
    }

    /**
     * Returns the ConnectionResult status code from Play services, which is SUCCESS when they can
     * be used.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    public interface OnActionListener {
        void onSuccess(Location location);
        void onFailure();
    }

    public void getLastKnownLocation(OnActionListener onActionListener) {

        // Only one listener is held, so a new request replaces any listener still waiting on a
        // connection.
        this.onConnectListener = onActionListener;

        if (!mLocationClient.isConnected()) {

            mLocationClient.connect();

        } else {

            // When connected but with no cached location, reconnecting makes onConnected run again
            // and retry the lookup.
            if (mCurrentLocation == null) {

                mLocationClient.disconnect();
                mLocationClient.connect();

            } else if (onConnectListener != null) {

                onConnectListener.onSuccess(mCurrentLocation);
            }
        }
    }
    @Override
    public void onConnected(Bundle bundle) {

        // getLastLocation can return null, and onSuccess is still called with that value, so
        // listeners must handle a null location.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

        if (onConnectListener != null) {
            onConnectListener.onSuccess(mCurrentLocation);
        }

        if (mCurrentLocation != null) {
            UtilsDebug.logD("debug", "Fused API answer: " + mCurrentLocation.getLatitude() + ":" + mCurrentLocation.getLongitude());
        } else {
            UtilsDebug.logD("debug", "Fused API answer: null");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        UtilsDebug.logD("debug", "FusedLocationProvider failed to connect");

        // The listener is not cleared after a failure, so a later connection still reaches it.
        if (onConnectListener != null) {
            onConnectListener.onFailure();
        }
    }

}
