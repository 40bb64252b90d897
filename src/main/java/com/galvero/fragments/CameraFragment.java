/*
 * Shows a live camera viewfinder with shutter, flash, camera switch, tag and photo stack controls,
 * and hands taps to a CameraPresenter that takes the picture and keeps the photo list, tag, flash
 * mode and location. The device camera is held in static fields. Opening and closing it are
 * guarded by four static state flags and by the shouldCameraBeOpened request flag. openCamera()
 * acquires the camera on a thread pool and attaches the preview when that finishes, while
 * closeCamera() releases it on a new thread and reopens it if an open was requested in the
 * meantime. onResume opens the camera when this fragment is top level or its HomeFragment parent
 * shows the camera page, and onPause closes it. An orientation listener rotates icons and the JPEG
 * rotation through rotateComponents, and a fused location client passes the last known position to
 * the presenter.
 */
package com.galvero.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.TagsActivity;
import com.galvero.camera.CameraPreview;
import com.galvero.data.GlobalEnums.Action;
import com.galvero.data.GlobalEnums.Category;
import com.galvero.data.GlobalEnums.Screen;
import com.galvero.data.GlobalEnums.SystemTags;
import com.galvero.data.GalveRoPreferences;
import com.galvero.eventbus.SwitchEvent;
import com.galvero.listeners.SimpleOrientationListener;
import com.galvero.managers.ImageManager;
import com.galvero.managers.ScreenManager;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.CameraPresenter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;
import com.galvero.utils.fonts.CustomFontTextView;
import com.galvero.views.ICameraView;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as the presenter's view, as the click listener for every control, and as the callback
 * target of the location client.
 */
