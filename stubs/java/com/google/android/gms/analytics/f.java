// Stand-in for Google Analytics' HitBuilders, under the names the app calls: f.b_2 is the
// EventBuilder (a = category, b = action, c = label, a(long) = value, a() = build).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {
    public static class b_2 {
        private final Map<String, String> hit = new HashMap<>();

        public b_2() {
            hit.put("&t", "event");
        }

        public b_2 a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public b_2 b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public b_2 c(String label) {
            hit.put("&el", label);
            return this;
        }

        public b_2 a(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
