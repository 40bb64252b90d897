/*
 * Runs the settings screen. It shows the account identity according to the sign-in provider,
 * stores the open-camera preference, and sends row taps to profile, logout, free-space, backup,
 * tour, feedback and legal-page actions. Longer work is handed to a SettingsPresenter that is
 * built with this fragment as its ISettingsView. Results from the photo find and delete work
 * arrive as EventBus events on the main thread, and only while the fragment is registered between
 * onStart and onStop. Logout ends in mAuth.signOut(); the auth listener then sees a null user and
 * calls logoutAndDisconnect. So the listener has to be attached for the sign-out to lead anywhere.
 */
package com.galvero.fragments.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.galvero.BuildConfig;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndDeleting;
import com.galvero.eventbus.EndFinding;
import com.galvero.fragments.BaseFragment;
import com.galvero.fragments.onboarding.TutorialFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.presenters.SettingsPresenter;
import com.galvero.services.DeletePhotosFromDeviceService;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.views.ISettingsView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends BaseFragment implements ISettingsView, View.OnClickListener {

    private static String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Request code for the feedback email activity, checked in onActivityResult. The storage
     * permission request also uses 1, but it comes back through onRequestPermissionsResult, so the
     * two codes do not collide.
     */
    private static final int EMAIL_CODE = 1;

    private SettingsPresenter mPresenter;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * The first provider id of the signed-in user. It decides what the email line shows and
     * whether the profile row can be tapped, and it is passed to the presenter on logout.
     */
    private String mProvider;
    private TextView mUsername;
    private TextView mEmail;
    /**
     * Created only in showFreeSpaceDialog and dismissed by the EndFinding handler, so that handler
     * expects the dialog to have been shown first.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.SETTINGS_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        view.findViewById(R.id.free_up_space).setOnClickListener(this);
        view.findViewById(R.id.backup_and_sync).setOnClickListener(this);
        view.findViewById(R.id.log_out).setOnClickListener(this);
        view.findViewById(R.id.user_profile).setOnClickListener(this);
        view.findViewById(R.id.show_tour).setOnClickListener(this);
        view.findViewById(R.id.send_us_feedback).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);
        view.findViewById(R.id.terms_of_use).setOnClickListener(this);
        ((SwitchCompat) view.findViewById(R.id.switch_camera_mode)).setChecked(GalveRoPreferences.isOpeningCameraMode(getActivity()));
        ((SwitchCompat) view.findViewById(R.id.switch_camera_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // setChecked ran before this listener was attached, so restoring the saved state
                // neither logs an event nor rewrites the preference; only a user's toggle reaches
                // this point.
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_OPENCAMERA.getName());
                GalveRoPreferences.setOpeningCameraMode(getActivity(), checked);
            }
        });

        mAuth = FirebaseAuth.getInstance();
        // Runs once when registered in onStart and again on auth changes. A non-null user
        // refreshes the name, and refreshes the email only for password accounts, because other
        // providers show a fixed label. A null user, such as after firebaseLogout's signOut,
        // triggers logoutAndDisconnect.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    mUsername.setText(user.getDisplayName());
                    // mProvider is assigned further down in onCreateView, which still happens
                    // before onStart registers this listener, so it is set whenever this line
                    // runs.
                    if (mProvider.equals("password")) mEmail.setText(user.getEmail());
                } else {
                    logoutAndDisconnect();
                }
            }
        };

        // The user must not be null, and getProviders() must not be empty, because both are read
        // without checks.
        FirebaseUser user = GalveRo.getFirebaseUser();

        mUsername = (TextView) view.findViewById(R.id.username);
        // With no display name the row is hidden instead of showing an empty line.
        if (user.getDisplayName() != null) mUsername.setText(user.getDisplayName());
        else mUsername.setVisibility(View.GONE);

        mEmail = (TextView) view.findViewById(R.id.email);

        // Only the first provider counts. For example, ["password"] gives white text, the real
        // email and a clickable row. ["facebook.com"] gives the Facebook label. Any other value
        // falls through to the Google label.
        mProvider = user.getProviders().get(0);
        if (mProvider.equals("password")) {
            mUsername.setTextColor(Color.WHITE);
            mEmail.setTextColor(Color.WHITE);
            mEmail.setText(user.getEmail());
            view.findViewById(R.id.user_profile).setClickable(true);
        } else if (mProvider.equals("facebook.com")) {
            // setOnClickListener above already made the row clickable, so this later
            // setClickable(false) is what blocks taps for social accounts; swapping the order
            // would enable them again.
            view.findViewById(R.id.user_profile).setClickable(false);
            mEmail.setText(getString(R.string.facebook_user));
        } else {
            view.findViewById(R.id.user_profile).setClickable(false);
            mEmail.setText(getString(R.string.google_user));
        }

        TextView buildVersion = (TextView) view.findViewById(R.id.txt_build_version);
        // The same version name and code also appear in the support email subject.
        buildVersion.setText(getString(R.string.title_settings_build_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        // Created last, after every view is bound, with this fragment as the view the presenter
        // can call back.
        mPresenter = new SettingsPresenter(getActivity(), this);
        return view;
    }

    /**
     * Delivered on the main thread and only while registered, from onStart to onStop; an
     * EndFinding posted while the fragment is stopped is not received here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndFinding event) {

        // Closes the progress dialog opened by showFreeSpaceDialog.
        mProgressDialog.dismiss();
        final CopyOnWriteArrayList<String> photos = event.mPhotos;
        final Intent intentService = new Intent(getActivity(), DeletePhotosFromDeviceService.class);

        // The same count drives the plural title and the button text. For example, 3 found paths
        // give the three-item title and a confirm button ending in " (3)".
        if (photos.size() > 0) {
            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(getResources().getQuantityString(R.plurals.title_free_up_storage, photos.size(), photos.size()))
                    .setMessage(getString(R.string.msg_free_up_storage))
                    .setPositiveButton(getString(R.string.yes_free_up_storage) + " (" + photos.size() + ")", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                                    GlobalEnums.Action.SET_FREESPACE_CONFIRM.getName());
                            // The whole path list goes into the intent as one Serializable extra,
                            // and the delete service starts only after this confirmation.
                            intentService.putExtra("KEY_PHOTOS", photos);
                            getActivity().startService(intentService);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                                    GlobalEnums.Action.SET_FREESPACE_CANCEL2.getName());
                            // Stop the deletion service
                            getActivity().stopService(intentService);
                        }
                    })
                    .show();

        } else {
            // With nothing found, only an informational dialog appears; its button does nothing
            // beyond closing it.
            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setMessage(getString(R.string.title_free_up_storage_empty))
                    .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    }

    /**
     * Arrives only while registered, which is while the fragment is started, so getView() has a
     * view for the Snackbar. mCount selects the plural form and fills in the number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndDeleting event) {
        // Notify the user about the device items deleted
        Snackbar snackbar = Snackbar.make(getView(),
                getResources().getQuantityString(R.plurals.snackbar_message_deleted, event.mCount, event.mCount),
                Snackbar.LENGTH_SHORT);
        // Same styling as showMessage, except that no custom font is set here.
        snackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is consumed here; other items return the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_BACK.getName());
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.user_profile:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_USER.getName());
                ScreenManager.navigateToFragment(getActivity(), new ProfileFragment());
                break;

            case R.id.log_out:
                // Logout
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_LOGOUT.getName());
                // Logout asks for confirmation first. Only the positive button hands the provider
                // to the presenter, and the negative button just closes the dialog.
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.title_sign_out))
                        .setMessage(getString(R.string.msg_sign_out))
                        .setIcon(R.drawable.warning)
                        .setPositiveButton(getString(R.string.yes_disconnect), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mPresenter.logout(mProvider);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                break;

            case R.id.free_up_space:
                // Free up space
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_FREESPACE.getName());
                // Check if we have write permissions
                int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Writing to external storage needs this permission. If it is already granted the
                // work starts at once; otherwise the request uses code 1, and
                // onRequestPermissionsResult resumes it.
                if (permission == PackageManager.PERMISSION_GRANTED) mPresenter.freeUpSpace();
                else // We do not own the permission so we need to ask the user for it
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                break;

            case R.id.backup_and_sync:
                // Backup and sync
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_AUTOBACK.getName());
                // What happens next is up to the presenter, which can reach navigateToConnectDrive
                // or navigateToBackupSettings through this view.
                mPresenter.backupAndSync();
                break;

            case R.id.show_tour:
                // Show Tour
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_ST.getName());
                ScreenManager.navigateToFragment(getActivity(), TutorialFragment.newInstance(true));
                break;

            case R.id.send_us_feedback:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_SF.getName());
                // Logged before the email app is opened.
                sendSupportEmail();
                break;

            case R.id.privacy_policy:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_PRIVACY.getName());
                openBrowser(GalveroConstants.URL_PRIVACY_POLICY);
                break;

            case R.id.terms_of_use:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                        GlobalEnums.Action.SET_TOS.getName());
                openBrowser(GalveroConstants.URL_TERMS_OF_USE);
                break;

            default:
                break;
        }
    }

    /**
     * Opens a mailto intent whose subject carries the same version name and code as the build
     * label. It is started for a result so that onActivityResult can show a confirmation snackbar
     * afterwards.
     */
    public void sendSupportEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mailhost.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_email_body));
        startActivityForResult(emailIntent, EMAIL_CODE);
    }

    private void openBrowser(String url) {
        // A null or empty URL is silently ignored, so no browser intent is sent.
        if (url != null && !url.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request made from the free-up-space row. The work resumes only when
            // exactly one result comes back and it is granted; denial or cancellation, which gives
            // an empty array, does nothing.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission WRITE_EXTERNAL_STORAGE was granted
                    mPresenter.freeUpSpace();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so registration pairs strictly
        // with the unregister in onStop. Adding the auth listener runs it immediately with the
        // current user.
        EventBus.getDefault().register(SettingsFragment.this);
        mAuth.addAuthStateListener(mAuthListener);
        ScreenManager.hideFullscreen(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops find and delete results from reaching a stopped fragment.
        EventBus.getDefault().unregister(SettingsFragment.this);
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void navigateToConnectDrive() {
        // newInstance(false) is passed through unchanged to the backup provider screen.
        ScreenManager.navigateToFragment(getActivity(), ConnectBackupProviderFragment.newInstance(false));
    }

    @Override
    public void navigateToBackupSettings() {
        ScreenManager.navigateToFragment(getActivity(), new BackupFragment());
    }

    @Override
    public void showFreeSpaceDialog() {
        // Skipped when the fragment is not attached, because getActivity() and getString() need an
        // activity.
        if (isAdded()) {
            // Show a progress dialog while the device items are being found
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle(getString(R.string.title_finding_items));
            mProgressDialog.setMessage(getString(R.string.msg_finding_items));
            // An indeterminate horizontal bar with its number and percent text set to null shows
            // only the animation, so setMax has no visible effect.
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setProgressNumberFormat(null);
            mProgressDialog.setProgressPercentFormat(null);
            mProgressDialog.setMax(100);
            // Back and outside touches cannot close the dialog; the Cancel button is the only way
            // out, and it also stops the find service.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.SETTINGS.getName(),
                            GlobalEnums.Action.SET_FREESPACE_CANCEL1.getName());
                    dialog.dismiss();
                    // Stop the finding device items service
                    mPresenter.stopFindService();
                }
            });
            mProgressDialog.show();
        }

    }

    /**
     * Clears the Drive service and the stored Drive email before signing out. signOut then makes
     * the auth listener see a null user and call logoutAndDisconnect.
     */
    @Override
    public void firebaseLogout() {

        // Clean the Drive service and preferences
        GalveRo.setDriveService(null);
        GalveRoPreferences.setDriveEmail(getActivity(), "");
        mAuth.signOut();
    }

    @Override
    public void showWaitingDialog() {
        GalveRo.getDialogManager().showWaitingDialog(getActivity());
    }

    @Override
    public void hideWaitingDialog() {
        GalveRo.getDialogManager().hideWaitingDialog();
    }

    /**
     * Loads the custom font from assets on every call and applies the same look as the deletion
     * snackbar.
     */
    public void showMessage(final String msg) {
        Snackbar snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_SHORT);
        snackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF"));
        snackbar.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The message is shown for any resultCode, because the email app's result is not
            // examined; other request codes are ignored.
            case EMAIL_CODE:
                showMessage(getString(R.string.message_email_sent));
                break;
        }
    }
}
