/*
 * Encodes its object as a single entry named logRequest, holding the value that its b() returns.
 */
package com.google.android.datatransport.cct.b;

import java.io.IOException;

public final class l implements b.b.b.f.c_2<e_2> {
    @Override
    public void a(Object object, Object encoderContext) throws b.b.b.f.b_2, IOException {
        ((b.b.b.f.d_2) encoderContext).e("logRequest", ((e_2) object).b());
    }
}
