// Stand-in for the sign-in services the app can't reach here: Dropbox's OAuth web page (which
// answers com.dropbox.core.android.AuthActivity), Google's sign-in screen (Play services'
// SignInHubActivity) and Play services' token service (GoogleAuthUtil.getToken). The host part
// (Robolectric) uses it to hand the app what those would return; from there on the app's own code
// and the libraries run against DropboxServer and DriveServer.
package com.galvero.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudSignIn {

    private static DriveServer sDriveServer;

    private CloudSignIn() {
    }

    /**
     * The redirect Dropbox's OAuth page sends once the user allows access, built from the web
     * authorisation Intent AuthActivity started (it carries the app key and the state nonce).
     * Deliver it to the running AuthActivity as a new Intent; AuthActivity checks the state and
     * stores its result for Auth.getOAuth2Token().
     */
    public static Intent dropboxRedirect(Intent webAuthIntent, DropboxServer server, String email) throws java.io.IOException {
        Uri page = webAuthIntent.getData();
        Uri redirect = new Uri.Builder()
                .scheme("db-" + page.getQueryParameter("k"))
                .authority("1")
                .path("/connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", server.addAccount(email))
                .appendQueryParameter("uid", DropboxServer.uid(email))
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        return new Intent(Intent.ACTION_VIEW, redirect);
    }

    /**
     * The data Intent Google's sign-in screen returns with RESULT_OK, as
     * Auth.GoogleSignInApi.getSignInResultFromIntent reads it. The account is signed up on the
     * Drive server and added to the device's accounts, where GoogleAccountCredential looks for it.
     */
    public static Intent googleSignInResult(Context context, DriveServer server, String email) throws java.io.IOException {
        server.addAccount(email);
        AccountManager.get(context).addAccountExplicitly(new Account(email, "com.google"), null, null);
        String userId = server.getUserId(email);
        try {
            JSONObject json = new JSONObject()
                    .put("id", userId)
                    .put("email", email)
                    .put("displayName", email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')))
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", userId)
                    .put("grantedScopes", new JSONArray().put("email").put("profile").put("openid"));
            return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Drive server whose accounts googleToken answers for. */
    public static void setDriveServer(DriveServer server) {
        sDriveServer = server;
    }

    /**
     * What Play services' GoogleAuthUtil.getToken(context, accountName, scope) returns: the
     * account's access token, refused on the main thread and for unknown accounts as Play
     * services does. For the host part's shadow of GoogleAuthUtil.
     */
    public static String googleToken(String accountName) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new IllegalArgumentException("the name must not be empty: " + accountName);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        String token = sDriveServer != null ? sDriveServer.getToken(accountName) : null;
        if (token == null) {
            throw new GoogleAuthException("BadAuthentication");
        }
        return token;
    }
}
