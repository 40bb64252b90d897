/*
 * Account contract: sign-up and login report results to an AuthListener, while the other methods
 * query the session or log out.
 */
package com.galvero.interactors;

import android.app.Activity;

public interface AuthProvider {

	void signUp(Activity activity, String username, String email, String password, AuthListener authListener);

	void login(Activity activity, String username, String password, AuthListener authListener);

	boolean isUserAuthenticated();

	String getUserId();

	void logout();
}
