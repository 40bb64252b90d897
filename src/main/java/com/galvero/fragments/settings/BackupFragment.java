/*
 * Backs the backup settings screen: two switches stored as preferences (automatic backup and
 * Wi-Fi-only backup), the connected account's email, usage and provider icon, and a logout action.
 * Logout handling goes through a BackupPresenter built with this fragment as its IBackupView,
 * which exposes the setters that fill the account fields. The toolbar back icon and the hardware
 * back key both log BACKUP_BACK and go through onBack. onBack also pops an extra back-stack entry
 * when the screen below is the provider connection screen. Most user actions send an analytics
 * event in the AUTO_BACKUP category.
 */
package com.galvero.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.presenters.BackupPresenter;
import com.galvero.services.ServiceManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.views.IBackupView;

/**
 * BackupFragment
 * this fragment for backup management
 */
public class BackupFragment extends AuthBaseFragment implements IBackupView, View.OnClickListener {
    private static final String TAG = "BackupFragment";

    private SwitchCompat switchAutoBackup;
    private SwitchCompat switchOnlyWifi;

    private TextView mAccountEmail;
    private TextView mAccountQuota;

    private ImageView mBackupLogo;

    /**
     * Created in onCreateView with this fragment as its view. The logout click and the disconnect
     * confirmation both delegate to it.
     */
    private BackupPresenter mPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onOptionsItemSelected receives the toolbar's home click.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup, container, false);

        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        view.findViewById(R.id.log_out).setOnClickListener(this);

        switchAutoBackup = (SwitchCompat) view.findViewById(R.id.switch_backup);
        // The stored value is loaded before the listener is attached, so setting the initial state
        // does not fire the listener.
        switchAutoBackup.setChecked(GalveRoPreferences.isAutoBackupEnable(getActivity()));
        switchAutoBackup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean b) {
                // The preference is written at once, before any confirmation, so turning the
                // switch off takes effect even while the dialog is still open.
                GalveRoPreferences.setAutoBackupEnable(getActivity(), b);
                if (b) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                            GlobalEnums.Category.AUTO_BACKUP.getName(),
                            GlobalEnums.Action.BACKUP_ON.getName());

                    // Turning the switch on also starts the backup service immediately.
                    ServiceManager.runBackupService(getActivity());
                } else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                            GlobalEnums.Category.AUTO_BACKUP.getName(),
                            GlobalEnums.Action.BACKUP_OFF.getName());
                    // Turning it off asks for confirmation, and setCancelable(false) forces a
                    // choice. Yes does nothing further because the preference already holds false.
                    new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.title_deactivate_backup))
                            .setMessage(getString(R.string.msg_deactivate_backup))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Re-checking the switch re-enters this listener with b true,
                                // which stores true, logs BACKUP_ON and starts the backup service
                                // again.
                                public void onClick(DialogInterface dialog, int which) {
                                    // keep auto backup enabled
                                    switchAutoBackup.setChecked(true);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        });

        switchOnlyWifi = (SwitchCompat) view.findViewById(R.id.only_wifi);
        // Same pattern as the auto-backup switch: the stored value is loaded before the listener
        // is attached.
        switchOnlyWifi.setChecked(GalveRoPreferences.isBackupOnlyWifi(getActivity()));
        switchOnlyWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The same BACKUP_WIFI event is sent for both on and off; only the stored
                // preference records which way it went.
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.AUTO_BACKUP.getName(),
                        GlobalEnums.Action.BACKUP_WIFI.getName());
                GalveRoPreferences.setBackupOnlyWifi(getActivity(), b);
            }
        });


        mAccountEmail = (TextView) view.findViewById(R.id.cloud_email);
        mAccountQuota = (TextView) view.findViewById(R.id.cloud_quota);

        mBackupLogo = (ImageView) view.findViewById(R.id.cloud_logo);

        mPresenter = new BackupPresenter(getActivity(), this);

        return view;
    }

    @Override
    public void onBack() {
        // When the fragment below this one is the connection screen, one entry is popped in
        // addition to the normal back press. Navigation then goes back past the connection screen
        // as well.
        Fragment previousFragment = getPreviousFragment();
        if (previousFragment instanceof ConnectBackupProviderFragment) {
            getFragmentManager().popBackStack();
        }
        getActivity().onBackPressed();
    }

    @Override
    public void setAccountEmail(String email) {
        mAccountEmail.setText(email);
    }

    @Override
    public void setAccountUsage(String dataUsage) {
        mAccountQuota.setText(dataUsage);
    }

    @Override
    public void setBackupProviderIcon(@DrawableRes int resourceId) {
        mBackupLogo.setImageResource(resourceId);
    }


    /**
     * Reads the name of the back-stack entry at index count - 2, one below the top; with 3
     * entries, for example, it reads index 1. It then looks up the fragment tagged with that name,
     * so it matches only when the transaction was named with the same string as the fragment tag.
     */
    private Fragment getPreviousFragment() {
        String fragmentTag = getFragmentManager().
                getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2).
                getName();

        return getFragmentManager().findFragmentByTag(fragmentTag);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            // The toolbar's back icon arrives as android.R.id.home. It logs BACKUP_BACK and takes
            // the same onBack path as the hardware key.
            case android.R.id.home:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.AUTO_BACKUP.getName(),
                        GlobalEnums.Action.BACKUP_BACK.getName());
                onBack();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view has to be focusable and focused to receive key events. This is redone on
        // every resume so the view holds focus whenever the screen is showing.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isHandled = false;
                // Only the key-down of back is consumed. Its key-up and every other key return
                // false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                GlobalEnums.Category.AUTO_BACKUP.getName(),
                                GlobalEnums.Action.BACKUP_BACK.getName());
                        onBack();
                        isHandled = true;
                    }
                }
                return isHandled;
            }
        });
    }

    @Override
    public void showDialog(int loggedoutBackupTitle, int loggedoutBackupMessage) {
        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(loggedoutBackupTitle))
                .setMessage(getString(loggedoutBackupMessage))
                .setIcon(R.drawable.warning)
                .setPositiveButton(getString(R.string.yes_disconnect_drive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                GlobalEnums.Category.AUTO_BACKUP.getName(),
                                GlobalEnums.Action.BACKUP_LOGOUT_CONFIRM.getName());
                        // Only a confirmed logout reaches the presenter's disconnect; the negative
                        // button just logs the cancel.
                        mPresenter.disconnect();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                GlobalEnums.Category.AUTO_BACKUP.getName(),
                                GlobalEnums.Action.BACKUP_LOGOUT_CANCEL.getName());
                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.log_out:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.AUTO_BACKUP.getName(),
                        GlobalEnums.Action.BACKUP_LOGOUT.getName());
                // Rather than disconnecting here, the presenter is asked to show the logout
                // confirmation.
                mPresenter.showLogoutDialog();
                break;
            default:
                break;
        }
    }
}
