// Stand-in for Facebook's AccessToken: a token exists only after the stand-in LoginButton has signed
// in the device's Facebook account (see FacebookSdk.setDeviceAccount), until LoginManager logs out.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Stand-in only: signs in the device's Facebook account; false when the device has none. */
    public static boolean signInDeviceAccount() {
        current = FacebookSdk.getDeviceAccount() == null ? null : new AccessToken();
        return current != null;
    }

    /** Stand-in only: drops the current token. */
    public static void signOut() {
        current = null;
    }
}
