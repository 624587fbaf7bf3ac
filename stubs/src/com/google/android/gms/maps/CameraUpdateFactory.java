/*
 * Records bounds and padding; unlike the real factory, this needs no maps initialization first.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps' (play-services-maps) CameraUpdateFactory. */
public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
