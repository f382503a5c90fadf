/*
 * Finds the device location and sends it to the server as one promise chain, allowing only one
 * chain at a time. The chain tries the fused provider first when Google Play Services is
 * available. The static isFusedLocationReceived flag tells the later steps whether the fused fix
 * was used. If it was not, the chain falls back to the platform's last known location and may
 * start a location listener. The returned chain runs only once the caller fulfills it.
 */
package com.nordero.chat.BusinessLogicLayer;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.nordero.chat.Misc.FusedLocationProvider;
import com.nordero.chat.Promise.Promise;
import com.nordero.chat.Promise.PromiseRunnableThen;
import com.nordero.chat.Utils.UtilsDebug;
import com.nordero.chat.Utils.UtilsGPS;
import com.google.android.gms.common.ConnectionResult;

public class BusinessLogicLayerGeo {
	/**
	 * Count of chains in flight. Each exit path brings it back down: the final step, the catch in
	 * each step, or the early return for a second caller.
	 */
	public static int isRunning = 0;
	/**
	 * Shared by every step to choose between the fused path and the fallback path, so steps must
	 * run in order.
	 */
	private static boolean isFusedLocationReceived = false;
	
	public static Promise getData(final Context context) {
		// Only one geo update chain runs at a time
		isRunning++;
		// For example, a second call while one chain runs raises the count to 2, undoes it, and
		// gets a bare promise that is never chained.
		if (isRunning != 1) {
			isRunning--;
			return new Promise();
		}
		return new Promise()
	        .then(new PromiseRunnableThen() {
				@Override
	            public Object run(Object[] arg) throws Exception {
					try {
					final Promise geoPromise;
					
					int code = FusedLocationProvider.isGooglePlayServicesAvailable(context);

					if (code == ConnectionResult.SUCCESS) {
						geoPromise = new Promise();
						FusedLocationProvider.getInstance(context).getLastKnownLocation(new FusedLocationProvider.OnActionListener() {
							@Override
							public void onSuccess(Location location) {
								isFusedLocationReceived = true;
								// The provider may report more than once. Fulfilling only the
								// first time keeps the promise from being fulfilled twice.
								if (geoPromise.getState() != Promise.State.FULFILLED) {
									geoPromise.fulfill(location);
								}
								if (location != null) {
									UtilsDebug.logD("debug", "Fused API Location: " + location.getLatitude() + ":" + location.getLongitude());
								}
							}

							@Override
							public void onFailure() {
								isFusedLocationReceived = false;
								if (geoPromise.getState() != Promise.State.FULFILLED) {
									geoPromise.fulfill(null);
								}
							}
						});
					} else {
						// Without Play Services a null result sends the next step to the fallback.
						geoPromise = null;
					}
					return geoPromise;
					} catch (Exception e) {
						--isRunning;
						throw e;
					}
				}
			})
	        .then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					try {
					Object result;
					// The flag is checked as well as the location, so a null or failed fused
					// result takes the fallback and clears the flag.
					if (arg[0] != null && isFusedLocationReceived) {
						Location fusedLocation = (Location)arg[0];
						result = UtilsGPS.updateGeoInServer(fusedLocation);
					} else {
						isFusedLocationReceived = false;
						result = UtilsGPS.getLastKnownLocation(context);
					}
					return result;
					} catch (Exception e) {
						--isRunning;
						throw e;
					}
				}
			})
	        .then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					try {
					Promise storeLocationPromise = null;
					// If the fused fix was already sent, this step and the next pass null and do
					// nothing.
					if (!isFusedLocationReceived) {
						Location location = (Location)arg[0];
						if (location == null) {
							UtilsDebug.logD("debug", "GPS - last known location: unknown");
						} else {
							storeLocationPromise = UtilsGPS.updateGeoInServer(location);
						}
					}
					return storeLocationPromise;
					} catch (Exception e) {
						--isRunning;
						throw e;
					}
				}
			})
	        .then(new PromiseRunnableThen() {
				@Override
				public Object run(Object[] arg) throws Exception {
					try {
					Promise locationListenerPromise = null;
					if (!isFusedLocationReceived) {
						final Promise promise = new Promise();
						// The listener is skipped while UtilsGPS reports a geo request in process.
						if (!UtilsGPS.isGeoInProcess()) {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UtilsGPS.startLocationListener(context);
									promise.fulfill(null);
								}
							});
							locationListenerPromise = promise;
						}
					}
					return locationListenerPromise;
					} catch (Exception e) {
						--isRunning;
						throw e;
					}
				}
			})
	        .then(new PromiseRunnableThen() {
	        	@Override
	        	public Object run(Object[] arg) throws Exception {
	        		--isRunning;
	        		return null;
	        	}
	        });
	}
}
