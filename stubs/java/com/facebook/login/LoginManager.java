// Stand-in for Facebook's LoginManager: logging out drops the current access token.
package com.facebook.login;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        com.facebook.AccessToken.signOut();
    }
}
