// Stand-in for Google Analytics' Tracker, under the name the app calls (i): keeps every hit sent
// (a = send) and the exception-reporting switch (b).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class i {
    private final List<Map<String, String>> sentHits = new ArrayList<>();
    private boolean exceptionReporting;

    public void a(Map<String, String> params) {
        sentHits.add(new HashMap<>(params));
    }

    public void b(boolean enabled) {
        exceptionReporting = enabled;
    }

    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
