package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps' (play-services-maps) CameraUpdate: the bounds to show and the padding around them. */
public final class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
