/*
 * Lets the signed-in user change the display name. The single field is prefilled with the current
 * name and gains AlphaNumericInputFilter. The confirm button and the keyboard Done key both call
 * changeUserName, which rejects an empty name and otherwise sends a profile update. A waiting
 * dialog covers the update, and the result appears as a snackbar on the HomeActivity host; success
 * also goes back.
 */
package com.galvero.fragments.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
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
import com.google.firebase.auth.UserProfileChangeRequest;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.HomeActivity;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.utils.AlphaNumericInputFilter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.views.IProfileView;

import java.util.ArrayList;
import java.util.Arrays;

import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import static android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI;
import static com.galvero.data.GlobalEnums.Action.USERP_NAME_BACK;
import static com.galvero.data.GlobalEnums.Action.USERP_NAME_OK;
import static com.galvero.data.GlobalEnums.Category.USERP_NAME;
import static com.galvero.data.GlobalEnums.Screen.USERP_NAME_SCREEN;

public class EditNameFragment extends AuthBaseFragment implements IProfileView {

    private EditText name;
    private TextInputLayout inputName;

    public EditNameFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the toolbar's home item never reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Logged once per fragment instance, not each time the view is rebuilt.
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(USERP_NAME_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same one-field edit layout as the email screen. The title and hint set below
        // make it the name editor.
        View view = inflater.inflate(R.layout.fragment_edit, container, false);

        Toolbar toolbar = super.generalSetUpToolbar(view);
        toolbar.setNavigationIcon(R.drawable.back);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.title_edit_name));

        inputName = (TextInputLayout) view.findViewById(R.id.input_layout_name);
        inputName.setHint(getString(R.string.title_edit_name));

        name = (EditText) view.findViewById(R.id.input_name);
        name.setText(GalveRo.getFirebaseUser().getDisplayName());
        // Copies the filters the field already has and inserts AlphaNumericInputFilter at index 0,
        // so it runs before them and they are kept. Passing only the new filter to setFilters
        // would drop the existing ones.
        ArrayList<InputFilter> curInputFilters = new ArrayList<>(Arrays.asList(name.getFilters()));
        curInputFilters.add(0, new AlphaNumericInputFilter());
        InputFilter[] newInputFilters = curInputFilters.toArray(new InputFilter[curInputFilters.size()]);
        name.setFilters(newInputFilters);

        // Posted so that focus and the keyboard apply once the view is attached. The cursor goes
        // to the end of the prefilled name.
        name.post(new Runnable() {
            @Override
            public void run() {
                name.requestFocusFromTouch();
                KeyboardUtils.showKeyboard(getActivity(), name);
                name.setSelection(name.length());
            }
        });

        view.findViewById(R.id.edit_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(view);
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(USERP_NAME.getName(), USERP_NAME_OK.getName());
                changeUserName();
            }
        });

        setUpEdit();

        return view;
    }

    private void changeUserName() {
        String sName = name.getText().toString();

        // Only an empty name is rejected here. Any other limits on the text come from the input
        // filters.
        if (sName.isEmpty()) {
            inputName.setError(getString(R.string.error_name_required));
        } else {
            GalveRo.getDialogManager().showWaitingDialog(getActivity());
            // The request sets only the display name, so other profile fields are left as they
            // are.
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                    .setDisplayName(sName)
                    .build();

            GalveRo.getFirebaseUser().updateProfile(profileUpdates)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Hidden before the host is touched. Unlike the email screen, a
                            // failure sets no field error: it keeps the screen open with a
                            // snackbar.
                            GalveRo.getDialogManager().hideWaitingDialog();
                            if (task.isSuccessful()) {
                                ((HomeActivity) getActivity()).showSnackBar(getString(R.string.field_name_modified));
                                getActivity().onBackPressed();
                            } else {
                                ((HomeActivity) getActivity()).showSnackBar(getString(R.string.error_edit_name));
                            }
                        }
                    });
        }
    }

    private void setUpEdit() {
        // Suppresses the full-screen extract editor and gives a Done key. Done submits like the
        // confirm button, and other actions return false for default handling.
        name.setImeOptions(IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE);
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_DONE) {
                    changeUserName();
                    handled = true;
                }

                return handled;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the toolbar back arrow, which logs a back event first. Other items are
        // answered by the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(USERP_NAME.getName(), USERP_NAME_BACK.getName());
                getActivity().onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

}
