/*
 * Loads the user's stored cloud provider choice, builds the matching IBackupProvider and fills the
 * backup screen with that provider's logo, account email and account usage. The view is held
 * weakly and is checked again in each asynchronous callback, so answers that arrive after the view
 * is gone are dropped. showLogoutDialog and disconnect both use the provider built by the
 * constructor's user lookup. That lookup has to finish with a gd or db provider before either
 * method is called.
 */
package com.galvero.presenters;

import android.content.Context;

import com.galvero.backup.DropboxProvider;
import com.galvero.backup.GDriveProvider;
import com.galvero.backup.IBackupProvider;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.User;
import com.galvero.views.IBackupView;

import java.lang.ref.WeakReference;

public class BackupPresenter {

    private static final String TAG = BackupPresenter.class.getSimpleName();
    /**
     * Held weakly so the presenter does not keep the view alive; every use calls get() and skips
     * the work when it returns null.
     */
    private WeakReference<IBackupView> mView;
    private Context mContext;
    private IBackupProvider mBackupProvider;
    private DBManager mDbManager;

    public BackupPresenter(Context context, IBackupView view) {
        mContext = context;
        mView = new WeakReference<>(view);
        mDbManager = new DBManager();
        // Starts the asynchronous lookup at once; mBackupProvider stays null until the lookup
        // succeeds with a configured provider.
        updateAccountData();
    }

    private void updateAccountData() {
        mDbManager.getUserPreferences(new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User user) {
                if (user != null){
                    String cloudProvider = user.cloudProvider;
                    // Compares against the enum's toString values, so a null cloudProvider matches
                    // neither branch and takes the return below.
                    if (GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)){
                        mBackupProvider = new GDriveProvider(mContext);
                    } else if (GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)){
                        mBackupProvider = new DropboxProvider(mContext);
                    } else { //cloudProvider not configured by user
                        // The view keeps its default state and mBackupProvider stays null.
                        return;
                    }
                    if (mView.get() != null){
                        mView.get().setBackupProviderIcon(mBackupProvider.getLogoIcon());
                        // Email and usage are requested separately and may arrive in either order;
                        // errors are ignored, so that field of the view is simply never set.
                        mBackupProvider.getAccountEmail(new IBackupProvider.Callback() {
                            @Override
                            public void onComplete(String result) {
                                if (mView.get() != null){
                                    mView.get().setAccountEmail(result);
                                }
                            }
                            @Override
                            public void onError(Exception e) {}
                        });
                        mBackupProvider.getAccountUsage(new IBackupProvider.Callback() {
                            @Override
                            public void onComplete(String result) {
                                if (mView.get() != null){
                                    mView.get().setAccountUsage(result);
                                }
                            }
                            @Override
                            public void onError(Exception e) {}
                        });
                    }
                }
            }
            @Override
            public void onFailure(PMError pmError) {}
        });
    }

    public void showLogoutDialog() {
        if (mView.get() != null) {
            mView.get().showDialog(mBackupProvider.getLogoutTitle(), mBackupProvider.getLogoutMsg());
        }
    }

    public void disconnect() {
        // The view navigates back only after the provider reports completion; on error nothing
        // changes on screen.
        mBackupProvider.disconnect(new IBackupProvider.Callback() {
            @Override
            public void onComplete(String result) {
                if (mView.get() != null) {
                    mView.get().onBack();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }



}
