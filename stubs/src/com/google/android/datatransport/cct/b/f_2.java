package com.google.android.datatransport.cct.b;

/**
 * Stand-in for datatransport's ClientInfo (scrambled name as the encoder n reads it): c = client type,
 * b = Android client info.
 */
public final class f_2 {
    /** ClientInfo.ClientType. */
    public enum ClientType { UNKNOWN, ANDROID_FIREBASE }

    private final ClientType clientType;
    private final d_2 androidClientInfo;

    public f_2(ClientType clientType, d_2 androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }

    public ClientType c() { return clientType; }
    public d_2 b() { return androidClientInfo; }
}
