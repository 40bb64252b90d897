/*
 * Sign-up screen that checks a name, email, password and its confirmation, then asks the hosting
 * LoginActivity to create the account with signUpWithFirebase. The sign-up button hides the
 * keyboard, logs an analytics event and runs attemptRegister. attemptRegister clears all four
 * field errors and walks the checks in field order, stopping at the first failure. LoginPresenter
 * is used only for its email format check. Each field's focus, the back icon and the screen view
 * are reported to analytics. The name field gets an extra AlphaNumericInputFilter ahead of
 * whatever filters the layout declares.
 */
package com.galvero.fragments.onboarding;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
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
import com.galvero.utils.AlphaNumericInputFilter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterFragment extends BaseFragment {
    private String TAG = "RegisterFragment";

    /**
     * Built in onCreateView with a null second argument and used here only by isEmailValid.
     */
    private LoginPresenter mPresenter;

    private EditText mEmailView;
    private EditText mNameView;
    private EditText mPasswordView;
    private EditText mConfirmPasswordView;

    /**
     * Error messages are set on these layouts; each pairs with the EditText of the same field.
     */
    private TextInputLayout inputName;
    private TextInputLayout inputEmail;
    private TextInputLayout inputPassword;
    private TextInputLayout inputConfirmPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the Home/Up item to reach onOptionsItemSelected; the screen view is logged
        // here so it counts once per fragment instance, not on each view rebuild.
        setHasOptionsMenu(true);

        //Register this screen view in analytics
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.CREATE1_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        // Set up the sign up button.
        FrameLayout mEmailSignUpButton = (FrameLayout) view.findViewById(R.id.email_sign_up_button);
        mEmailSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getView());
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.CREATE_ACCOUNT.getName(), GlobalEnums.Action.CREATE_CREATE_BTN.getName());
                attemptRegister();
            }
        });

        // Set up the email view.
        mEmailView = (EditText) view.findViewById(R.id.email);
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.CREATE_ACCOUNT.getName(), GlobalEnums.Action.CREATE_EMAIL.getName());
                }
            }
        });


        // Set up the name view, with an alphanumeric filter placed before the existing filters.
        mNameView = (EditText) view.findViewById(R.id.name);
        mNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.CREATE_ACCOUNT.getName(), GlobalEnums.Action.CREATE_NAME.getName());
                }
            }
        });

        // Reads the filters already on the field, such as any from the layout, so they are kept
        // rather than replaced. Inserting at index 0 makes the alphanumeric filter run first,
        // since filters are applied in array order with each one's output feeding the next. If the
        // layout declares one length filter, the result is [AlphaNumericInputFilter, that length
        // filter].
        ArrayList<InputFilter> curInputFilters = new ArrayList<>(Arrays.asList(mNameView.getFilters()));
        curInputFilters.add(0, new AlphaNumericInputFilter());
        InputFilter[] newInputFilters = curInputFilters.toArray(new InputFilter[curInputFilters.size()]);
        mNameView.setFilters(newInputFilters);


        // Set up the password view.
        mPasswordView = (EditText) view.findViewById(R.id.password);
        mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.CREATE_ACCOUNT.getName(), GlobalEnums.Action.CREATE_PASS.getName());
                }
            }
        });


        // Set up the confirm password view.
        mConfirmPasswordView = (EditText) view.findViewById(R.id.confirm_password);
        // Masked the same way as the password field above.
        mConfirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == true){
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.CREATE_ACCOUNT.getName(), GlobalEnums.Action.CREATE_CONFPASS.getName());
                }
            }
        });

        inputName = (TextInputLayout) view.findViewById(R.id.name_input_layout);
        inputEmail = (TextInputLayout) view.findViewById(R.id.email_input_layout);
        inputPassword = (TextInputLayout) view.findViewById(R.id.password_input_layout);
        inputConfirmPassword = (TextInputLayout) view.findViewById(R.id.confirm_password_input_layout);

        //Create the presenter
        mPresenter = new LoginPresenter(getActivity(), null);

        return view;
    }



    private void attemptRegister() {
        // Clearing every error first means only the message for this attempt remains.
        inputName.setError(null);
        inputEmail.setError(null);
        inputPassword.setError(null);
        inputConfirmPassword.setError(null);

        // Values are read as typed, without trimming.
        String email = mEmailView.getText().toString();
        String name = mNameView.getText().toString();
        String password = mPasswordView.getText().toString();
        String passwordConfirmation = mConfirmPasswordView.getText().toString();

        //Validations for name
        if(name.isEmpty()){
            inputName.setError(getString(R.string.error_name_required));
        }
        //Validations for email
        else if(email.isEmpty()){
            inputEmail.setError(getString(R.string.error_email_required));
        }else if(mPresenter.isEmailValid(email) ==  false){
            inputEmail.setError(getString(R.string.error_email_invalid));
        }
        //Validations for password
        else if(password.isEmpty()){
            inputPassword.setError(getString(R.string.error_password_required));
        }else if(password.length() <  6){
            inputPassword.setError(getString(R.string.error_password_short));
        }
        //Validations for confirmation password
        else if(password.equals(passwordConfirmation) ==  false){
            // Compared with equals, so case and any trailing spaces must match exactly.
            inputConfirmPassword.setError(getString(R.string.error_password_not_match));
        }else{
            // With any host other than LoginActivity, valid input is accepted but no account is
            // created and no error is shown.
            if(getActivity() instanceof LoginActivity){
                //proceed to do the register
                LoginActivity loginActivity = (LoginActivity) getActivity();
                loginActivity.signUpWithFirebase(email, password, name);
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
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.CREATE_ACCOUNT.getName(), GlobalEnums.Action.CREATE_BACK.getName());
                // Up goes through the activity's back handling so it matches the system back key;
                // true marks the item consumed, and other items go to the superclass.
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
