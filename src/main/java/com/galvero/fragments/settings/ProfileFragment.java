/*
 * Shows the signed-in user's display name and email in three text fields, and turns each field
 * into a button that logs an analytics event and opens a separate edit screen for the name, email
 * or password. The fields are first filled in onCreateView from GalveRo.getFirebaseUser(). After
 * that, an auth state listener that is registered in onStart and removed in onStop fills them
 * again. onCreateView creates mAuth and mAuthListener, so onStart and onStop depend on the view
 * having been created first. The toolbar's back arrow logs an event and passes control to the
 * activity's back handling.
 */
package com.galvero.fragments.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.views.IProfileView;

public class ProfileFragment extends AuthBaseFragment implements IProfileView {

    /**
     * Created in onCreateView, not in onCreate, so it is only usable once the view exists; onStart
     * and onStop dereference it without a null check.
     */
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private EditText name;
    private EditText email;
    private EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the toolbar's home arrow would never reach onOptionsItemSelected
        // below.
        setHasOptionsMenu(true);
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.PROFILE_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        name = (EditText) view.findViewById(R.id.input_name);
        email = (EditText) view.findViewById(R.id.input_email);
        password = (EditText) view.findViewById(R.id.input_password);

        // The user must not be null here, because its name and email are read with no check.
        FirebaseUser user = GalveRo.getFirebaseUser();
        name.setText(user.getDisplayName());
        email.setText(user.getEmail());

        mAuth = FirebaseAuth.getInstance();
        // Firebase calls this listener when it is registered in onStart and again on sign-in state
        // changes, so the fields are refreshed each time the fragment becomes visible. A null user
        // leaves the fields as they were.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    name.setText(user.getDisplayName());
                    email.setText(user.getEmail());
                }
            }
        };

        // Taps do not edit in place; each field only logs an event and navigates to its own edit
        // fragment.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.USER_PROFILE.getName(),
                        GlobalEnums.Action.PROFILE_NAME_EDIT.getName());
                ScreenManager.navigateToFragment(getActivity(), new EditNameFragment());
            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.USER_PROFILE.getName(),
                        GlobalEnums.Action.PROFILE_EMAIL_EDIT.getName());
                ScreenManager.navigateToFragment(getActivity(), new EditEmailFragment());
            }
        });
        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.USER_PROFILE.getName(),
                        GlobalEnums.Action.PROFILE_PASS_EDIT.getName());
                ScreenManager.navigateToFragment(getActivity(), new EditPasswordFragment());
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the home arrow counts as consumed; any other item defers to the
        // superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.USER_PROFILE.getName(),
                        GlobalEnums.Action.PROFILE_BACK.getName());
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removal pairs with the add in onStart, so the listener is attached only while the
        // fragment is started.
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }
}
