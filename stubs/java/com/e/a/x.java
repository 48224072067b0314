// Stand-in for the hosted publish/subscribe service's error, under the name the app calls (x).
package com.e.a;

public class x {
    private final int code;
    private final String message;

    public x(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Error " + code + ": " + message;
    }
}
