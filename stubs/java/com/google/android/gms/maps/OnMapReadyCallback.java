/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback, written for
 * this project (Play services are not available here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
