/*
 * Runs four encoders over sample objects and checks which named fields each writes, and in what
 * order. Output records every call in a map, and encode hands it to the encoder's a method and
 * returns that map.
 */
package com.google.android.datatransport.cct.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EncodersTest {
    /** Keeps each field the encoder writes, in order. */
    private static final class Output implements b.b.b.f.d_2 {
        /**
         * Insertion order lets toString comparisons check the encoder's write order. A repeated
         * name would overwrite its value but keep its first position.
         */
        final Map<String, Object> fields = new LinkedHashMap<>();

        /**
         * Both overloads return this so the encoder can chain calls.
         */
        @Override
        public b.b.b.f.d_2 b(String name, int value) {
            fields.put(name, value);
            return this;
        }

        @Override
        public b.b.b.f.d_2 e(String name, Object value) {
            fields.put(name, value);
            return this;
        }
    }

    private static Map<String, Object> encode(b.b.b.f.c_2<?> encoder, Object object) throws Exception {
        Output output = new Output();
        encoder.a(object, output);
        return output.fields;
    }

    @Test
    public void encodesTheFourKindsLeavingOutUnsetFields() throws Exception {
        // Integer.MIN_VALUE and null count as unset: only three of the eight fields are written.
        d_2 clientInfo = new d_2(Integer.MIN_VALUE, "Pixel", null, "device", null, null, "Google", null);
        Map<String, Object> written = encode(new c_2(), clientInfo);
        assertEquals("{model=Pixel, device=device, manufacturer=Google}", written.toString());

        written = encode(new c_2(), new d_2(35, "m", "h", "d", "p", "o", "mf", "fp"));
        assertEquals("{sdkVersion=35, model=m, hardware=h, device=d, product=p, osBuild=o, manufacturer=mf, fingerprint=fp}",
                written.toString());

        List<String> requests = Collections.singletonList("request");
        written = encode(new l(), new e_2(requests));
        // assertSame shows the list is passed through as the same object.
        assertSame(requests, written.get("logRequest"));

        written = encode(new n(), new f_2(f_2.ClientType.ANDROID_FIREBASE, clientInfo));
        // The enum arrives as its name string, since it must equal a String.
        assertEquals("ANDROID_FIREBASE", written.get("clientType"));
        assertSame(clientInfo, written.get("androidClientInfo"));

        written = encode(new v(), new j(j.MobileSubtype.LTE, j.NetworkType.MOBILE));
        // Fields are written in the opposite order to the constructor arguments.
        assertEquals("{mobileSubtype=LTE, networkType=MOBILE}", written.toString());
    }
}
