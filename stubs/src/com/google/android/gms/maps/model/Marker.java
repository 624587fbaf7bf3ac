package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' (play-services-maps) Marker, scrambled name as called: b = getSnippet. */
public final class Marker {
    public final BitmapDescriptor icon;
    private final String snippet;
    private Object tag;

    public Marker(MarkerOptions options) {
        icon = options.icon;
        snippet = options.snippet;
    }

    public String b() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
