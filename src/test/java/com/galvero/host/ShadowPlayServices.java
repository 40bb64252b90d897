package com.galvero.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the device's Google Play services app: it is there and up to date. What its
 * screens return (the Google sign-in) the host part gives in their place.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowPlayServices {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
