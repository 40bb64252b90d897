package com.galvero.host;

import android.content.Context;

import com.galvero.cloud.CloudSignIn;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for Play services' token service behind GoogleAuthUtil: it hands out the access
 * token the Drive stand-in gave the account (CloudSignIn.googleToken).
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        return CloudSignIn.googleToken(accountName);
    }

    @Implementation
    public static void invalidateToken(Context context, String token) {
    }
}
