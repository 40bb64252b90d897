/*
 * Builds, per call, an AppHost.Answer whose answer(Intent) returns the ActivityResult the Google
 * or Facebook sign-in screen would give the app's request. The Google answers put a
 * GoogleSignInAccount or a cancel Status into the extras the SDK reads back. The Facebook answer
 * reads the SDK's own login request out of the request Intent through reflection, because that
 * class is not public, and builds the token result from it. Any failure while building an answer
 * is rethrown as AssertionError, so the test fails at the point of sign-in rather than later.
 */
package com.galvero.host;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;

/**
 * Stand-ins for the sign-in screens of Google (Play services' SignInHubActivity) and Facebook
 * (the SDK's FacebookActivity), which need their services and a person: each gives the answer its
 * screen returns to the app's request, in the served SDK's own classes and extras.
 * Use: host.answer(SignInScreens.GOOGLE, SignInScreens.google("Ann", "ann@gmail.example")).
 */
public final class SignInScreens {

    /**
     * The class names of the two screens, which AppHost.answer matches against the activity the
     * app starts.
     */
    public static final String GOOGLE = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    public static final String FACEBOOK = "com.facebook.FacebookActivity";

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private SignInScreens() {
    }

    /** The person picks this Google account: the account comes back with an ID token (a JWT). */
    public static AppHost.Answer google(final String name, final String email) {
        return new AppHost.Answer() {
            @Override
            public ActivityResult answer(Intent request) {
                try {
                    // Casting to long before Math.abs keeps the id non-negative even for
                    // Integer.MIN_VALUE. For example, a hash of -123 gives "10123". Since
                    // String.hashCode is fixed by the language, the same email gives the same id
                    // on every run.
                    String sub = "10" + Math.abs((long) email.hashCode());
                    String claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", sub)
                            .put("email", email).put("name", name).toString();
                    // b64 encodes the header and the claims, and a fixed third segment completes
                    // the three dot-separated parts a JWT has.
                    String idToken = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + b64(claims) + ".c2ln";
                    JSONObject json = new JSONObject().put("id", sub).put("tokenId", idToken).put("email", email)
                            .put("displayName", name).put("obfuscatedIdentifier", sub)
                            .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                            .put("grantedScopes", new JSONArray().put("profile").put("email").put("openid"));
                    GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
                    // Returned under the googleSignInAccount extra with RESULT_OK, the form in
                    // which the app's sign-in result is read back.
                    return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** The person backs out of the account chooser. */
    public static AppHost.Answer googleCancelled() {
        return new AppHost.Answer() {
            @Override
            public ActivityResult answer(Intent request) {
                // A cancel carries SIGN_IN_CANCELLED in googleSignInStatus, so the app sees a
                // failed result with that code rather than a missing one.
                return new ActivityResult(Activity.RESULT_CANCELED,
                        new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
            }
        };
    }

    /** The person logs in to Facebook and grants what was asked: a token result for the request. */
    public static AppHost.Answer facebook(final String userId) {
        return new AppHost.Answer() {
            @Override
            public ActivityResult answer(Intent request) {
                try {
                    // Throws, and so fails the test, when the request was not started by the
                    // Facebook login flow and lacks this bundle.
                    Bundle extra = request.getBundleExtra("com.facebook.LoginFragment:Request");
                    Object loginRequest = extra.getParcelable("request");
                    Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
                    // setAccessible is needed because the request's methods are not public. The
                    // permissions it returns become the granted ones, so exactly what was asked is
                    // granted.
                    Method permissions = requestClass.getDeclaredMethod("getPermissions");
                    permissions.setAccessible(true);
                    Date now = new Date();
                    // The expiry is sixty days on: 60 × 24 × 3600 × 1000 = 5,184,000,000 ms. The L
                    // suffix keeps this from overflowing int, whose maximum is about 2.1 billion.
                    Date later = new Date(now.getTime() + 60L * 24 * 3600 * 1000);
                    AccessToken token = new AccessToken("EAAG" + userId + Long.toHexString(now.getTime()),
                            FacebookSdk.getApplicationId(), userId, (Collection<String>) permissions.invoke(loginRequest),
                            null, AccessTokenSource.WEB_VIEW, later, now, later);
                    Method create = Class.forName("com.facebook.login.LoginClient$Result")
                            .getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
                    create.setAccessible(true);
                    // A static call, hence the null receiver; the result is Parcelable, so it can
                    // travel as an Intent extra.
                    Parcelable result = (Parcelable) create.invoke(null, loginRequest, token);
                    return new ActivityResult(Activity.RESULT_OK,
                            new Intent().putExtra("com.facebook.LoginFragment:Result", result));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /** The person closes the Facebook login screen. */
    public static AppHost.Answer facebookCancelled() {
        return new AppHost.Answer() {
            @Override
            public ActivityResult answer(Intent request) {
                // Closing the screen returns no data, only RESULT_CANCELED.
                return new ActivityResult(Activity.RESULT_CANCELED, null);
            }
        };
    }

    /**
     * Base64url without padding or line breaks, the encoding each JWT segment uses. Plain Base64
     * could add '+', '/', '=' or newlines.
     */
    private static String b64(String s) throws java.io.UnsupportedEncodingException {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
