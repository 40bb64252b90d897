/*
 * Checks login input and passes the credentials to the hosting activity, which signs in with
 * Firebase; doLogin does nothing unless that activity is a LoginActivity.
 */
package com.galvero.presenters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvero.activities.LoginActivity;
import com.galvero.views.ILoginView;

public class LoginPresenter {

    private String TAG = "LoginPresenter";
    private ILoginView mView;
    private Activity mActivity;

    public LoginPresenter(Activity activity, ILoginView view) {
        mView = view;
        mActivity = activity;
    }

    public void doLogin(String email, String password) {
        if (mActivity instanceof LoginActivity) {
            ((LoginActivity) mActivity).signInWithFirebase(email, password);
        }
    }

    /**
     * Null or empty text is invalid before the email pattern is tried.
     */
    public boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
