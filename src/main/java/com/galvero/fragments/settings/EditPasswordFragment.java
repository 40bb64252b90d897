/*
 * Lets the signed-in user set a new password typed twice. changeUserPassword clears old errors,
 * checks the pair locally and calls updatePassword. A recent-login failure opens a prompt for the
 * current password. That password and the address read at view creation reauthenticate the user,
 * and updatePassword is then retried with the new password still in the field. Any other failure
 * is shown on the confirmation field; success shows a snackbar on the HomeActivity host and goes
 * back.
 */
package com.galvero.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.HomeActivity;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.views.IProfileView;

import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import static android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI;
import static com.galvero.data.GlobalEnums.Action.USERP_PASS_BACK;
import static com.galvero.data.GlobalEnums.Action.USERP_PASS_OK;
import static com.galvero.data.GlobalEnums.Category.USERP_PASSWORD;
import static com.galvero.data.GlobalEnums.Screen.USERP_PASS_SCREEN;

public class EditPasswordFragment extends AuthBaseFragment implements IProfileView {

    private EditText password;
    private EditText confirmPassword;
    private TextInputLayout inputPassword;
    private TextInputLayout inputConfirmPassword;
    /**
     * Read once when the view is created and used only as the email half of the reauthentication
     * credential.
     */
    private String sEmail;

    public EditPasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Logged once per fragment instance, not per view rebuild.
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(USERP_PASS_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_password, container, false);

        Toolbar toolbar = super.generalSetUpToolbar(view);
        toolbar.setNavigationIcon(R.drawable.back);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.title_edit_password));

        password = (EditText) view.findViewById(R.id.input_password);
        // Both fields are masked, so the confirmation entry is the only way the user can catch a
        // typo.
        password.setTransformationMethod(new PasswordTransformationMethod());

        confirmPassword = (EditText) view.findViewById(R.id.input_confirm_password);
        confirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        inputPassword = (TextInputLayout) view.findViewById(R.id.input_layout_password);
        inputConfirmPassword = (TextInputLayout) view.findViewById(R.id.input_layout_confirm_password);

        // Captured here so that the credential later uses the address of the user who opened the
        // screen.
        sEmail = GalveRo.getFirebaseUser().getEmail();

        view.findViewById(R.id.edit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(USERP_PASSWORD.getName(), USERP_PASS_OK.getName());
                changeUserPassword();
            }
        });

        setUpEdit();

        return view;
    }

    private void changeUserPassword() {
        // Clears both errors first, so a corrected entry does not keep the previous message. At
        // most one error is set per attempt.
        inputPassword.setError(null);
        inputConfirmPassword.setError(null);
        String sPassword = password.getText().toString();
        String sConfirmPassword = confirmPassword.getText().toString();

        // Checks run in order. An empty entry gives required. "abc12", at 5 characters, gives not
        // valid. "abc123" with confirmation "abc124" puts a mismatch error on the confirmation
        // field. "abc123" typed twice goes on to the update.
        if (sPassword.isEmpty()) {
            inputPassword.setError(getString(R.string.error_password_required));
        } else if (sPassword.length() < 6) {
            inputPassword.setError(getString(R.string.error_password_not_valid));
        } else if (!sPassword.equals(sConfirmPassword)) {
            inputConfirmPassword.setError(getString(R.string.error_password_not_match));
        } else {
            GalveRo.getDialogManager().showWaitingDialog(getActivity());
            GalveRo.getFirebaseUser().updatePassword(sPassword)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Hidden before the host is touched. The success branch requires the
                            // host to be a HomeActivity.
                            GalveRo.getDialogManager().hideWaitingDialog();
                            if (task.isSuccessful()) {
                                ((HomeActivity) getActivity()).showSnackBar(getString(R.string.field_password_modified));
                                getActivity().onBackPressed();
                            } else {
                                handleError(task);
                            }
                        }
                    });
        }
    }

    /**
     * Only the recent-login failure is told apart. Every other failure, including a password the
     * service rejects, gets one message on the confirmation field.
     */
    private void handleError(Task task) {
        if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
            showPasswordConfirmation();
        } else {
            inputConfirmPassword.setError(getString(R.string.error_password_invalid));
        }
    }

    /**
     * Confirm shows the waiting dialog, then either reports wrong credentials at once or builds a
     * credential from sEmail and the typed current password. Cancel leaves the password unchanged.
     */
    private void showPasswordConfirmation() {
        final View customLayout = getActivity().getLayoutInflater().inflate(R.layout.edit_password_confirmation, null);
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.title_confirm_password))
                .setMessage(getString(R.string.msg_confirm_password))
                .setView(customLayout)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GalveRo.getDialogManager().showWaitingDialog(getActivity());
                        EditText passEdit = (EditText) customLayout.findViewById(R.id.myEditText);
                        String currentPassword = passEdit.getText().toString();
                        // An empty password is refused by the credential builder, so it is
                        // answered as a wrong one.
                        if (currentPassword.isEmpty()) {
                            showWrongCredentialsDialog();
                        } else {
                            AuthCredential credential = EmailAuthProvider.getCredential(sEmail, currentPassword);
                            reAuthenticateUser(credential);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * On success, updatePassword is retried with the password field's text, read again rather than
     * passed in. A failed retry goes through handleError, so a further recent-login failure
     * reopens the prompt. A failed reauthentication is always shown as wrong credentials.
     */
    private void reAuthenticateUser(AuthCredential credential) {
        GalveRo.getFirebaseUser().reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            GalveRo.getFirebaseUser().updatePassword(password.getText().toString())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            GalveRo.getDialogManager().hideWaitingDialog();
                                            if (task.isSuccessful()) {
                                                ((HomeActivity) getActivity()).showSnackBar(getString(R.string.field_password_modified));
                                                getActivity().onBackPressed();
                                            } else {
                                                handleError(task);
                                            }
                                        }
                                    });
                        } else {
                            showWrongCredentialsDialog();
                        }
                    }
                });
    }

    private void showWrongCredentialsDialog() {
        // Both callers arrive with the waiting dialog still showing, so it is hidden here before
        // the error dialog opens.
        GalveRo.getDialogManager().hideWaitingDialog();
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.title_error_credential))
                .setMessage(getString(R.string.msg_error_credential))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void setUpEdit() {
        // Done is set only on the confirmation field, so Done there submits. The first field keeps
        // whatever IME options the layout gives it.
        confirmPassword.setImeOptions(IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE);
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // Hides the keyboard using the fragment's root view, because the action comes
                    // from the editor rather than a clicked view.
                    KeyboardUtils.hideKeyboard(getView());
                    changeUserPassword();
                    handled = true;
                }

                return handled;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the toolbar back arrow, which logs a back event before leaving. Other
        // items fall to the superclass, and its answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(USERP_PASSWORD.getName(), USERP_PASS_BACK.getName());
                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
