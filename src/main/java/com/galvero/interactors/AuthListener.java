/*
 * Callbacks for sign-up and login outcomes; successes carry the user id.
 */
package com.galvero.interactors;

public interface AuthListener {
  void onLoginSuccess(String userId);

  void onSignUpSuccess(String userId);

  void onSignUpFailure();

  void onLoginFailure();
}
