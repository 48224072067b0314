// Stand-in for the hosted publish/subscribe service's exception, under the name the app calls (y).
package com.e.a;

public class y extends Exception {
    public y(String message) {
        super(message);
    }
}
