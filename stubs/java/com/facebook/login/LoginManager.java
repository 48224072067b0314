// Stand-in for Facebook's LoginManager: there is never a Facebook session here, so logging out has
// nothing to clear.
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
    }
}
