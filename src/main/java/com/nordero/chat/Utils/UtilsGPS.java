/*
 * Location helpers: provider checks, a one-shot listener that reports the first usable fix to the
 * server, a fused-location lookup wrapped in a Promise, a fallback that reads location from social
 * profile data, and a country-code lookup. The static isGeoUpdateInProgress flag is set when
 * startLocationListener registers a listener. It is cleared when updateGeoInServer's server step
 * runs or when the app leaves the foreground, and isGeoInProcess reads it. pubSubGeoUpdate is
 * published after each server update. getCountryCode chains getFusedLocation, then
 * getLastKnownLocation as a fallback, then Geocoder.
 */
package com.nordero.chat.Utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import com.nordero.chat.Activities.ChatMahal;
import com.nordero.chat.DataAccessLayer.DataAccessLayerUpdate;
import com.nordero.chat.Misc.FusedLocationProvider;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.PubSub.PubSub;
import com.nordero.chat.PubSub.PubSubRunnable;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsGPS {

    static String TAG = "UtilsGPS";


    /**
     * Set true only in startLocationListener; cleared by the server step in updateGeoInServer and
     * by the background subscriber.
     */
    private static boolean isGeoUpdateInProgress = false;
    public static final int REQUEST_CODE_LOCATION = 33662210;


    /**
     * Reports only whether the GPS provider is enabled in settings, not whether a fix is
     * available.
     */
    public static boolean isGPSLocationEnabled(Context context) {

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        return isGPSEnabled;
    }

    /**
     * Reports only whether the network provider is enabled, not whether it can give a fix.
     */
    public static boolean isNetworkLocationEnabled(Context context) {

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isNetworkEnabled;
    }


    /**
     * Returns the cached last GPS fix without requesting a new one, and null when none is cached.
     */
    public static Location getGPSLocation(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

        return location;
    }


    /**
     * Published with null after each server geo update, so subscribers get no location in the
     * argument.
     */
    public static PubSub pubSubGeoUpdate = new PubSub();

    public static void startLocationListener(Context context) {

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                UtilsDebug.logD(TAG, location.getLongitude() + " , " + location.getLatitude());

                // A fix is accepted only when both coordinates are nonzero, so a reading exactly
                // on the equator or the prime meridian is skipped. The first accepted fix
                // unregisters the listener, which makes it one-shot.
                if (location.getLongitude() != 0 && location.getLatitude() != 0) {
                    locationManager.removeUpdates(this);
                    UtilsGPS.updateGeoInServer(location);
                }
            }

            public void onStatusChanged(String s, int i, Bundle bundle) {
                UtilsDebug.logD(TAG, "onStatusChanged");
            }

            public void onProviderEnabled(String s) {
                UtilsDebug.logD(TAG, "onProviderEnabled");
            }

            public void onProviderDisabled(String s) {
                UtilsDebug.logD(TAG, "onProviderDisabled");
            }
        };

        // Network is preferred over GPS, and both request updates every 3000 ms with a 0 m minimum
        // distance. When neither is enabled, nothing is registered and the flag is not set here.
        if (isNetworkLocationEnabled(context)) {
            UtilsDebug.logD(TAG, "NETWORK_PROVIDER");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
            isGeoUpdateInProgress = true;
        } else if (isGPSLocationEnabled(context)) {
            UtilsDebug.logD(TAG, "GPS_PROVIDER");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            isGeoUpdateInProgress = true;
        }

        // The background subscription is added only while a request is in progress, so the
        // listener is removed when the app leaves the foreground even if no fix has arrived.
        if (isGeoUpdateInProgress) {

            ChatMahal.getPubSubAppInForeground().subscribe(new PubSubRunnable() {
                @Override
                public void run(Object arg) {
                    // The published argument is a Boolean foreground state; false means the app
                    // has gone to the background.
                    boolean isInForeground = (Boolean) arg;

                    if (!isInForeground) {
                        // as user has left the app, meaning no need to keep location manager on
                        if (locationManager != null) {
                            locationManager.removeUpdates(locationListener);
                            isGeoUpdateInProgress = false;
                            UtilsDebug.logD(TAG, "location manager has stopped");
                        }
                    }

                }
            });

        }

    }


    /**
     * Send location to DAL to update server
     *
     * @param location current location
     */
    public static Promise updateGeoInServer(final Location location) {
        // Builds {"geo":{"longitude":..,"latitude":..}} and returns null when location is null, so
        // callers must check the result. The returned promise is fulfilled with null only after
        // DataAccessLayerUpdate.getData has run, the flag has been cleared and pubSubGeoUpdate has
        // published.
        JSONObject geo = new JSONObject();
        Promise promise = null;

        if (location != null) {
            try {
                JSONObject coordinates = new JSONObject();
                coordinates.put("longitude", location.getLongitude());
                coordinates.put("latitude", location.getLatitude());
                geo.put("geo", coordinates);

                UtilsDebug.logD("debug", "GPS server update: " + geo.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JSONObject finalGeo = geo;
            promise = new Promise();

            final Promise finalPromise = promise;
            // The server step runs as the then-handler of a fresh Promise that is fulfilled at
            // once. The separate returned promise carries completion back to the caller.
            new Promise().then(new PromiseRunnableThen() {
                @Override
                public Object run(Object[] arg) throws Exception {
                    DataAccessLayerUpdate.getData(finalGeo);
                    isGeoUpdateInProgress = false;
                    pubSubGeoUpdate.publish(null);
                    finalPromise.fulfill(null);
                    return null;
                }
            }).fulfill(null);
        }

        return promise;
    }

    /**
     * Looks for current_location in the user's own profile ("me") within socialArray. An entry
     * with netId "contacts" supplies a JSON object directly and wins. Otherwise the strings stored
     * per netId are tried in the order fb, gp, tw, and the first that parses as JSON is returned.
     * Returns null for a null or empty array, or when nothing parses.
     */
    public static JSONObject getLocationFromAllSources(JSONArray socialArray) {
        JSONObject location = null;
        Map<String, String> locationOptions = new HashMap<String, String>();

        if (socialArray != null && socialArray.length() > 0) {
            for (int i = 0; i < socialArray.length(); i++) {
                JSONObject social = socialArray.optJSONObject(i);
                String netId = social.optString("netId");

                JSONObject me = social.optJSONObject("me");
                if (me != null && me.length() > 0) {
                    if (netId.equals("contacts")) {
                        // Each later "contacts" entry with a non-empty me overwrites this, even
                        // with null when it has no current_location object.
                        location = me.optJSONObject("current_location");
                    } else {
                        String optionalLocation = me.optString("current_location", "");
                        // A repeated netId keeps only its last string. "" is stored when the key
                        // is absent and is skipped below.
                        locationOptions.put(netId, optionalLocation);
                    }
                }
            }

            if (location == null) {
                // retrieve location from social media data, falling back to the next source when one fails
                String l = locationOptions.get("fb");
                if (l != null && l.length() > 0) {
                    try {
                        // An fb string that is not valid JSON leaves location null and falls
                        // through to gp.
                        location = new JSONObject(l);
                        return location;
                    } catch (JSONException e) {
                        // do nothing
                    }
                }

                l = locationOptions.get("gp");
                if (l != null && l.length() > 0) {
                    try {
                        location = new JSONObject(l);
                        return location;
                    } catch (JSONException e) {
                        // do nothing
                    }
                }

                l = locationOptions.get("tw");
                if (l != null && l.length() > 0) {
                    try {
                        // This is the last source; a parse failure here leaves location null for
                        // the return.
                        location = new JSONObject(l);
                    } catch (JSONException e) {
                        // do nothing
                    }
                }
            }
        }

        return location;
    }


    public static Location getLastKnownLocation(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Sets no accuracy demand. With enabledOnly false, getBestProvider may pick a disabled
        // provider, whose last known location may be null.
        criteria.setHorizontalAccuracy(Criteria.NO_REQUIREMENT);
        String provider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(provider);

        return location;

    }


    /**
     * No path rejects the promise: it is fulfilled with the fused last location, or with null when
     * Play services are unavailable or the lookup fails. The state checks stop a second fulfil if
     * more than one callback arrives.
     */
    public static Promise getFusedLocation(Context context) {
        int errorCode = FusedLocationProvider.isGooglePlayServicesAvailable(context);
        final Promise geoPromise = new Promise();

        // Google Play services are available
        if (errorCode == ConnectionResult.SUCCESS) {
            FusedLocationProvider.getInstance(context).getLastKnownLocation(
                    new FusedLocationProvider.OnActionListener() {

                        @Override
                        public void onSuccess(Location location) {

                            if (geoPromise.getState() != Promise.State.FULFILLED)
                                geoPromise.fulfill(location);

                            if (location != null) {
                                UtilsDebug.logD("debug", "Fused API Location: " + location.getLatitude() + ":" + location.getLongitude());
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (geoPromise.getState() != Promise.State.FULFILLED)
                                geoPromise.fulfill(null);
                        }
                    });
        } else {
            if (geoPromise.getState() != Promise.State.FULFILLED)
                geoPromise.fulfill(null);
        }

        return geoPromise;
    }

    /**
     * True from listener registration until the server step runs or the app goes to the
     * background.
     */
    public static boolean isGeoInProcess() {
        return isGeoUpdateInProgress;
    }



    /**
     * Chains two steps, started by fulfilling the head promise with null. The first step returns
     * getFusedLocation's promise. The second reads arg[0] as a Location, falls back to
     * getLastKnownLocation when that is null, and asks Geocoder for an address. It returns that
     * address's two-letter country code, or null when there is no location, no address or an
     * IOException.
     */
    public static Promise getCountryCode(final Context context) {

        final Promise promise = new Promise();

        promise.then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                return getFusedLocation(context);
            }
        }).then(new PromiseRunnableThen() {
            @Override
            public Object run(Object[] arg) throws Exception {
                Location location = (Location) arg[0];

                if (location == null) {
                    location = getLastKnownLocation(context);
                }

                if (location != null) {
                    Geocoder gCoder = new Geocoder(context);

                    try {
                        // Geocoder does a blocking lookup inside this step, and maxResults 1 keeps
                        // at most one address.
                        List<Address> addresses = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                        if (addresses != null && addresses.size() > 0) {
                            return addresses.get(0).getCountryCode();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                return null;
            }
        }).fulfill(null);

        return promise;
    }
}
