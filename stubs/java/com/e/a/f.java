// Stand-in for the hosted publish/subscribe service's callback, under the name the app calls (f).
// Every hook does nothing unless overridden.
package com.e.a;

public abstract class f {
    public void connectCallback(String channel, Object message) {
    }

    public void disconnectCallback(String channel, Object message) {
    }

    public void reconnectCallback(String channel, Object message) {
    }

    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, x error) {
    }
}
