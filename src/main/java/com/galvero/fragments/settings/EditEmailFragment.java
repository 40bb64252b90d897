/*
 * Lets the signed-in user change the account email address. onCreateView fills the field with the
 * current address and keeps it in sEmail. The confirm button and the keyboard Done key both go
 * through changeUserEmail, which validates locally and then calls updateEmail. When the update
 * fails because the sign-in is too old, handleError opens a password prompt. That password and the
 * stored old address reauthenticate the user before updateEmail is retried. A waiting dialog
 * covers each remote call, and success shows a snackbar on the HomeActivity host and goes back.
 */
package com.galvero.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.HomeActivity;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.views.IProfileView;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import static android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI;
import static com.galvero.data.GlobalEnums.Action.USERP_EMAIL_BACK;
import static com.galvero.data.GlobalEnums.Action.USERP_EMAIL_OK;
import static com.galvero.data.GlobalEnums.Category.USERP_EMAIL;
import static com.galvero.data.GlobalEnums.Screen.USERP_EMAIL_SCREEN;

public class EditEmailFragment extends AuthBaseFragment implements IProfileView {

    private EditText email;
    private TextInputLayout inputEmail;
    /**
     * Address read from the signed-in user when the view is created. It stays the old address
     * during an edit and is the email half of the reauthentication credential.
     */
    private String sEmail;

    public EditEmailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the toolbar's home item never reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        // onCreate runs once per fragment instance, so the screen view is logged once even if the
        // view is rebuilt.
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(USERP_EMAIL_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit, container, false);

        Toolbar toolbar = super.generalSetUpToolbar(view);
        toolbar.setNavigationIcon(R.drawable.back);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.title_edit_email));

        inputEmail = (TextInputLayout) view.findViewById(R.id.input_layout_name);
        inputEmail.setHint(getString(R.string.title_edit_email));

        email = (EditText) view.findViewById(R.id.input_name);
        // The email variation only refines the text class, so TYPE_CLASS_TEXT must be combined
        // with it to get an address keyboard.
        email.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        sEmail = GalveRo.getFirebaseUser().getEmail();
        email.setText(sEmail);

        // Posted so that focus and the soft keyboard are applied after the view is attached. The
        // cursor is then moved to the end of the prefilled address.
        email.post(new Runnable() {
            @Override
            public void run() {
                email.requestFocusFromTouch();
                KeyboardUtils.showKeyboard(getActivity(), email);
                email.setSelection(email.length());
            }
        });

        view.findViewById(R.id.edit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(USERP_EMAIL.getName(), USERP_EMAIL_OK.getName());
                changeUserEmail();
            }
        });

        setUpEdit();

        return view;
    }

    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void changeUserEmail() {
        // This local shadows the field, so sEmail the field still holds the old address needed for
        // reauthentication.
        final String sEmail = email.getText().toString();

        // Empty and malformed input each set an error on the layout and stop before any remote
        // call.
        if (sEmail.isEmpty()) {
            inputEmail.setError(getString(R.string.error_email_required));
        } else if (!isEmailValid(sEmail)) {
            inputEmail.setError(getString(R.string.error_email_invalid));
        } else {
            GalveRo.getDialogManager().showWaitingDialog(getActivity());
            GalveRo.getFirebaseUser().updateEmail(sEmail)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Hidden first, so the dialog is gone before the snackbar, navigation
                            // or error handling. The success branch needs a HomeActivity host for
                            // the cast.
                            GalveRo.getDialogManager().hideWaitingDialog();
                            if (task.isSuccessful()) {
                                ((HomeActivity) getActivity()).showSnackBar(getString(R.string.field_email_modified));
                                getActivity().onBackPressed();
                            } else {
                                handleError(task);
                            }
                        }
                    });
        }
    }

    /**
     * The recent-login and collision checks must come before the general FirebaseAuthException
     * check. Both are subclasses of it and would otherwise get the generic message. A recent-login
     * failure sets no field error and asks for the current password instead.
     */
    private void handleError(Task task) {
        if (task.getException() instanceof FirebaseAuthRecentLoginRequiredException) {
            showPasswordConfirmation();
        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
            inputEmail.setError(getString(R.string.error_email_in_use));
        } else if (task.getException() instanceof FirebaseAuthException) {
            inputEmail.setError(getString(R.string.error_email_exception));
        } else {
            // Failures that are not FirebaseAuthException are told apart only by this exact
            // message text. Any other message falls to the generic error.
            if (task.getException().getMessage().equals("An internal error has occured. [ EMAIL_EXISTS ]")) {
                inputEmail.setError(getString(R.string.error_email_in_use));
            } else {
                inputEmail.setError(getString(R.string.error_email_exception));
            }
        }
    }

    /**
     * Builds the prompt from edit_password_confirmation. Confirm shows the waiting dialog and
     * either reports wrong credentials at once or reauthenticates with sEmail and the typed
     * password. Cancel does nothing, so the address stays unchanged.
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
     * On success, updateEmail is retried with the text then in the email field, read again rather
     * than passed in. A failed retry goes back through handleError, so another recent-login
     * failure reopens the prompt. Any failed reauthentication is reported as wrong credentials,
     * whatever its cause.
     */
    private void reAuthenticateUser(AuthCredential credential) {
        GalveRo.getFirebaseUser().reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            GalveRo.getFirebaseUser().updateEmail(email.getText().toString())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            GalveRo.getDialogManager().hideWaitingDialog();
                                            if (task.isSuccessful()) {
                                                ((HomeActivity) getActivity()).showSnackBar(getString(R.string.field_email_modified));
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

    /**
     * Hides the waiting dialog itself, because both callers reach this point while it is showing.
     * The error dialog then offers only an acknowledgement.
     */
    private void showWrongCredentialsDialog() {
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
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from taking over the screen with a full-screen
        // editor. IME_ACTION_DONE gives a Done key that runs the same change as the confirm
        // button.
        email.setImeOptions(IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    changeUserEmail();
                    handled = true;
                }

                // Returning false for other actions leaves them to the editor's default handling.
                return handled;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the toolbar back arrow, which logs a back event before leaving. Other
        // items go to the superclass, and its answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(USERP_EMAIL.getName(), USERP_EMAIL_BACK.getName());
                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
