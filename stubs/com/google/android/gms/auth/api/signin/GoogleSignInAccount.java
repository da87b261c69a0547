// Stand-in for Play services' GoogleSignInAccount: travels as extras of the sign-in result Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

public class GoogleSignInAccount {
    private static final String ID = "googleSignInAccount.id", NAME = "googleSignInAccount.name",
            PHOTO = "googleSignInAccount.photoUrl", TOKEN = "googleSignInAccount.idToken";
    private final String id, displayName, photoUrl, idToken;

    private GoogleSignInAccount(Intent data) {
        id = data.getStringExtra(ID);
        displayName = data.getStringExtra(NAME);
        photoUrl = data.getStringExtra(PHOTO);
        idToken = data.getStringExtra(TOKEN);
    }

    /** Host side: the result Intent of a sign-in that picked this account (any value but id may be null). */
    public static Intent toResultIntent(String id, String displayName, String photoUrl, String idToken) {
        return new Intent().putExtra(ID, id).putExtra(NAME, displayName)
                .putExtra(PHOTO, photoUrl).putExtra(TOKEN, idToken);
    }

    static GoogleSignInAccount fromResultIntent(Intent data) {
        return data != null && data.hasExtra(ID) ? new GoogleSignInAccount(data) : null;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    public String getIdToken() {
        return idToken;
    }
}
