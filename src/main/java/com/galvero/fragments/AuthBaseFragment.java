package com.galvero.fragments;

import android.support.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Base of the screens that need a signed-in user. While the screen is started it listens to the
 * Firebase auth state, and a signed-out state ends the session through logoutAndDisconnect.
 */
public abstract class AuthBaseFragment extends BaseFragment {

    private FirebaseAuth mBaseAuth;
    private FirebaseAuth.AuthStateListener mBaseAuthListener;

    @Override
    public void onStart() {
        super.onStart();
        if (mBaseAuth == null) {
            mBaseAuth = FirebaseAuth.getInstance();
            mBaseAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    // The listener is also called once right after it is added, so a screen
                    // opened without a user leaves at once.
                    if (firebaseAuth.getCurrentUser() == null && isAdded()) {
                        logoutAndDisconnect();
                    }
                }
            };
        }
        mBaseAuth.addAuthStateListener(mBaseAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBaseAuth != null) {
            mBaseAuth.removeAuthStateListener(mBaseAuthListener);
        }
    }

}
