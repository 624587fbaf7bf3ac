/*
 * Writes mobileSubtype and networkType entries into the encoder context, each only when its value
 * is non-null.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class v implements b.b.b.f.c_2<j> {
    @Override
    public void a(Object object, Object encoderContext) throws b.b.b.f.b_2, IOException {
        j connectionInfo = (j) object;
        b.b.b.f.d_2 output = (b.b.b.f.d_2) encoderContext;
        if (connectionInfo.b() != null) {
            // Both values are written as the strings their name() returns, not as the objects
            // themselves.
            output.e("mobileSubtype", connectionInfo.b().name());
        }
        if (connectionInfo.c() != null) {
            output.e("networkType", connectionInfo.c().name());
        }
    }
}