public class CameraFragment extends AuthBaseFragment implements ICameraView, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for TagsActivity; onActivityResult only reacts to this code.
     */
    public static final int TAG_DIALOG = 0;
    /**
     * Minimum gap in milliseconds between two accepted clicks in onClick.
     */
    private static final int HALF_SECOND = 500;
    private static final String KEY_TAG = "KEY_TAG";
    private static final String KEY_CLOSE_ICON = "KEY_CLOSE_ICON";

    /**
     * Static flags shared by every instance: openCamera returns early while opened, opening or
     * closing, and closeCamera returns early while closing, closed or opening.
     */
    public static boolean isCameraOpened = false, isCameraOpening = false;
    public static boolean isCameraClosed = false, isCameraClosing = false;

    /**
     * The open camera is static so getCameraInstance and the background tasks can reach it; it is
     * null while nothing is open.
     */
    public static Camera mCamera;
    public static int mCameraId;

    /**
     * Set by rotateComponents to 0 for rotations 0 and 2 and to 1 for rotations 1 and 3, then
     * returned by getOrientation.
     */
    private int mScreenOrientation = 0;
    private CameraPresenter mPresenter;
    private String TAG = "CameraFragment";
    private boolean mWithCloseIcon = true;
    /**
     * Latest request from openCamera (true) or closeCamera (false); the asynchronous steps check
     * it to decide whether to finish an open or start one again.
     */
    private boolean shouldCameraBeOpened = false;
    private TextView tvCounter;
    private View btnTakePicture;
    private ImageView stackImage;
    private ImageView stackShadow;
    private ImageView mFlashIcon;
    private ImageView cameraIcon;
    private ImageView tagIcon;
    private CameraPreview mCameraPreview;
    private FrameLayout mFramePreview, mFrameCamera, mFrameFlash;
    private ImageView removeTagIcon;
    private FrameLayout tagPhoto;
    private CustomFontTextView tvTagName;
    private LinearLayout layoutTag;
    private TextView mTxtCameraClosed, mLinkCameraPermissions;
    private ImageView mShutterAnimation;
    /**
     * Number of cameras on the device, read once in initFragment; the switch control is only shown
     * and made clickable when this is above one.
     */
    private int mCantCameras = 0;
    /**
     * Angle the icons were left at by the last rotation, used as the start of the next animation.
     */
    private float fromDegrees = 0;
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    /**
     * Elapsed realtime of the last accepted click, in milliseconds.
     */
    private long mLastClickTime = 0;
    /**
     * Last value from the orientation listener, applied again after the camera opens or switches.
     */
    private int mLastOrientation;

    private SimpleOrientationListener mOrientationListener;

    /**
     * Stores the tag and the close-icon flag in the arguments, which onCreateView reads back.
     */
    public static CameraFragment newInstance(Tag tag, boolean withCloseIcon) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_TAG, tag);
        args.putSerializable(KEY_CLOSE_ICON, withCloseIcon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(Screen.CAMERA_SCREEN.getName());
        // The location client is built once per instance and connected later, only when location
        // permission allows it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // The stored value is used both as the id passed to Camera.open and in comparisons with
        // the facing constants.
        mCameraId = GalveRoPreferences.getCameraMode(getActivity());
        // Records each orientation change and rotates the controls; the listener is enabled only
        // after a successful open and disabled on close and pause.
        mOrientationListener = new SimpleOrientationListener(getActivity()) {
            @Override
            public void onSimpleOrientationChanged(int orientation) {
                mLastOrientation = orientation;
                rotateComponents(orientation);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera,
                container, false);
        initFragment(view);

        Bundle bundle = getArguments();

        // The presenter must exist before the tag is read, because setLockedTag forwards the tag
        // to it.
        mPresenter = new CameraPresenter(getActivity(), this);
        if (bundle != null) {
            Tag tag = (Tag) getArguments().getSerializable(KEY_TAG);

            // The unsorted system tag is not shown as a locked tag.
            if (tag != null
                    && !tag.tagId.equals(SystemTags.UNSORTED.toString())) {
                setLockedTag(tag);
            }

            // Without arguments mWithCloseIcon keeps its default of true.
            mWithCloseIcon = getArguments().getBoolean(
                    KEY_CLOSE_ICON);
        }

        ImageView imgClose = (ImageView) view.findViewById(
                R.id.img_close);
        if (mWithCloseIcon) {
            imgClose.setOnClickListener(this);
        } else {
            imgClose.setVisibility(View.GONE);
        }
        // Connects at once with location permission; otherwise location is requested (code 3) only
        // when camera permission is already granted, and with neither nothing is requested here.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient.connect();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            // request code 3: location permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
        }
        return view;
    }

    private void initFragment(View view) {
        mFramePreview = (FrameLayout) view
                .findViewById(R.id.camera_preview);
        tvCounter = (TextView) view
                .findViewById(R.id.counter);
        stackImage = (ImageView) view
                .findViewById(R.id.stack_picture);
        stackImage.setOnClickListener(this);
        stackShadow = (ImageView) view
                .findViewById(R.id.thumbnail_shadow);
        tagIcon = (ImageView) view
                .findViewById(R.id.img_add_tag);
        tagPhoto = (FrameLayout) view
                .findViewById(R.id.tag_photo);
        tagPhoto.setOnClickListener(this);
        mShutterAnimation = (ImageView) view
                .findViewById(R.id.shutter_animation);
        btnTakePicture = view
                .findViewById(R.id.btn_take_picture);
        btnTakePicture.setOnClickListener(this);
        mFrameCamera = (FrameLayout) view
                .findViewById(R.id.frame_camera);
        // The switch control stays in its layout state unless the device has more than one camera.
        mCantCameras = Camera.getNumberOfCameras();
        if (mCantCameras > 1) {
            mFrameCamera.setVisibility(View.VISIBLE);
            mFrameCamera.setOnClickListener(this);
        }
        mFlashIcon = (ImageView) view
                .findViewById(R.id.camera_flash);
        cameraIcon = (ImageView) view
                .findViewById(R.id.camera_switch);
        mFrameFlash = (FrameLayout) view
                .findViewById(R.id.frame_flash);
        mFrameFlash.setOnClickListener(this);
        // The front camera has no flash control.
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mFrameFlash.setVisibility(View.GONE);
        } else {
            mFrameFlash.setVisibility(View.VISIBLE);
        }
        removeTagIcon = (ImageView) view
                .findViewById(R.id.img_remove_tag);
        removeTagIcon.setOnClickListener(this);
        tvTagName = (CustomFontTextView) view
                .findViewById(R.id.tv_tag_name);
        layoutTag = (LinearLayout) view
                .findViewById(R.id.layout_tag);
        mTxtCameraClosed = (TextView) view
                .findViewById(R.id.txt_camera_closed);

        mLinkCameraPermissions = (TextView) view
                .findViewById(R.id.txt_camera_closed_link);
        mLinkCameraPermissions.setOnClickListener(this);
        // Without camera permission a message and a permission link are shown and the capture
        // controls are disabled; onRequestPermissionsResult code 2 sets the same states again.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mTxtCameraClosed.setVisibility(View.VISIBLE);
            mLinkCameraPermissions.setVisibility(View.VISIBLE);
            mFrameFlash.setEnabled(false);
            mFrameCamera.setEnabled(false);
            btnTakePicture.setEnabled(false);
            tagPhoto.setEnabled(false);
        } else {
            mTxtCameraClosed.setVisibility(View.GONE);
            mLinkCameraPermissions.setVisibility(View.GONE);
            mFrameFlash.setEnabled(true);
            mFrameCamera.setEnabled(true);
            btnTakePicture.setEnabled(true);
            tagPhoto.setEnabled(true);
        }
    }

    @Override
    public void setShooterCounter(int counter) {
        tvCounter.setText(String.valueOf(counter));
    }

    @Override
    public void setFlashIcon(String flashMode) {
        // Any flash mode other than on, off or auto leaves the current icon as it is.
        switch (flashMode) {
            case Parameters.FLASH_MODE_ON:
                mFlashIcon.setImageResource(R.drawable.flash_active);
                break;
            case Parameters.FLASH_MODE_OFF:
                mFlashIcon.setImageResource(R.drawable.flash_inactive);
                break;
            case Parameters.FLASH_MODE_AUTO:
                mFlashIcon.setImageResource(R.drawable.flash_auto);
                break;
        }
    }

    @Override
    public void setThumbnailStack(String uri) {
        stackImage.setVisibility(View.VISIBLE);
        ImageManager.getMiniThumbnail(getActivity(), uri, stackImage);
    }

    @Override
    public void setStackShadow(boolean isVisible) {
        if (isVisible)
            stackShadow.setVisibility(View.VISIBLE);
        else
            stackShadow.setVisibility(View.GONE);
    }

    /**
     * Shows the tag's name in the tag bar and makes the presenter use it for the next pictures.
     */
    @Override
    public void setLockedTag(Tag tag) {
        mPresenter.setTag(tag);
        tvTagName.setText(tag.data.name);
        showTaggedLayout(true);
    }

    @Override
    public void showTaggedLayout(boolean isEnabled) {
        if (isEnabled)
            layoutTag.setVisibility(View.VISIBLE);
        else
            layoutTag.setVisibility(View.GONE);
    }

    @Override
    public void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    /**
     * Makes the shutter, tag, flash and switch controls unclickable and gives the shutter a solid
     * background; unlockShooter restores them.
     */
    @Override
    public void lockShooter() {
        btnTakePicture.setClickable(false);
        btnTakePicture.setBackgroundResource(R.drawable.circle_shape_solid);
        tagPhoto.setClickable(false);
        mFrameFlash.setClickable(false);
        mFrameCamera.setClickable(false);
    }

    @Override
    public void unlockShooter() {
        btnTakePicture.setClickable(true);
        btnTakePicture.setBackgroundResource(R.drawable.selector_btn_camera);
        tagPhoto.setClickable(true);
        mFrameFlash.setClickable(true);
        // The switch control only becomes clickable again when a second camera exists.
        if (mCantCameras > 1) {
      	  mFrameCamera.setClickable(true);
        }
    }

    @Override
    public int getOrientation() {
        return mScreenOrientation;
    }

    @Override
    public void showShutterAnimation() {
        // The shutter overlay stays visible for 100 ms, then a handler on the calling thread's
        // looper hides it.
        mShutterAnimation.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mShutterAnimation.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Does nothing when no camera is open. Otherwise it releases the current camera, toggles the
     * id between back and front, opens the new camera on the calling thread, and builds a new
     * preview view in place of the old one. It then restarts the preview and reapplies the last
     * orientation. The new id is not written back to preferences here.
     */
    public void switchCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                mFrameFlash.setVisibility(View.GONE);
            } else {
                mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                mFrameFlash.setVisibility(View.VISIBLE);
            }
            mCamera = Camera.open(mCameraId);
            try {
                mCameraPreview = new CameraPreview(getActivity());
                mFramePreview.removeAllViews();
                mFramePreview.addView(mCameraPreview);
                mCamera.setPreviewDisplay(mCameraPreview.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            rotateComponents(mLastOrientation);
        }
    }

    /**
     * Converts a rotation index 0 to 3 into 0, 90, 180 or 270 degrees and combines it with the
     * sensor's mounting angle. With a back sensor at 90 and index 1 the result is (90 - 90 + 360)
     * % 360 = 0. With a front sensor at 270 and index 0 it is (270 + 0) % 360 = 270, mirrored to
     * (360 - 270) % 360 = 90.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public int getCorrectCameraOrientation(int rotation) {
        int degrees;
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        switch (rotation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        Logger.debug(TAG + "getCorrectCameraOrientation: " + result);
        return result;
    }

    /**
     * Maps an orientation value to an icon animation, a counter rotation and the picture rotation
     * set in the camera parameters. Orientation 1 uses rotation index 3 and orientation 3 uses
     * index 1. Nothing happens while no camera is open.
     */
    private void rotateComponents(int rotation) {
        if (mCamera != null) {
            Logger.debug(TAG + "rotateComponents: " + rotation);
            RotateAnimation rotate = null;
            float toDegrees = 0;
            Parameters params = mCamera.getParameters();
            switch (rotation) {
                case 0:
                    // Going from 270 back to 0 animates to 360, so the icons turn a quarter turn
                    // instead of three quarters.
                    if (fromDegrees == 270) {
                        toDegrees = 360;
                    } else {
                        toDegrees = 0;
                    }
                    rotate = new RotateAnimation(fromDegrees,
                            toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    // For the front camera the portrait and upside-down cases use fixed rotations
                    // of 270 and 90 instead of getCorrectCameraOrientation.
                    if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        params.setRotation(270);
                    } else {
                        params.setRotation(getCorrectCameraOrientation(0));
                    }
                    tvCounter.setRotation(0);
                    fromDegrees = 0F;
                    mScreenOrientation = 0;
                    break;
                case 1:
                    // From 0 the icons animate to -90, which is the same angle as 270, so they
                    // take the short way; fromDegrees is then stored as 270.
                    if (fromDegrees == 0) {
                        toDegrees = -90;
                    } else {
                        toDegrees = 270;
                    }
                    rotate = new RotateAnimation(fromDegrees,
                            toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    params.setRotation(getCorrectCameraOrientation(3));
                    tvCounter.setRotation(270);
                    fromDegrees = 270F;
                    mScreenOrientation = 1;
                    break;
                case 2:
                    rotate = new RotateAnimation(fromDegrees,
                            180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        params.setRotation(90);
                    } else {
                        params.setRotation(getCorrectCameraOrientation(2));
                    }
                    tvCounter.setRotation(180);
                    fromDegrees = 180F;
                    mScreenOrientation = 0;
                    break;
                case 3:
                    rotate = new RotateAnimation(fromDegrees,
                            90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    params.setRotation(getCorrectCameraOrientation(1));
                    tvCounter.setRotation(90);
                    fromDegrees = 90F;
                    mScreenOrientation = 1;
                    break;
            }
            // The parameters are applied before the icons animate, so the next picture gets the
            // new rotation.
            mCamera.setParameters(params);
            rotate.setDuration(200);
            // Fill-after keeps the icons at the end angle; the same animation object drives all
            // three icons.
            rotate.setFillAfter(true);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setFillEnabled(true);

            mFlashIcon.startAnimation(rotate);
            cameraIcon.startAnimation(rotate);
            tagIcon.startAnimation(rotate);
        }

    }

    /**
     * Checks storage first and camera second, and takes the picture only when both are granted.
     * Otherwise it requests the first missing permission (code 1 or code 2), so one tap asks for
     * at most one permission.
     */
    private void requestGeneralPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mPresenter.takePicture(mCamera);
            } else {
                // request code 2: camera permission
                requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        2);
            }
        } else {
            // request code 1: storage permission
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override
    public void onClick(View view) {
        // ignore clicks arriving less than half a second after the previous one
        if (SystemClock.elapsedRealtime() - mLastClickTime < HALF_SECOND) {
            return;
        }

        // The time is stored before dispatch, so every accepted click starts a new half-second
        // window.
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            // The permission link goes the same way as the shutter, so with both permissions
            // already granted a tap on it takes a picture.
            case R.id.txt_camera_closed_link:
                requestGeneralPermissions();
                break;
            case R.id.btn_take_picture:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        Category.CAMERA.getName(),
                        Action.CAM_SHUTTER.getName());
                requestGeneralPermissions();
                break;
            case R.id.tag_photo:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        Category.CAMERA.getName(),
                        Action.CAM_TAG.getName());
                ScreenManager.navigateToActivityForResult(this,
                        TagsActivity.class,
                        TAG_DIALOG);
                break;
            case R.id.stack_picture:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        Category.CAMERA.getName(),
                        Action.CAM_STACK.getName());
                // The current photos are handed over through GalveRo before StackFragment opens.
                GalveRo.setmPhotos(mPresenter.getPhotos());
                ScreenManager.navigateToFragment(getActivity(),
                        StackFragment.newInstance(null));
                break;
            case R.id.img_remove_tag:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        Category.CAMERA.getName(),
                        Action.CAM_NOTAG.getName());
                // Removing the tag sets the presenter back to the unsorted tag and hides the tag
                // bar.
                mPresenter.setUnsortedTag();
                showTaggedLayout(false);
                break;
            case R.id.frame_camera:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        Category.CAMERA.getName(),
                        Action.CAM_SWITCH.getName());
                switchCamera();
                break;
            case R.id.frame_flash:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        Category.CAMERA.getName(),
                        Action.CAM_FLASH.getName());
                // Flash is toggled only while its icon and all its parents are visible, which
                // rules out the front camera and the closed state.
                if (mFlashIcon.isShown()) {
                    mPresenter.switchFlash();
                }
                break;
            case R.id.img_close:
                // Inside a HomeFragment, closing posts an event that switches to the gallery page.
                // Anywhere else it logs the close event and acts like a back press.
                Fragment parentFragment = getParentFragment();
                if (parentFragment != null && parentFragment instanceof HomeFragment) {
                    EventBus.getDefault().post(new SwitchEvent(HomeFragment.PAGE_GALLERY));
                } else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                            Category.CAMERA.getName(),
                            Action.CAM_CLOSE.getName());
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    /**
     * Returns null when Camera.open throws, for example when the camera is busy. openCamera calls
     * this on a background thread.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(mCameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public void onStop() {
        // Balances the connect made in onCreateView or after the location permission result.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A top-level fragment goes full screen and opens the camera. A nested one opens it only
        // when the parent is a HomeFragment showing the camera page, and any other parent leaves
        // it closed.
        if (getParentFragment() == null) {
            ScreenManager.showFullScreen(getActivity());
            openCamera();
        } else {
            Fragment fragment = getParentFragment();
            if (fragment instanceof HomeFragment) {

                if (((HomeFragment) fragment).getPage() == HomeFragment.PAGE_CAMERA) {
                    openCamera();
                }
            }
        }

    }

    @Override
    public void openCamera() {
        // The request flag is set before the guard, so a close that is still running sees it and
        // reopens when it finishes.
        shouldCameraBeOpened = true;

        if (isCameraOpened || isCameraOpening || isCameraClosing) {
            return;
        }

        isCameraOpening = true;

        // Camera.open runs on the thread pool; onPostExecute then finishes on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                mCamera = getCameraInstance();
                return (mCamera != null);
            }

            @Override
            protected void onPostExecute(Boolean isOpened) {
                // The fragment may have been detached, or closeCamera() called, while the camera
                // opened in the background. On that path the camera is released again; on a failed
                // open only the opening flag is cleared. Either way a later openCamera() can try
                // again.
                if (isAdded() && isOpened && shouldCameraBeOpened) {
                    mCameraPreview = new CameraPreview(getActivity()
                            .getBaseContext());
                    mFramePreview.addView(mCameraPreview);
                    // For the front camera this method neither sets the flash nor calls
                    // startPreview.
                    if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        mPresenter.setFlash();
                        mCamera.startPreview();
                    }
                    mOrientationListener.enable();
                    rotateComponents(mLastOrientation);
                    if (mCantCameras > 1) mFrameCamera.setVisibility(View.VISIBLE);
                    if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        mFrameFlash.setVisibility(View.VISIBLE);
                    }
                    // The flags move to opened only on the success path, after the preview and
                    // listener are set up.
                    isCameraOpening = false;
                    isCameraClosed = false;
                    isCameraOpened = true;
                } else {
                    if (isOpened) {
                        mCamera.release();
                        mCamera = null;
                    }
                    isCameraOpening = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void closeCamera() {
        // Clearing the request first lets a pending open drop its camera in onPostExecute, which
        // is why the guard can return early while opening.
        shouldCameraBeOpened = false;

        if (isCameraClosing || isCameraClosed || isCameraOpening) {
            return;
        }

        isCameraClosing = true;

        // The controls are hidden at once, before the release on the worker thread finishes.
        mFrameCamera.setVisibility(View.GONE);
        mFrameFlash.setVisibility(View.GONE);

        if (mCamera != null) {
            // Stopping and releasing run on a new thread, and the state flags are only updated
            // there once the release is done. If an open was requested during the close,
            // openCamera is called again from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                        isCameraClosing = false;
                        isCameraOpened = false;
                        isCameraClosed = true;

                        // reopen if openCamera() was requested while closing
                        if (shouldCameraBeOpened) {
                            openCamera();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG
                                + " releaseCameraAndPreview() "
                                + e.getMessage());
                        // After a failed release the flags still read closed, so a later
                        // openCamera is not blocked.
                        isCameraClosing = false;
                        isCameraOpened = false;
                        isCameraClosed = true;
                    }
                }
            }).start();
        } else {
            // With no camera only the closing flag is cleared; isCameraOpened and isCameraClosed
            // keep their values.
            isCameraClosing = false;
        }

        // The listener and the preview view are removed on the calling thread without waiting for
        // the release.
        mOrientationListener.disable();
        mFramePreview.removeView(mCameraPreview);
        mCameraPreview = null;
    }

    /**
     * Empties the photo list shared through GalveRo and the presenter's list, blanks the counter
     * and hides the stack thumbnail and shadow.
     */
    public void clearShutterCounter() {
        GalveRo.setmPhotos(null);
        mPresenter.setPhotos(new ArrayList<>());
        tvCounter.setText("");
        setStackShadow(false);
        stackImage.setVisibility(View.GONE);
        stackImage.setImageDrawable(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flash mode is saved before closeCamera releases the camera.
        mPresenter.saveFlashModePreferences();
        mOrientationListener.disable();
        closeCamera();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAG_DIALOG:
                // On success the result's extras carry the chosen tag's name and id, which become
                // the new locked tag.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String tagName = bundle.getString("FIELD_TAG_NAME");
                    String tagId = bundle.getString("FIELD_TAG_ID");
                    Tag tag = new Tag(tagName);
                    tag.tagId = tagId;
                    setLockedTag(tag);
                }
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Permission is checked again before reading the location; when no last location is known,
        // the presenter gets none.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                mPresenter.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) { }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant counts only when exactly one result comes back and it is granted. Code 3
        // connects the location client, and code 2 enables or disables the capture controls. Code
        // 1 changes nothing either way.
        switch (requestCode) {
            case 3:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGoogleApiClient.connect();
                }
                break;
            case 1:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case 2:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mTxtCameraClosed.setVisibility(View.GONE);
                    mLinkCameraPermissions.setVisibility(View.GONE);
                    mFrameFlash.setEnabled(true);
                    mFrameCamera.setEnabled(true);
                    btnTakePicture.setEnabled(true);
                    tagPhoto.setEnabled(true);
                } else {
                    mTxtCameraClosed.setVisibility(View.VISIBLE);
                    mLinkCameraPermissions.setVisibility(View.VISIBLE);
                    mFrameFlash.setEnabled(false);
                    mFrameCamera.setEnabled(false);
                    btnTakePicture.setEnabled(false);
                    tagPhoto.setEnabled(false);
                }

                break;
        }
    }
}
