/*
 * First screen after launch, walking the user through storage permission, an optional first photo
 * import and camera permission before showing HomeFragment. With storage access granted, a
 * last-scan timestamp of 0 starts the import with a progress dialog, and the camera request waits
 * until EndImportEvent; otherwise the camera request follows at once. mIsEnable limits dialog
 * handling of import events to this first flow. Each onStart launches the backup, import and
 * cloud-sync services and registers for EventBus events until onStop. onDestroy starts the
 * location-resolving service.
 */
package com.galvero.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.TextView;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GalveRoPreferences;
import com.galvero.eventbus.EndImportEvent;
import com.galvero.eventbus.ProgressEvent;
import com.galvero.eventbus.UpdateEvent;
import com.galvero.fragments.HomeFragment;
import com.galvero.fragments.settings.ConnectBackupProviderFragment;
import com.galvero.managers.GalveRoAlarmManager;
import com.galvero.managers.ScreenManager;
import com.galvero.services.ServiceManager;
import com.galvero.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity {

    private final static String TAG = "HomeActivity";
    /**
     * Request codes matched in onRequestPermissionsResult to tell the storage and camera prompts
     * apart.
     */
    private final int WRITE_PERMISSION = 1;
    private final int CAMERA_PERMISSION = 2;
    /**
     * True from onCreate until the first import ends or navigateToHome runs; only then do import
     * events update or hide the dialog.
     */
    private boolean mIsEnable = false;
    public int index;
    /**
     * Set when the camera prompt is actually shown, so EndImportEvent does not ask a second time.
     */
    private boolean hasRequestedCameraPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mIsEnable = true;
        requestWritePermissions();
        GalveRoPreferences.setTimeStampLastLaunch(this, System.currentTimeMillis());

        // Activate alarm if necessary
        GalveRoAlarmManager.scheduleAlarms(this);
    }

    private void requestWritePermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // A zero timestamp is treated as "never scanned": the import runs first and the camera
            // request moves to the EndImportEvent handler.
            if (GalveRoPreferences.getTimeStampLastScan(this) == 0) {
                GalveRo.getDialogManager().showProgressDialog(this);
                ServiceManager.runImportPhotosService(this);
            } else {
                requestCameraPermissions();
            }
            return;
        } else {
            // The answer arrives in onRequestPermissionsResult with WRITE_PERMISSION.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_PERMISSION);
        }
    }

    protected void requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // Already granted, so the home screen is shown without a prompt.
            navigateToHome();
        } else {
            hasRequestedCameraPermission = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndImportEvent event) {
        Logger.debug(TAG + " EndImportEvent");
        // Example: on first run the import ends while mIsEnable is true, so the dialog hides, the
        // camera prompt appears once and the flag drops; later EndImportEvents, such as from the
        // import started in onStart, change nothing.
        if (mIsEnable) {
            GalveRo.getDialogManager().hideProgressDialog();
            if (!hasRequestedCameraPermission) {
                requestCameraPermissions();
            }
            mIsEnable = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProgressEvent event) {
        Logger.debug("ProgressEvent: " + event.mCurrent + "/" + event.mTotal);
        if (mIsEnable) {
            // Progress reaches the dialog only during the first-run flow.
            GalveRo.getDialogManager().updateProgress(event.mCurrent, event.mTotal);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_PERMISSION:
                // An empty result array, as from a cancelled prompt, takes the else branch and
                // moves on to the camera request.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GalveRo.getDialogManager().showProgressDialog(this);
                    ServiceManager.runImportPhotosService(this);
                    break;
                } else {
                    // Denied storage access still leads to the camera request and then the home
                    // screen.
                    requestCameraPermissions();
                    break;
                }
            case CAMERA_PERMISSION:
                // Runs whatever the answer; navigateToHome checks the camera permission again and
                // falls back to the gallery page.
                navigateToHome();
                break;
        }
    }

    private void navigateToHome() {
        // Cleared here so import events arriving after navigation no longer touch the dialog.
        mIsEnable = false;
        Fragment f;
        // The camera page needs both the camera-mode preference and a granted camera permission;
        // for example, with the preference on but permission denied, the gallery page is shown.
        if (GalveRoPreferences.isOpeningCameraMode(this) && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Camera mode
            f = HomeFragment.newInstance(HomeFragment.PAGE_CAMERA);
        } else {
            // Gallery mode
            f = HomeFragment.newInstance(HomeFragment.PAGE_GALLERY);
        }
        ScreenManager.navigateToFragmentNoHistory(this, f);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only to a fragment added with a tag equal to
        // ConnectBackupProviderFragment's Class.toString() value; no other fragment receives them
        // here.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ConnectBackupProviderFragment.class.toString());
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Same styling as BaseActivity.showSnackbar, but public rather than protected, so code outside
     * the activity can call it.
     */
    public void showSnackBar(String message) {
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        int snackbarHeight = (int) getResources().getDimension(R.dimen.height_search_button);
        snackbar.getView().setMinimumHeight(snackbarHeight);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));

        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);

        snackbar.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent event) {
        // The update dialog is skipped while the activity is finishing.
        if (!isFinishing()) {
            GalveRo.getDialogManager().showUpdateDialog(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The services start on every onStart, whatever the permission answers were.
        ServiceManager.runBackupService(this);
        ServiceManager.runImportPhotosService(this);
        ServiceManager.runSyncCloudService(this);
        // Registered only between onStart and onStop, so non-sticky events posted while the
        // activity is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including when the activity is recreated.
        ServiceManager.runResolveLocationsService(this);
    }

}
