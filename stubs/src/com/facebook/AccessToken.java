// Stand-in for the Facebook SDK AccessToken: the current token is null until setCurrentAccessToken
// is called (no Facebook sign-in happens here); LoginManager.logOut() clears it.
package com.facebook;

public final class AccessToken {

    private static AccessToken atual;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return atual;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        atual = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
