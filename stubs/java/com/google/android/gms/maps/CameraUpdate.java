/*
 * Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate, written for this
 * project (Play services are not available here). Opaque to callers, as in Play services: it is
 * made by CameraUpdateFactory and works out the new camera from the map it is applied to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
