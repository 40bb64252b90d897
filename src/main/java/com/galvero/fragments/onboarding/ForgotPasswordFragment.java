/*
 * Collects an email address and asks the hosting LoginActivity to send a password reset to it. The
 * send button hides the keyboard, logs an analytics event and runs sendMail. sendMail checks the
 * field for emptiness and then format through LoginPresenter, and passes the address on only when
 * both checks pass. Focus on the email field, taps on the back icon and the screen view itself are
 * also reported to analytics.
 */
package com.galvero.fragments.onboarding;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.galvero.R;
import com.galvero.activities.LoginActivity;
import com.galvero.data.GlobalEnums;
import com.galvero.fragments.BaseFragment;
import com.galvero.presenters.LoginPresenter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;

public class ForgotPasswordFragment extends BaseFragment {
    private String TAG = "RegisterFragment";

    /**
     * Built in onCreateView with a null second argument and used here only for its email format
     * check.
     */
    private LoginPresenter mPresenter;

    private EditText mEmailView;
    private TextInputLayout inputEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the Home/Up item reaches onOptionsItemSelected; the screen view is logged in
        // onCreate so it counts once per fragment instance, not each time the view is rebuilt.
        setHasOptionsMenu(true);

        //Register this screen view in analytics
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.FORGOT_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        // Set up the email view.
        mEmailView = (EditText) view.findViewById(R.id.email);
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.FORGOT_PASS.getName(), GlobalEnums.Action.FORGOT_EMAIL.getName());
                }
            }
        });
        inputEmail = (TextInputLayout) view.findViewById(R.id.email_input_layout);


        // Set up the send email button.
        FrameLayout mEmailSignInButton = (FrameLayout) view.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getView());
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.FORGOT_PASS.getName(), GlobalEnums.Action.FORGOT_SEND.getName());
                sendMail();
            }
        });

        mPresenter = new LoginPresenter(getActivity(), null);

        return view;
    }


    private void sendMail() {
        // Clearing first removes an error left by an earlier attempt; then at most one error is
        // set, for the first failing check, e.g. an empty field shows error_email_required and
        // never reaches the presenter's format check.
        inputEmail.setError(null);
        String email = mEmailView.getText().toString();

        if(email.length() == 0){
            inputEmail.setError(getString(R.string.error_email_required));
        }else if(!mPresenter.isEmailValid(email)){
            inputEmail.setError(getString(R.string.error_email_invalid));
        }else{
            // Under a host other than LoginActivity a valid address is accepted but nothing is
            // sent and no error is shown.
            if(getActivity() instanceof LoginActivity){
                LoginActivity loginActivity = (LoginActivity) getActivity();
                loginActivity.sendPasswordResetEmail(mEmailView.getText().toString());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the screen stops, such as when leaving it.
        KeyboardUtils.hideKeyboard(getView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.FORGOT_PASS.getName(), GlobalEnums.Action.FORGOT_BACK.getName());
                // Up is routed through the activity's back handling so it behaves like the system
                // back key; true marks the item handled, and other items fall through to the
                // superclass.
                getActivity().onBackPressed();

                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
}
