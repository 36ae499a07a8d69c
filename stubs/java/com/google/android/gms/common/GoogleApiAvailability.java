/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability, written
 * for this project (Play services are not available here). Only the members used are provided.
 * The check answers that Play services are available (ConnectionResult.SUCCESS, 0), so the app
 * takes its Google map path, which the maps stand-in in com.google.android.gms.maps serves.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 0 (ConnectionResult.SUCCESS): the maps stand-in is always there.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
