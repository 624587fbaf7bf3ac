package com.google.android.datatransport.cct.b;

/**
 * Stand-in for datatransport's NetworkConnectionInfo (scrambled name as the encoder v reads it):
 * b = mobile subtype, c = network type (enums with a few of the real constants).
 */
public final class j {
    public enum MobileSubtype { UNKNOWN_MOBILE_SUBTYPE, LTE }

    public enum NetworkType { MOBILE, WIFI }

    private final MobileSubtype mobileSubtype;
    private final NetworkType networkType;

    public j(MobileSubtype mobileSubtype, NetworkType networkType) {
        this.mobileSubtype = mobileSubtype;
        this.networkType = networkType;
    }

    public MobileSubtype b() { return mobileSubtype; }
    public NetworkType c() { return networkType; }
}
