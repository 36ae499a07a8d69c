/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer, written for this
 * project (Play services are not available here). Only the members used are provided. The maps
 * stand-in needs no set-up, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Returns 0 (ConnectionResult.SUCCESS).
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
