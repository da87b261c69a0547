// Stand-in for the Facebook SDK's LoginResult: travels as extras of the login result Intent.
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

public class LoginResult {
    static final String USER_ID = "facebookLogin.userId", TOKEN = "facebookLogin.token";
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** Host side: the RESULT_OK data Intent of a login by this user with this access token. */
    public static Intent toResultIntent(String userId, String token) {
        return new Intent().putExtra(USER_ID, userId).putExtra(TOKEN, token);
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
