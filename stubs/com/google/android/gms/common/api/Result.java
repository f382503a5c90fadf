// Stand-in for Google Play services' Result: the outcome of a Google API call, as handed to a
// ResultCallback (the real one comes back from the Play services app, which isn't on this machine).
package com.google.android.gms.common.api;

/**
 * Every API result carries the Status of the call that produced it.
 */
public interface Result {

    Status getStatus();
}
