// Stand-in for Facebook's AccessToken: no Facebook account is ever signed in here, so there is no
// current token.
package com.facebook;

public final class AccessToken {
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
