package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' (play-services-maps) MarkerOptions, scrambled name as called: Q = snippet. */
public final class MarkerOptions {
    BitmapDescriptor icon;
    String snippet;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions Q(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
