package com.google.android.datatransport.cct.b;

/**
 * Stand-in for datatransport's AndroidClientInfo (scrambled name as the encoder c_2 reads it):
 * i = sdkVersion, f = model, d = hardware, b = device, h = product, g = osBuild, e = manufacturer,
 * c = fingerprint.
 */
public final class d_2 {
    private final int sdkVersion;
    private final String model, hardware, device, product, osBuild, manufacturer, fingerprint;

    public d_2(int sdkVersion, String model, String hardware, String device, String product, String osBuild,
               String manufacturer, String fingerprint) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
    }

    public int i() { return sdkVersion; }
    public String f() { return model; }
    public String d() { return hardware; }
    public String b() { return device; }
    public String h() { return product; }
    public String g() { return osBuild; }
    public String e() { return manufacturer; }
    public String c() { return fingerprint; }
}
