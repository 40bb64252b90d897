/*
 * Shows a swipeable pager of photos, identified by id strings, with toolbar actions to trash,
 * share, back up, tag or open the camera for the photo on screen, and a tap mode that hides the
 * bars to show only the photo. The fragment is the view for a DetailPresenter: it passes user
 * actions to the presenter along with the id at the pager's current position, and the presenter
 * calls back through the IDetailView methods to update the adapter, menu icons, dialogs and undo
 * snackbars. The id list, start index and camera flag come in through newInstance's arguments, are
 * read from the saved state after recreation, and are written back in onSaveInstanceState. Share
 * and backup completions arrive as EventBus events, which are received only between onStart and
 * onStop.
 */
package com.galvero.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.BaseActivity;
import com.galvero.activities.DetailActivity;
import com.galvero.activities.TagsActivity;
import com.galvero.adapters.DetailPagerAdapter;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndBackupPhotoEvent;
import com.galvero.eventbus.EndShare;
import com.galvero.managers.DialogManager;
import com.galvero.managers.ScreenManager;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.DetailPresenter;
import com.galvero.services.DownloadPhotosService;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.NetworkUtils;
import com.galvero.views.IDetailView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DetailFragment extends BackupBaseFragment implements IDetailView {

    /**
     * These keys are used for both the arguments bundle and the saved-state bundle; only KEY_TAG
     * stays in the arguments after onCreate.
     */
    public static final String KEY_TAG = "KEY_TAG";
    public static final String KEY_PHOTOS = "KEY_PHOTOS";
    public static final String KEY_INDEX = "KEY_INDEX";
    public static final String KEY_COME_FROM_CAMERA = "KEY_COME_FROM_CAMERA";
    private static final String TAG = "DetailFragment";
    /**
     * Read from the arguments on every creation and passed on to CameraFragment when the camera is
     * opened.
     */
    private Tag mTag;
    /**
     * Pager positions are used directly as indexes into this list, both in page callbacks and in
     * menu actions.
     */
    private ArrayList<String> mPhotosIds;
    private int mIndex;
    private ViewPager mViewPager;
    private DetailPagerAdapter mAdapter;
    private Toolbar mToolbar;
    private View mToolbarBackground;
    /**
     * True while the toolbar and system bars are visible; showOnlyPhoto checks it to decide which
     * way to toggle, then flips it.
     */
    private boolean isStatusShown = true;
    private ProgressDialog mProgressDialog;
    private Snackbar mSnackbar;
    /**
     * Pager position recorded when a trash is confirmed, so addTrashedPhoto can put a restored
     * photo back where it was.
     */
    private int mCurrentTrashedIndex;
    private String mCurrentTrashedPhotoId;
    /**
     * Set before the tags screen opens and again by tagPhoto; onActivityResult and the tag undo
     * action both read it.
     */
    private String mCurrentTaggedPhotoId;
    private DetailPresenter mPresenter;
    /**
     * Null until onCreateOptionsMenu runs; enableBackup checks for that, while
     * updateMenuActionButtons expects the menu to exist already.
     */
    private Menu mMenu;
    /**
     * Previous pager position, compared in onPageSelected to choose between the left and right
     * swipe analytics events.
     */
    private int mLastPosition;
    private boolean comeFromCamera = false;
    /**
     * Time, from elapsedRealtime, of the last accepted menu click; starting at 0 lets the first
     * click through whenever time since boot exceeds the multi-click threshold.
     */
    private long mLastClickTime = 0;

    /**
     * The index is stored with putSerializable as a boxed Integer, and onCreate reads it back with
     * getInt, which returns the stored Integer's value.
     */
    public static DetailFragment newInstance(final Tag tag, final ArrayList<String> photos, final int index,
                                             final boolean comeFromCamera) {
        final DetailFragment fragment = new DetailFragment();
        final Bundle args = new Bundle();
        args.putSerializable(KEY_TAG, tag);
        args.putStringArrayList(KEY_PHOTOS, photos);
        args.putSerializable(KEY_INDEX, index);
        args.putBoolean(KEY_COME_FROM_CAMERA, comeFromCamera);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.DETAIL_SCREEN.getName());
        mTag = (Tag) this.getArguments().getSerializable(KEY_TAG);
        mPhotosIds = this.getArguments().getStringArrayList(KEY_PHOTOS);
        mIndex = this.getArguments().getInt(KEY_INDEX);

        // Starting from the opening index means the first swipe is compared against the page the
        // user actually opened.
        mLastPosition = mIndex;

        comeFromCamera = this.getArguments().getBoolean(KEY_COME_FROM_CAMERA);
        // Removing these keys means a recreated fragment gets null and 0 from the arguments, so
        // the saved-state values below are the only source after recreation.
        this.getArguments().remove(KEY_PHOTOS);
        this.getArguments().remove(KEY_INDEX);
        this.getArguments().remove(KEY_COME_FROM_CAMERA);
        if (savedInstanceState != null) {
            // onSaveInstanceState writes the list with putSerializable, hence getSerializable and
            // the cast here.
            mPhotosIds = (ArrayList<String>) savedInstanceState.getSerializable(KEY_PHOTOS);
            mIndex = savedInstanceState.getInt(KEY_INDEX);
            comeFromCamera = savedInstanceState.getBoolean(KEY_COME_FROM_CAMERA);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_detail, container, false);
        // A new presenter is made each time the view is created, bound to the current activity and
        // to this fragment as its view.
        mPresenter = new DetailPresenter(getActivity(), this);

        mToolbar = super.generalSetUpToolbar(view);
        mToolbar.setNavigationIcon(R.drawable.back);

        mToolbarBackground = view.findViewById(R.id.toolbar_background);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // With no id list the pager gets no adapter and stays empty.
        if (mPhotosIds != null) {
            mAdapter = new DetailPagerAdapter(this.getActivity(), mPhotosIds, this);
            mViewPager.setAdapter(mAdapter);
            // Called after setAdapter so the index is applied to pages that already exist.
            mViewPager.setCurrentItem(mIndex);
        }
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Dismissing on page change stops an undo offer for one photo from staying on
                // screen while another is shown.
                if (mSnackbar != null) {
                    mSnackbar.dismiss();
                }
                // The backup icon follows the newly selected photo: already backed up gives the
                // inactive, disabled icon, otherwise it is enabled.
                mPresenter.getPhoto(mPhotosIds.get(position), new DetailPresenter.OnPhotoRequested() {
                    @Override
                    public void onDone(Photo photo) {
                        if (photo.data.backedUp) {
                            enableBackup(false);
                        } else {
                            enableBackup(true);
                        }

                    }
                });

                // A move from 3 to 4 sends DETAIL_RIGHT, 4 to 3 sends DETAIL_LEFT, and reselecting
                // the same position sends nothing.
                if (position > mLastPosition) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_RIGHT.getName());
                } else if (position < mLastPosition) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_LEFT.getName());
                }
                mLastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        return view;
    }

    @Override
    public void showOnlyPhoto() {
        // Pages are looked up with findViewWithTag using their Integer position, so each page view
        // must carry its position as its tag.
        if (isStatusShown) {
            ScreenManager.showFullScreen(getActivity());
            mToolbar.setVisibility(View.GONE);
            mToolbarBackground.setVisibility(View.GONE);
            isStatusShown = false;
            mAdapter.setFullScreen(true);

            // The current page and its loaded neighbours are all handled, because swiping right
            // after hiding would otherwise show a neighbour whose tag label is still visible.
            mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.layout_tag).setVisibility(View.GONE);

            // Neighbours are touched only when they exist: at position 0 only pages 0 and 1
            // change, and on the last page only it and the one before.
            if (mViewPager.getCurrentItem() > 0) {
                mViewPager.findViewWithTag(mViewPager.getCurrentItem() - 1).findViewById(R.id.layout_tag).setVisibility(View.GONE);
            }
            if ((mViewPager.getCurrentItem() + 1) < mAdapter.getCount()) {
                mViewPager.findViewWithTag(mViewPager.getCurrentItem() + 1).findViewById(R.id.layout_tag).setVisibility(View.GONE);
            }
        } else {
            ScreenManager.showFullScreenWithBars(getActivity());
            mToolbar.setVisibility(View.VISIBLE);
            mToolbarBackground.setVisibility(View.VISIBLE);
            isStatusShown = true;
            mAdapter.setFullScreen(false);

            // When the bars return, a tag label is shown again only if the photo's active tag is
            // not UNSORTED; these callbacks read getCurrentItem when they run, not when the
            // request was made.
            mPresenter.getPhoto(mPhotosIds.get(mViewPager.getCurrentItem()),
                    new DetailPresenter.OnPhotoRequested() {
                        @Override
                        public void onDone(Photo photo) {
                            if (!photo.getActiveTagId().equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
                                mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.layout_tag).setVisibility(View.VISIBLE);
                            }
                        }

                    });


            // Same check for the previous page, which exists only when the current position is
            // above 0.
            if (mViewPager.getCurrentItem() > 0) {
                mPresenter.getPhoto(mPhotosIds.get(mViewPager.getCurrentItem() - 1),
                        new DetailPresenter.OnPhotoRequested() {
                            @Override
                            public void onDone(Photo photo) {
                                if (!photo.getActiveTagId().equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
                                    mViewPager.findViewWithTag(mViewPager.getCurrentItem() - 1).findViewById(R.id.layout_tag).setVisibility(View.VISIBLE);
                                }

                            }

                        });
            }
            // Same check for the next page, which exists only when the current position is below
            // the adapter's last index.
            if ((mViewPager.getCurrentItem() + 1) < mAdapter.getCount()) {
                mPresenter.getPhoto(mPhotosIds.get(mViewPager.getCurrentItem() + 1),
                        new DetailPresenter.OnPhotoRequested() {
                            @Override
                            public void onDone(Photo photo) {
                                if (!photo.getActiveTagId().equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
                                    mViewPager.findViewWithTag(mViewPager.getCurrentItem() + 1).findViewById(R.id.layout_tag).setVisibility(View.VISIBLE);
                                }

                            }

                        });

            }

        }
    }

    @Override
    public void updateTagName(final String tagId, String tagName) {
        // The adapter is updated first so a page that is rebuilt later shows the same tag as the
        // visible one.
        mAdapter.setTag(mViewPager.getCurrentItem(), tagId);
        // UNSORTED means no user tag, so the label is hidden; any other id shows the label with
        // the given name.
        if (GlobalEnums.SystemTags.UNSORTED.toString().equals(tagId)) {
            mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.layout_tag).setVisibility(View.GONE);
        } else {
            mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.layout_tag).setVisibility(View.VISIBLE);
            ((TextView) mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.tv_tag_name)).setText(tagName);
        }
    }

    @Override
    public void tagPhoto(final String photoId, final String tagId, final String tagName, final boolean showUndo) {
        // Recorded so the undo action in showUndo targets this photo even if the user swipes away
        // before pressing it.
        mCurrentTaggedPhotoId = photoId;
        mPresenter.tagPhoto(photoId, tagId, tagName, showUndo);
    }

    @Override
    public void addTrashedPhoto(final Photo photo) {
        // Puts the restored photo back at the position captured when the trash action succeeded.
        mAdapter.addView(photo.photoId, mCurrentTrashedIndex);
    }

    @Override
    public void delete() {
        // Removes the page at the current position; the presenter decides when this happens.
        mAdapter.removeView(mViewPager.getCurrentItem());
    }

    @Override
    public void showUndo(final boolean isDeleted) {
        // Snackbar.make needs a view, so nothing is shown once the fragment is detached or its
        // view is gone.
        if (isAdded() && getView() != null) {
            String nbsp = "";
            // In landscape, spaces are added after the undo label; in portrait the label is used
            // as is.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                nbsp = "         ";
            }
            // isDeleted chooses between the trash undo and the tag undo; each undo uses the id
            // saved when the action happened, not the page currently shown.
            if (isDeleted) {
                mSnackbar = Snackbar
                        .make(getView(), getString(R.string.image_deleted), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.action_undo) + nbsp, new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_UNDOTRASH.getName());
                                mPresenter.undoTrashed(mCurrentTrashedPhotoId);
                                showSnackBar(getString(R.string.image_restored));
                            }
                        });
            } else {
                mSnackbar = Snackbar
                        .make(getView(), getString(R.string.image_tagged), Snackbar.LENGTH_LONG)
                        .setAction(getResources().getString(R.string.action_undo) + nbsp, new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_UNDOTAG.getName());
                                mPresenter.undoTagged(mCurrentTaggedPhotoId);
                                showSnackBar(getString(R.string.image_restored));
                            }
                        });
            }
            // The styling below matches showSnackBar's: minimum height, turquoise background,
            // white text and the Gotham Light asset font.
            mSnackbar.setActionTextColor(getResources().getColor(R.color.turquoise_undo));

            View sbView = mSnackbar.getView();
            sbView.setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
            sbView.setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));

            final TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF"));

            // The snackbar stays in mSnackbar so a page change can dismiss it.
            mSnackbar.show();
        }
    }


    @Override
    public void enableBackup(final boolean isEnable) {
        // Does nothing until the menu has been created, or if the menu has no upload item.
        if (mMenu != null) {
            final MenuItem uploadItem = mMenu.findItem(R.id.action_upload);
            if (uploadItem != null) {
                if (isEnable) {
                    uploadItem.setIcon(R.drawable.back_up).setEnabled(true);
                } else {
                    uploadItem.setIcon(R.drawable.back_up_inactive).setEnabled(false);
                }
            }
        }
    }

    @Override
    public void showSnackBar(final String msg) {
        // Unlike showUndo there is no isAdded check here, so the fragment's view must exist when
        // this is called.
        final Snackbar snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_SHORT);
        snackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));
        final TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/GOTHAM-LIGHT.TTF"));
        snackbar.show();
    }

    // Called on the main thread when sharing has finished
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EndShare event) {
        // The sharing dialog is hidden first; if only some photos could be prepared, the user is
        // asked whether to share those, and choosing no shares nothing.
        GalveRo.getDialogManager().hideSharingDialog();
        if (!event.mAllShared) {
            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.title_sharing))
                    .setMessage(getString(R.string.msg_sharing))
                    // Let the user decide whether to share the photos that are available
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPresenter.sharePhotos(event.mUris);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    })
                    .show();
        } else {
            // Every photo was prepared, so the returned URIs are shared without asking.
            mPresenter.sharePhotos(event.mUris);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EndBackupPhotoEvent event) {
        mPhotosIds.indexOf(event.mPhoto.photoId);
    }


    @Override
    public void updateMenuActionButtons() {
        // An empty list, for example after the last photo is trashed, disables all four actions
        // and shows their inactive icons; otherwise all four are enabled, including upload,
        // whatever the photo's backup state.
        if (mPhotosIds.size() > 0) {
            mMenu.findItem(R.id.action_upload).setIcon(R.drawable.back_up).setEnabled(true);
            mMenu.findItem(R.id.action_share).setIcon(R.drawable.share_icon).setEnabled(true);
            mMenu.findItem(R.id.action_trash).setIcon(R.drawable.trash_icon).setEnabled(true);
            mMenu.findItem(R.id.action_tag).setIcon(R.drawable.tag_icon).setEnabled(true);
        } else {
            mMenu.findItem(R.id.action_upload).setIcon(R.drawable.back_up_inactive).setEnabled(false);
            mMenu.findItem(R.id.action_share).setIcon(R.drawable.share_icon_inactive).setEnabled(false);
            mMenu.findItem(R.id.action_trash).setIcon(R.drawable.trash_icon_inactive).setEnabled(false);
            mMenu.findItem(R.id.action_tag).setIcon(R.drawable.tag_icon_inactive).setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current position and the adapter's id list, which onCreate reads back on
        // recreation.
        outState.putInt(KEY_INDEX, mViewPager.getCurrentItem());
        outState.putSerializable(KEY_PHOTOS, mAdapter.getPhotosIds());
        outState.putBoolean(KEY_COME_FROM_CAMERA, comeFromCamera);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) this.getActivity()).detailActivityConfig();
        // Unlocks the orientation, which the camera action sets to portrait before leaving.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first stops items already in the menu from appearing alongside menu_detail's
        // items.
        menu.clear();
        mMenu = menu;
        inflater.inflate(R.menu.menu_detail, menu);

        // The backup icon is set from the photo at mIndex, the start or restored index, since this
        // runs before any page change.
        if (mPhotosIds != null && mPhotosIds.size() > 0) {
            mPresenter.getPhoto(mPhotosIds.get(mIndex), new DetailPresenter.OnPhotoRequested() {
                @Override
                public void onDone(Photo photo) {
                    if (photo.data.backedUp) {
                        enableBackup(false);
                    } else {
                        enableBackup(true);
                    }
                }
            });
        }

        // When the photos came from the camera, the camera action is removed from the menu.
        if (comeFromCamera) {
            mMenu.findItem(R.id.action_camera).setEnabled(false).setVisible(false);
        }
    }

    protected void requestCameraPermissions() {
        // With the permission already granted the camera opens at once; otherwise the system
        // dialog is shown and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            ScreenManager.navigateToFragment(getActivity(), CameraFragment.newInstance(mTag, true));
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same navigation as the already-granted case in requestCameraPermissions.
                    ScreenManager.navigateToFragment(getActivity(), CameraFragment.newInstance(mTag, true));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means share and backup events are
        // delivered only while the fragment is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void showUploadingDialog() {
        // A new dialog replaces any earlier reference; it cannot be closed with back, and its
        // Cancel button only dismisses the dialog.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setTitle(getString(R.string.title_uploading));
        mProgressDialog.setMessage(getString(R.string.msg_uploading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Hiding the number and percent text leaves only the horizontal bar, which runs from 0 to
        // the max of 100.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mProgressDialog.show();
    }

    @Override
    public void updateUploadingDialog(int progress) {
        // Needs showUploadingDialog to have run first, since mProgressDialog is null before it and
        // after hideUploadingDialog.
        mProgressDialog.setProgress(progress);
    }

    @Override
    public void hideUploadingDialog() {
        // The null check makes repeated calls harmless, and clearing the field drops the dismissed
        // dialog.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void showWaitingDialog() {
        GalveRo.getDialogManager().showWaitingDialog(getActivity());
    }

    @Override
    public void hideWaitingDialog() {
        GalveRo.getDialogManager().hideWaitingDialog();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Ignore clicks that come too quickly after the previous one
        if (SystemClock.elapsedRealtime() - mLastClickTime < GalveroConstants.MIN_MILLISECONDS_MULTICLICK) {
            return true;
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();

            final int id = item.getItemId();
            switch (id) {
                case android.R.id.home:
                    // The toolbar's back icon behaves like the system back button.
                    this.getActivity().onBackPressed();
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_BACK.getName());
                    return true;

                case R.id.action_trash:
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_TRASH.getName());
                    // Trash, upload and tag all go through canEdit, so with no network they
                    // proceed only when the photos came from the camera.
                    this.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                        @Override
                        public void onSuccess() {
                            // The position and id are captured before the presenter runs, so
                            // addTrashedPhoto and the trash undo refer to this photo.
                            mCurrentTrashedIndex = mViewPager.getCurrentItem();
                            mCurrentTrashedPhotoId = mPhotosIds.get(mCurrentTrashedIndex);
                            mPresenter.trashPhoto(mCurrentTrashedPhotoId);
                        }

                        @Override
                        public void onFailure() {
                            GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                        }
                    });

                    return true;

                case R.id.action_share:
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_SHARE.getName());
                    // Sharing downloads the current photo through DownloadPhotosService as a
                    // one-item list; the result arrives later as an EndShare event, and cancelling
                    // the dialog stops the service.
                    mPresenter.getPhoto(mPhotosIds.get(mViewPager.getCurrentItem()), new DetailPresenter.OnPhotoRequested() {
                        @Override
                        public void onDone(Photo photo) {
                            final ArrayList<Photo> photos = new ArrayList<Photo>();
                            photos.add(photo);
                            final Intent sharingIntent = new Intent(DetailFragment.this.getActivity(), DownloadPhotosService.class);
                            sharingIntent.putExtra("KEY_PHOTOS", photos);
                            DetailFragment.this.getActivity().startService(sharingIntent);
                            GalveRo.getDialogManager()
                                    .showSharingDialog(DetailFragment.this.getActivity(), new DialogManager.SharingDialogInterface() {
                                @Override
                                public void onSharingCancelled() {
                                    DetailFragment.this.getActivity().stopService(sharingIntent);
                                    GalveRo.getDialogManager().hideSharingDialog();
                                }
                            });
                        }
                    });
                    return true;

                case R.id.action_upload:
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_CLOUD.getName());

                    this.canEdit(getActivity(), comeFromCamera, new NetworkUtils.OnNetworkCompleted() {
                        @Override
                        public void onSuccess() {
                            // Uploads the photo at the current position; progress and completion
                            // are reported back through the uploading dialog methods.
                            mPresenter.uploadPhoto(mPhotosIds.get(mViewPager.getCurrentItem()));
                        }

                        @Override
                        public void onFailure() {
                            GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                        }
                    });

                    return true;

                case R.id.action_tag:
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_TAG.getName());

                    this.canEdit(getActivity(), comeFromCamera,
                            new NetworkUtils.OnNetworkCompleted() {
                                @Override
                                public void onSuccess() {
                                    final Bundle args = new Bundle();
                                    // The id is stored before the tags screen opens, because
                                    // onActivityResult needs it to tag the right photo.
                                    mCurrentTaggedPhotoId = mPhotosIds.get(mViewPager.getCurrentItem());
                                    mPresenter.getPhoto(mCurrentTaggedPhotoId, new DetailPresenter.OnPhotoRequested() {
                                        @Override
                                        public void onDone(Photo photo) {
                                            args.putSerializable("KEY_PHOTO", photo);
                                            // Request code 0 is the one onActivityResult handles.
                                            ScreenManager.navigateToActivityForResult(DetailFragment.this, TagsActivity.class, args, 0);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    // The network check may answer after the fragment has been
                                    // detached, when getActivity would no longer be usable for a
                                    // dialog.
                                    if (isAdded()) {
                                        GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                                    }
                                }
                            }
                    );

                    return true;

                case R.id.action_camera: {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.DETAIL.getName(), GlobalEnums.Action.DETAIL_CAM.getName());
                    // Orientation is locked to portrait before the camera opens; onResume sets it
                    // back to unspecified.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    requestCameraPermissions();

                    return true;
                }
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 0 is the tags screen started from the tag action; its result carries the chosen
            // tag's id and name.
            case 0: {
                // Make sure the request was successful
                if (resultCode == Activity.RESULT_OK) {
                    final Bundle bundle = data.getExtras();
                    final String tagId = bundle.getString("FIELD_TAG_ID");
                    final String tagName = bundle.getString("FIELD_TAG_NAME");
                    mPresenter.getPhoto(mCurrentTaggedPhotoId, new DetailPresenter.OnPhotoRequested() {
                        @Override
                        public void onDone(Photo photo) {
                            // The photo's active tag is handed to the presenter before it is
                            // replaced, and then the photo is tagged with an undo offer.
                            mPresenter.setLastTagId(photo.getActiveTagId());
                            tagPhoto(mCurrentTaggedPhotoId, tagId, tagName, true);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Hands the adapter's current id list and position to the host, which must be a DetailActivity
     * or the cast fails.
     */
    public void onBackPressed() {
        ((DetailActivity) getActivity()).onFinished(mAdapter.getPhotosIds(), mViewPager.getCurrentItem());
    }

    // Without network, editing is still allowed when the photo comes from the camera
    private void canEdit(final Context context, final boolean comeFromCamera, final NetworkUtils.OnNetworkCompleted callback) {
        // With network the action goes ahead; without it, a photo from the camera still goes ahead
        // and any other photo gets onFailure.
        NetworkUtils.isNetworkAvailable(context, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                if (!comeFromCamera) {
                    callback.onFailure();
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

}
