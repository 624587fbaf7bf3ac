package com.google.android.datatransport.cct.b;

import java.util.List;

/** Stand-in for datatransport's BatchedLogRequest (scrambled name as the encoder l reads it): b = its log requests. */
public final class e_2 {
    private final List<?> logRequests;

    public e_2(List<?> logRequests) {
        this.logRequests = logRequests;
    }

    public List<?> b() { return logRequests; }
}
