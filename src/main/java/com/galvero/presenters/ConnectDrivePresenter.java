/*
 * Records which cloud account the user linked and then leaves the connect screen.
 * updateBackupProviderInFirebase keeps the account id, provider and email in fields and compares
 * them with the stored user. If there is no user, or its provider is "none", a user is created.
 * The same provider and id only refresh the local settings, and anything else asks the view for a
 * reset dialog. resetAccount reads those same fields, so it relies on an earlier
 * updateBackupProviderInFirebase call. Connection failures show a no-internet dialog through
 * GalveRo's dialog manager.
 */
package com.galvero.presenters;

import android.content.Context;
import android.support.annotation.Nullable;

import com.galvero.GalveRo;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.User;
import com.galvero.utils.NetworkUtils;
import com.galvero.views.IConnectDriveView;

import java.lang.ref.WeakReference;

public class ConnectDrivePresenter {

    private static final String TAG = ConnectDrivePresenter.class.getSimpleName();
    private WeakReference<IConnectDriveView> mView;
    private Context mContext;
    private DBManager mDbManager;
    private String mAccountId;
    private String mBackupProvider;
    private String mAccountEmail;
    /**
     * Chooses home or backup settings after setNewCloudConfig; resetAccount always goes home.
     */
    private boolean mFromTutorial;

    public ConnectDrivePresenter(Context context, boolean fromTutorial, IConnectDriveView view) {
        mContext = context;
        mView = new WeakReference<> (view);
        mDbManager = new DBManager();
        mFromTutorial = fromTutorial;
    }

    public void updateBackupProviderInFirebase(String accountId, String provider, @Nullable String accountEmail) {
        // Kept in fields because the callbacks here and a later resetAccount call read them.
        mAccountEmail = accountEmail;
        mAccountId = accountId;
        mBackupProvider = provider;
        mDbManager.getUserPreferences(new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User oldUser) {
                // A missing user or one whose provider is "none" counts as a first connection.
                if (oldUser == null || oldUser.cloudProvider.equals(GlobalEnums.CloudProviderType.none.toString())){
                    createUserInDatabase(mAccountId);
                } else if (oldUser.cloudProvider.equals(mBackupProvider) && oldUser.cloudId.equals(mAccountId)){
                    setNewCloudConfig();
                } else if (mView.get() != null){
                    mView.get().showResetDialog();
                }
            }
            @Override
            public void onFailure(PMError pmError) {
                // Hides the waiting dialog before showing the no-connection message.
                GalveRo.getDialogManager().hideWaitingDialog();
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }

    private void createUserInDatabase(String accountId) {
        User user = new User();
        user.cloudId = accountId;
        user.cloudProvider = mBackupProvider;
        mDbManager.createUser(user, new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User user) {
                setNewCloudConfig();
            }
            @Override
            public void onFailure(PMError pmError) {
                GalveRo.getDialogManager().hideWaitingDialog();
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }

    private void setNewCloudConfig(){
        // For gd, clears the root id to "", stores the email and sets the db token to null. For
        // db, clears the drive service held by GalveRo. Auto backup is enabled for any provider,
        // including one that matches neither branch.
        if (GlobalEnums.CloudProviderType.gd.toString().equals(mBackupProvider)) {
            GalveRoPreferences.setGDriveRootId(mContext, "");
            GalveRoPreferences.setDriveEmail(mContext, mAccountEmail);
            GalveRoPreferences.setDropboxToken(mContext, null);

        } else if (GlobalEnums.CloudProviderType.db.toString().equals(mBackupProvider)){
            GalveRo.setDriveService(null);
        }
        GalveRoPreferences.setAutoBackupEnable(mContext, true);
        if (mView.get() != null) {
            if (mFromTutorial) {
                mView.get().navigateToHome();
            } else {
                mView.get().navigateToBackupSettings();
            }
        }
    }

    public void resetAccount() {
        // The network is checked first, and a failure at any of the three steps shows the same
        // no-internet dialog.
        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                User user = new User();
                user.cloudId = mAccountId;
                user.cloudProvider = mBackupProvider;
                // Writes a user with the new provider and id first; DBManager.resetAccount is only
                // called after that write succeeds.
                mDbManager.createUser(user, new DBManager.OnUserCompleted() {
                    @Override
                    public void onSuccess(User user) {
                        mDbManager.resetAccount(new DBManager.OnResetDone() {
                            @Override
                            public void onCompleted() {
                                if (GlobalEnums.CloudProviderType.gd.toString().equals(mBackupProvider)) {
                                    GalveRoPreferences.setGDriveRootId(mContext, "");
                                    GalveRoPreferences.setDriveEmail(mContext, mAccountEmail);
                                    GalveRoPreferences.setDropboxToken(mContext, null);
                                } else if (GlobalEnums.CloudProviderType.db.toString().equals(mBackupProvider)){
                                    GalveRo.setDriveService(null);
                                }
                                // Sets the last-scan timestamp back to 0L, which setNewCloudConfig
                                // does not do.
                                GalveRoPreferences.setTimeStampLastScan(mContext, 0L);
                                GalveRoPreferences.setAutoBackupEnable(mContext, true);

                                if (mView.get() != null) {
                                    mView.get().navigateToHome();
                                }
                            }
                            @Override
                            public void onFailure() {
                                GalveRo.getDialogManager().showNoInternetConnection(mContext);
                            }
                        });
                    }
                    @Override
                    public void onFailure(PMError pmError) {
                        GalveRo.getDialogManager().showNoInternetConnection(mContext);
                    }
                });
            }
            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }
}
