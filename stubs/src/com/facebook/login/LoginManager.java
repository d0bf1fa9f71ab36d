// Stand-in for the Facebook SDK LoginManager: logOut() forgets the current AccessToken.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static LoginManager instancia;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instancia == null) {
            instancia = new LoginManager();
        }
        return instancia;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
