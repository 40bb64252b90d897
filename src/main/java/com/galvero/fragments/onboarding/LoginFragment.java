/*
 * Login screen that validates an email and password and hands them to LoginPresenter, which is
 * built with this fragment as its ILoginView. The email can be prefilled from arguments set by
 * newInstance; a plain constructor leaves it empty. The sign-in button hides the keyboard, logs an
 * event and runs attemptLogin. The forgot-password link swaps in ForgotPasswordFragment via
 * ScreenManager. Field focus, back taps and the screen view are reported to analytics.
 */
package com.galvero.fragments.onboarding;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.fragments.BaseFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.presenters.LoginPresenter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.views.ILoginView;

public class LoginFragment extends BaseFragment implements ILoginView{
    private String TAG = "LoginFragment";

    /**
     * Argument key that newInstance writes and onCreateView reads for the email to prefill.
     */
    public static String KEY_EMAIL = "KEY_EMAIL";

    private LoginPresenter mPresenter;

    private EditText mEmailView;
    private EditText mPasswordView;
    private TextInputLayout inputEmail;
    private TextInputLayout inputPassword;

    private TextView mForgotPassword;

    /**
     * Opens the screen with the email already filled in; passing the value as fragment arguments
     * keeps it if the system recreates the fragment.
     */
    public static LoginFragment newInstance(String email){
        LoginFragment loginFragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        loginFragment.setArguments(args);

        return loginFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the Home/Up item to reach onOptionsItemSelected; the screen view is logged
        // in onCreate so it counts once per fragment instance rather than on every view rebuild.
        setHasOptionsMenu(true);

        //Register this screen view in analytics
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.LOGIN_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        // Set up the login form.
        FrameLayout mEmailSignInButton = (FrameLayout) view.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getView());
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.LOGIN.getName(), GlobalEnums.Action.LOG_LOGIN.getName());
                attemptLogin();
            }
        });

        mForgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.LOGIN.getName(), GlobalEnums.Action.LOG_FORGOT.getName());
                ScreenManager.navigateToFragment(getActivity(), new ForgotPasswordFragment());
            }
        });


        // Set up the email view.
        mEmailView = (EditText) view.findViewById(R.id.email);
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.LOGIN.getName(), GlobalEnums.Action.LOG_EMAIL.getName());
                }
            }
        });

        Bundle bundle = getArguments();
        // A fragment made with the plain constructor, as ConnectFragment does, has no arguments,
        // so bundle is null and the field stays empty. An empty string is skipped too, so
        // newInstance("") leaves the field as the layout defines it.
        if(bundle != null){
            String email = bundle.getString(KEY_EMAIL);
            if(email != null && email.isEmpty() == false){
                mEmailView.setText(email);
            }
        }

        // Set up the password view.
        mPasswordView = (EditText) view.findViewById(R.id.password);
        // Masks the password characters as they are displayed.
        mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.LOGIN.getName(), GlobalEnums.Action.LOG_PASS.getName());
                }
            }
        });

        // These layouts, not the EditTexts, carry the validation messages set in attemptLogin.
        inputEmail = (TextInputLayout) view.findViewById(R.id.email_input_layout);
        inputPassword = (TextInputLayout) view.findViewById(R.id.password_input_layout);

        //Create the presenter
        mPresenter = new LoginPresenter(getActivity(), this);

        return view;
    }



    private void attemptLogin() {
        // Errors are cleared first so a message from an earlier attempt does not linger, and the
        // checks stop at the first failure, so only one message shows. For example, an empty email
        // gives error_email_required without looking at the password. A valid email with an empty
        // password gives error_password_required. Only when every check passes does doLogin get
        // the strings exactly as typed.
        inputEmail.setError(null);
        inputPassword.setError(null);

        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        //Validations
        if(email.length() == 0){
            inputEmail.setError(getString(R.string.error_email_required));
        }else if(mPresenter.isEmailValid(email) ==  false){
            inputEmail.setError(getString(R.string.error_email_invalid));
        }else if(password.length() ==  0){
            inputPassword.setError(getString(R.string.error_password_required));
        }else{
            //proceed to do the login
            mPresenter.doLogin(email, password);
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
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.LOGIN.getName(), GlobalEnums.Action.LOG_BACK.getName());
                // Up goes through the activity's back handling so it matches the system back key;
                // true marks the item consumed, and anything else goes to the superclass.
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
