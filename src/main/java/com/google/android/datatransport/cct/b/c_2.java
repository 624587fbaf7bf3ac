/*
 * Writes a named entry for each field of the given object into the encoder context, leaving out
 * fields that are unset so the output holds only values that are present.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class c_2 implements b.b.b.f.c_2<d_2> {
    @Override
    public void a(Object object, Object encoderContext) throws b.b.b.f.b_2, IOException {
        d_2 clientInfo = (d_2) object;
        b.b.b.f.d_2 output = (b.b.b.f.d_2) encoderContext;
        // Integer.MIN_VALUE marks an unset sdkVersion, so that value is never written.
        if (!(clientInfo.i() == Integer.MIN_VALUE)) {
            output.b("sdkVersion", clientInfo.i());
        }
        // Each string entry from here on is written only when its getter returns non-null; a null
        // is left out entirely rather than written as an empty value.
        if (clientInfo.f() != null) {
            output.e("model", clientInfo.f());
        }
        if (clientInfo.d() != null) {
            output.e("hardware", clientInfo.d());
        }
        if (clientInfo.b() != null) {
            output.e("device", clientInfo.b());
        }
        if (clientInfo.h() != null) {
            output.e("product", clientInfo.h());
        }
        if (clientInfo.g() != null) {
            output.e("osBuild", clientInfo.g());
        }
        if (clientInfo.e() != null) {
            output.e("manufacturer", clientInfo.e());
        }
        if (clientInfo.c() != null) {
            output.e("fingerprint", clientInfo.c());
        }
    }
}
