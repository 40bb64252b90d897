package com.galvero.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.galvero.managers.ScreenManager;
import com.galvero.model.ddbb.Tag;

/**
 * Base of the photo screens (stack, grid, list and detail). It opens the camera for a tag once
 * the camera permission is held, asking for it first when needed.
 */
public abstract class BackupBaseFragment extends AuthBaseFragment {

    /**
     * Request code of the camera permission. Subclasses pass this code on to the base class.
     */
    protected static final int CAMERA_PERMISSION = 2;

    /**
     * The tag the camera is opened for once the permission is granted. Null opens it without a
     * locked tag.
     */
    private Tag mPendingCameraTag;

    protected void requestCameraPermissions(Tag tag) {
        mPendingCameraTag = tag;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            ScreenManager.navigateToFragment(getActivity(), CameraFragment.newInstance(tag, true));
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && getActivity() != null) {
                    ScreenManager.navigateToFragment(getActivity(), CameraFragment.newInstance(mPendingCameraTag, true));
                }
                break;
            default:
                break;
        }
    }

}
