/*
 * Writes the clientType and androidClientInfo entries of an object into the encoder context,
 * leaving out any entry whose value is null.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class n implements b.b.b.f.c_2<f_2> {
    @Override
    public void a(Object object, Object encoderContext) throws b.b.b.f.b_2, IOException {
        f_2 clientEntry = (f_2) object;
        b.b.b.f.d_2 output = (b.b.b.f.d_2) encoderContext;
        if (clientEntry.c() != null) {
            // clientType is written as the string its name() returns, not as the object itself.
            output.e("clientType", clientEntry.c().name());
        }
        if (clientEntry.b() != null) {
            output.e("androidClientInfo", clientEntry.b());
        }
    }
}
