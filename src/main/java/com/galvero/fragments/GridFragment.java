/*
 * Shows a tag's photos, or a plain list of photo ids, in a drag-selectable grid under a
 * collapsible cover header. It is the view half of a presenter pair: GridPresenter loads and
 * changes photos, and this fragment, passed to it as the IGridView, fills the adapter, cover,
 * title and counter. Three modes share the grid: browsing opens a photo's detail, multi-select
 * (isSelectionEnabled) drives the trash, share and tag actions, and cover editing
 * (isSelectionCoverEnabled) picks one cover photo and renames the tag. Background services report
 * completion as EventBus events while the fragment is started, and pendingAction, recorded in
 * onPause, lets onResume finish an action whose end event was missed.
 */
package com.galvero.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.TagsActivity;
import com.galvero.adapters.GridTagAdapter;
import com.galvero.data.GlobalEnums;
import com.galvero.eventbus.EndBackupPhotoEvent;
import com.galvero.eventbus.EndShare;
import com.galvero.eventbus.EndTagging;
import com.galvero.eventbus.EndTrashing;
import com.galvero.eventbus.EndUntagging;
import com.galvero.eventbus.EndUntrashing;
import com.galvero.managers.DBManager;
import com.galvero.managers.DialogManager;
import com.galvero.managers.ImageManager;
import com.galvero.managers.ScreenManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.presenters.GridPresenter;
import com.galvero.services.DownloadPhotosService;
import com.galvero.services.ServiceManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.KeyboardUtils;
import com.galvero.utils.Logger;
import com.galvero.utils.NetworkUtils;
import com.galvero.utils.decorators.SpacesItemDecoration;
import com.galvero.views.IGridView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GridFragment extends BackupBaseFragment implements IGridView {

	private static final String TAG = GridFragment.class.getSimpleName();
	/**
	 * Argument keys written by newInstance and read back in onCreateView only when the root view
	 * is first inflated.
	 */
	private static final String KEY_TAG = "KEY_TAG";
	private static final String KEY_PHOTOS = "KEY_PHOTOS";
	private static final String KEY_OPEN_EDITION = "KEY_OPEN_EDITION";
	private static final String KEY_COME_FROM_HOME = "KEY_COME_FROM_HOME";
	private static final String KEY_TAG_NAME = "KEY_TAG_NAME";

	/**
	 * Multi-select mode: taps toggle cells and the trash, share and tag items are shown; the back
	 * handling turns it off.
	 */
	private boolean isSelectionEnabled = false;
	/**
	 * Cover-edit mode, entered through switchView(false) from a title tap: taps choose a single
	 * cover photo instead of toggling cells.
	 */
	private boolean isSelectionCoverEnabled = false;

	private Toolbar mToolbar;
	private EditText mEditCoverTitle;
	private TextView mTxtCoverTitle;
	private TextView mSelectCoverTitle;
	private ImageView mCoverImage;
	private TextView mCoverSubtitle;
	private CollapsingToolbarLayout collapsingToolbarLayout;

	private Snackbar snackBar;
	private View backgroundToolbar;
	/**
	 * Kept across view recreation so the layout is inflated and wired only once; later
	 * onCreateView calls detach it from its old container and return it again.
	 */
	private View rootView;
	/**
	 * Captured on the first onCreateOptionsMenu; enableSelectAll, enableDeselectAll and switchView
	 * skip menu work while it is still null.
	 */
	private Menu mMenu;
	private GridTagAdapter mAdapter;

	private DBManager mDBManager;

	/**
	 * When true, each updateGridView batch schedules a title tap, so the screen opens straight
	 * into cover editing, and back from cover editing leaves the screen.
	 */
	private boolean mOpenInEdition;
	private boolean mComeFromHomeScreen;
	/**
	 * Set just before opening detail so onResume reloads the photos on return.
	 */
	private boolean mWentToDetail;
	/**
	 * Class name of the photo service that was running at the last onPause, or null; cleared by
	 * onResume and by the matching End* event handler.
	 */
	private String pendingAction = null;
	private DragSelectRecyclerView mGridView;
	private GridPresenter mPresenter;
	/**
	 * True when a list of photo ids was passed in; forwarded to the detail screen.
	 */
	private boolean fromCameraSession = false;

	/**
	 * When set, the title is not made editable and the camera action stays visible even without a
	 * Tag.
	 */
	private String mTagName = null;

	/**
	 * A non-null photoIds list marks the grid as a camera-session result; passing neither tag nor
	 * tagName hides the cover header. The Tag and the id list go into the Bundle as Serializable
	 * values.
	 */
	public static GridFragment newInstance(String tagName, Tag tag, boolean openInEdition, boolean comeFromHomeScreen, ArrayList<String> photoIds) {
		GridFragment tagFragment = new GridFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_TAG, tag);
		bundle.putSerializable(KEY_PHOTOS, photoIds);
		bundle.putBoolean(KEY_OPEN_EDITION, openInEdition);
		bundle.putBoolean(KEY_COME_FROM_HOME, comeFromHomeScreen);
		bundle.putString(KEY_TAG_NAME, tagName);
		tagFragment.setArguments(bundle);
		return tagFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and no toolbar actions appear.
		setHasOptionsMenu(true);

		AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(
				GlobalEnums.Screen.TAG_SCREEN.getName());

		// One DBManager per fragment instance, handed to the presenter in onCreateView.
		mDBManager = new DBManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only the first call builds the layout and the presenter; a later call reuses rootView,
		// which must first be removed from its old parent before it can be returned.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_grid_view, container, false);

			Bundle bundle = getArguments();

			Tag tag = (Tag) bundle.getSerializable(KEY_TAG);
			mOpenInEdition = bundle.getBoolean(KEY_OPEN_EDITION);
			mComeFromHomeScreen = bundle.getBoolean(KEY_COME_FROM_HOME);
			ArrayList<String> photoIds = (ArrayList<String>) bundle.getSerializable(KEY_PHOTOS);
			mTagName = bundle.getString(KEY_TAG_NAME);

			if (photoIds != null) {
				fromCameraSession = true;
			} else {
				fromCameraSession = false;
			}

			// The presenter keeps the tag, ids and name; the rest of the fragment asks it for
			// getTag() rather than reading the arguments again.
			mPresenter = new GridPresenter(getActivity(), this, mDBManager, tag, photoIds, mTagName);

			mGridView = (DragSelectRecyclerView) rootView.findViewById(R.id.grid_view);
			// Column count comes from an integer resource; switchView swaps it for the expanded
			// count while a cover is being chosen.
			mGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.grid_columns_tag)));

			mGridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.spacing_grid_view_tag)));

			mCoverImage = (ImageView) rootView.findViewById(R.id.image_cover);
			mEditCoverTitle = (EditText) rootView.findViewById(R.id.title_cover_edit);
			mTxtCoverTitle = (TextView) rootView.findViewById(R.id.title_cover_txt);
			mCoverSubtitle = (TextView) rootView.findViewById(R.id.subtitle_cover);
			collapsingToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.ctlLayout);

			mSelectCoverTitle = (TextView) rootView.findViewById(R.id.title_select_cover);

			backgroundToolbar = rootView.findViewById(R.id.background_toolbar);

			mToolbar = super.generalSetUpToolbar(rootView);

			mToolbar.setNavigationIcon(R.drawable.back);

			// No tag and no tag name: plain photo list without the cover header
			if (tag == null && mTagName == null) {
				// The header is shrunk to one toolbar height and darkened before being hidden.
				AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.header);
				CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
				lp.height = (int) getResources().getDimension(R.dimen.height_toolbar);
				backgroundToolbar.setBackgroundColor(getResources().getColor(R.color.black_opacity_70));
				rootView.findViewById(R.id.header).setVisibility(View.GONE);
			} else {
				// setupEdit reads tag.tagId only when mTagName is null, which here means a Tag
				// exists, so this branch cannot hit a null tag.
				setupEdit();
			}

		} else {

			container.removeView(rootView);

		}
		// Dropping the adapter makes the next populateGridView build a fresh one on the current
		// mGridView, whether the view is new or reused.
		mAdapter = null;
		// Starts the load on the presenter, which holds this fragment as its view and reports back
		// through the IGridView methods below.
		mPresenter.updatePhotosFromGrid(true);

		return rootView;
	}

	@Override
	public void populateGridView(ArrayList<Photo> photos) {

		// The first call after the adapter was dropped creates it and installs the click and
		// drag-selection listeners; later calls only replace its photo list.
		if (mAdapter == null) {
			// A grid without a Tag is passed to the adapter as unsorted.
			boolean isUnsorted = mPresenter.getTag() == null;
			mAdapter = new GridTagAdapter(getActivity(), photos, isUnsorted, false,
					new GridTagAdapter.ClickListener() {
						@Override
						public void onClick(int index) {
							// Tap priority: multi-select toggles the cell; cover editing makes
							// this cell the only selected one and sets it as cover; otherwise the
							// photo opens in detail.
							if (isSelectionEnabled) {
								AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
										GlobalEnums.Category.TAG_GRID.getName(),
										GlobalEnums.Action.TAG_COVER.getName());
								mAdapter.toggleSelected(index);
							} else if (isSelectionCoverEnabled) {
								mAdapter.clearSelected();
								mAdapter.setSelected(index, true);
								selectCoverPhoto(index);
							} else {
								navigateToDetail(index);
							}
						}

						@Override
						public void onLongClick(int index) {
							// Outside cover editing a long press starts drag selection from this
							// cell, and the selection listener turns multi-select on once the
							// count is above zero; in cover editing it acts like a tap.
							if (!isSelectionCoverEnabled) {
								mGridView.setDragSelectActive(true, index);
							} else {
								mAdapter.clearSelected();
								mAdapter.setSelected(index, true);
								selectCoverPhoto(index);
							}
						}
					});
			mAdapter.setSelectionListener(new DragSelectRecyclerViewAdapter.SelectionListener() {
				@Override
				public void onDragSelectionChanged(int count) {
					// Ignored in cover editing, where selection marks the cover. With 10 photos:
					// count 3 enables select-all and deselect-all; count 10 disables select-all;
					// count 0 keeps isSelectionEnabled as it was, refreshes the toolbar and
					// disables deselect-all.
					if (!isSelectionCoverEnabled) {
						if (count > 0) {
							isSelectionEnabled = true;
							updateToolbarStatus();
							enableDeselectAll(true);
							if (count < mAdapter.getItemCount()) {
								enableSelectAll(true);
							} else {
								enableSelectAll(false);
							}
						} else {
							updateToolbarStatus();
							enableDeselectAll(false);
							if (mAdapter.getItemCount() > 0) {
								enableSelectAll(true);
							}
						}
					}
				}
			});
			mGridView.setAdapter(mAdapter);
		} else {
			mAdapter.setPhotos(photos);
		}

		// With no photos in the list or the adapter, the cover shows a plain color drawable
		// instead of an image.
		if (photos.size() == 0 && mAdapter.getItemCount() == 0) {
			ColorDrawable drawable = new ColorDrawable();
			drawable.setColor(getResources().getColor(R.color.background_special_card));
			mCoverImage.setImageDrawable(drawable);
		}
	}

	/**
	 * Changing the cover needs the network: with it, the presenter updates the cover to the photo
	 * at index and the grid redraws; without it, a no-connection dialog appears and the selection
	 * set by the caller stays.
	 */
	private void selectCoverPhoto(final int index) {

		AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
				GlobalEnums.Category.TAG_GRID.getName(), GlobalEnums.Action.TAG_COVER.getName());

		NetworkUtils.isNetworkAvailable(getActivity(), new NetworkUtils.OnNetworkCompleted() {

			@Override
			public void onSuccess() {
				mPresenter.updateCoverPhoto(index);

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure() {
				GalveRo.getDialogManager().showNoInternetConnection(
						getActivity());
			}
		});

	}

	/**
	 * Cancels the presenter's pending request before leaving and sets mWentToDetail so onResume
	 * reloads on return; detail receives every id of this grid plus the tapped index.
	 */
	private void navigateToDetail(int index) {
		AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
				GlobalEnums.Category.TAG_GRID.getName(),
				GlobalEnums.Action.TAG_PHOTO.getName());
		mWentToDetail = true;

		mPresenter.cancelRequest();
		ScreenManager.navigateToDetail(this, mPresenter.getTag(), mPresenter.getAllPhotoIds(), index, fromCameraSession);
	}

	@Override
	public void updateGridView(ArrayList<Photo> photos) {
		// Appends to the existing adapter, so populateGridView must already have created it.
		mAdapter.addPhotos(photos);

		// In edition mode each batch posts a tap on the title after 500 ms; if the fragment is
		// still attached by then, the tap opens the title editor and cover mode.
		if (mOpenInEdition) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						mTxtCoverTitle.performClick();
					}
				}
			}, 500);
		}
	}

	@Override
	public void updateUI() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void updatePhotoCounter(int photoCounter) {
		// getResources would throw on a detached fragment, so late counter updates are dropped.
		// The plural resource chooses its form from the count, for example 1 photo versus 12
		// photos.
		if (isAdded()) {
			mCoverSubtitle.setText(getResources().getQuantityString(
					R.plurals.list_view_photo_counter, photoCounter, photoCounter));
		}
	}

	@Override
	public void updateTagName(String tagName) {
		// The unsorted system tag's id is shown as a localized label; any name also closes the
		// editor by swapping back to the read-only title.
		if (GlobalEnums.SystemTags.UNSORTED.toString().equals(tagName)) {
			tagName = getString(R.string.unsorted_name);
		}
		mEditCoverTitle.setVisibility(View.GONE);
		mTxtCoverTitle.setVisibility(View.VISIBLE);
		mTxtCoverTitle.setText(tagName);
	}

	@Override
	public void setCoverPhoto(String coverId) {

		// Looks the photo up by id through the presenter and loads it into the header only when
		// found and still attached; failures in either step are ignored, so the header keeps what
		// it showed.
		mPresenter.getPhotoById(coverId, new DBManager.OnPhotoCompleted() {
			@Override
			public void onSuccess(Photo photo) {
				if (photo != null && isAdded()) {
					ImageManager.setImage(getActivity(), mCoverImage,
							photo, false, new ImageManager.OnImageLoaded() {
								@Override
								public void onSuccess(GlideDrawable resource) {

								}

								@Override
								public void onFailure(GlobalEnums.ErrorType errorType) {

								}
							});
				}
			}

			@Override
			public void onFailure(PMError error) {

			}
		});
	}

	@Override
	public void clearSelected() {
		mAdapter.clearSelected();
	}

	private void setupEdit() {
		Tag tag = mPresenter.getTag();

		// The title becomes editable only for real tags: not when opened by name, and not for the
		// unsorted system tag.
		if (mTagName == null && !tag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
			mEditCoverTitle.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

			mEditCoverTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean retValue = false;
					// Done on the keyboard hides it and hands the typed text to the presenter;
					// other editor actions are left to the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						KeyboardUtils.hideKeyboard(getView());
						mPresenter.updateTagName(v.getText().toString());
						retValue = true;
					}
					return retValue;
				}

			});

			mTxtCoverTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A title tap is ignored during multi-select; otherwise it enters cover mode,
					// copies the shown title into the editor with the cursor at the end, and
					// raises the keyboard.
					if (!isSelectionEnabled) {
						AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
								GlobalEnums.Category.TAG_GRID.getName(),
								GlobalEnums.Action.TAG_NAME.getName());
						switchView(false);
						mTxtCoverTitle.setVisibility(View.GONE);
						mEditCoverTitle.setVisibility(View.VISIBLE);
						mEditCoverTitle.setText(mTxtCoverTitle.getText());
						mEditCoverTitle.setSelection(mEditCoverTitle.length());
						mEditCoverTitle.requestFocus();

						KeyboardUtils.showKeyboard(getActivity(),
								mEditCoverTitle);
					}
				}
			});
		}
	}

	/**
	 * true returns to browsing: clears selection, restores the normal column count and back icon,
	 * and resumes presenter updates. false enters cover editing: cancels the pending request,
	 * pauses updates, uses the expanded column count and the close icon, and preselects the
	 * current cover.
	 */
	private void switchView(boolean isDefault) {
		if (isDefault) {
			mAdapter.clearSelected();
			mToolbar.setNavigationIcon(R.drawable.back);
			mPresenter.setReadyToUpdate(true);

			isSelectionCoverEnabled = false;
			KeyboardUtils.hideKeyboard(getView());
			mGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.grid_columns_tag)));

			if (mMenu != null) {
				// Group 0 is the default group id, so every menu item without a named group is
				// shown or hidden here, with delete-tag then set apart.
				mMenu.setGroupVisible(0, true);
				mMenu.findItem(R.id.action_delete_tag).setVisible(false);
			}

			mSelectCoverTitle.setVisibility(View.GONE);

			AppBarLayout.LayoutParams params =
					(AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
			params.setScrollFlags(0);
			// With the scroll flag the header scrolls away with the grid; cover mode sets only the
			// snap flag, which without the scroll flag leaves the header in place.
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
			collapsingToolbarLayout.setLayoutParams(params);
		} else {
			mPresenter.cancelRequest();
			mPresenter.setReadyToUpdate(false);

			isSelectionCoverEnabled = true;
			mGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.grid_columns_tag_expanded)));
			mToolbar.setNavigationIcon(R.drawable.close_camera);
			if (mMenu != null) {
				mMenu.setGroupVisible(0, false);
				mMenu.findItem(R.id.action_delete_tag).setVisible(true);
			}

			mSelectCoverTitle.setVisibility(View.VISIBLE);
			AppBarLayout.LayoutParams params =
					(AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
			params.setScrollFlags(0);
			params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
			collapsingToolbarLayout.setLayoutParams(params);

			// This branch reads the Tag's data, so cover mode assumes a Tag; a missing or empty
			// cover id leaves nothing selected.
			String coverPhotoId = mPresenter.getTag().data.cover;
			if (coverPhotoId != null && !coverPhotoId.isEmpty()) {
				int index = mAdapter.getIndexFromPhoto(coverPhotoId);
				mAdapter.setSelected(index, true);
			}
		}
	}

	@Override
	public void updateToolbarStatus() {

		// Rebuilds the menu for the current mode: selection actions show only in multi-select,
		// browsing actions only outside it. Requires mMenu to be set.
		mMenu.findItem(R.id.action_trash).setVisible(isSelectionEnabled);
		mMenu.findItem(R.id.action_share).setVisible(isSelectionEnabled);
		mMenu.findItem(R.id.action_tag).setVisible(isSelectionEnabled);
		mMenu.findItem(R.id.action_select_all).setVisible(isSelectionEnabled);
		mMenu.findItem(R.id.action_deselect_all).setVisible(isSelectionEnabled);

		mMenu.findItem(R.id.action_select).setVisible(!isSelectionEnabled);
		mMenu.findItem(R.id.action_camera).setVisible(!isSelectionEnabled);
		mMenu.findItem(R.id.action_navigate_stack).setVisible(!isSelectionEnabled && mComeFromHomeScreen);

		// Camera visibility is set again here, adding the need for a Tag or tag name.
		mMenu.findItem(R.id.action_camera).setVisible(
				(mPresenter.getTag() != null || mTagName != null) &&
						!isSelectionEnabled);

		// Presenter updates pause while multi-select is on.
		mPresenter.setReadyToUpdate(!isSelectionEnabled);

		// In multi-select the actions stay visible but are grayed and disabled until at least one
		// photo is selected.
		if (isSelectionEnabled) {
			if (mAdapter.getSelectedCount() > 0) {
				mMenu.findItem(R.id.action_trash)
						.setIcon(R.drawable.trash_icon)
						.setEnabled(true);
				mMenu.findItem(R.id.action_share)
						.setIcon(R.drawable.share_icon)
						.setEnabled(true);
				mMenu.findItem(R.id.action_tag)
						.setIcon(R.drawable.tag_icon)
						.setEnabled(true);
			} else {
				mMenu.findItem(R.id.action_trash)
						.setIcon(R.drawable.trash_icon_inactive)
						.setEnabled(false);
				mMenu.findItem(R.id.action_share)
						.setIcon(R.drawable.share_icon_inactive)
						.setEnabled(false);
				mMenu.findItem(R.id.action_tag)
						.setIcon(R.drawable.tag_icon_inactive)
						.setEnabled(false);
			}

			backgroundToolbar.setBackgroundResource(R.color.black_opacity_70);
			mToolbar.setNavigationIcon(R.drawable.close_camera);
		} else if (mPresenter.getTag() == null) {
			backgroundToolbar.setBackgroundResource(R.color.black_opacity_70);
			mToolbar.setNavigationIcon(R.drawable.back);
		} else {
			backgroundToolbar
					.setBackgroundResource(R.drawable.gradient_toolbar_2);
			mToolbar.setNavigationIcon(R.drawable.back);
		}
	}

	@Override
	public void enableSelectAll(boolean enable) {
		// Until the presenter reports all images loaded, calls leave the item's enabled state
		// unchanged; the checks skip a detached fragment or a menu not yet inflated.
		if (mPresenter.areAllImagesLoaded()) {
			if (isAdded() && mMenu != null && mMenu.findItem(R.id.action_select_all) != null) {
				if (enable) {
					mMenu.findItem(R.id.action_select_all).setEnabled(true);
				} else {
					mMenu.findItem(R.id.action_select_all).setEnabled(false);
				}
			}
		}
	}

	@Override
	public void enableDeselectAll(boolean enable) {
		if (isAdded() && mMenu != null && mMenu.findItem(R.id.action_deselect_all) != null) {
			if (enable) {
				mMenu.findItem(R.id.action_deselect_all).setEnabled(true);
			} else {
				mMenu.findItem(R.id.action_deselect_all).setEnabled(false);
			}
		}
	}

	@Override
	public void navigateBack() {
		// Hides the keyboard, then runs the activity's back handling directly, not this fragment's
		// mode-aware onBackPressed.
		KeyboardUtils.hideKeyboard(getView());
		getActivity().onBackPressed();
	}

	/**
	 * Back steps out one mode at a time: multi-select is cleared first; cover editing is closed,
	 * or the whole screen is left when it was opened for edition; only from browsing does back
	 * leave the grid, after cancelling the presenter's request.
	 */
	private void onBackPressed() {
		if (isSelectionEnabled) {
			AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
					GlobalEnums.Category.TAG_GRID.getName(),
					GlobalEnums.Action.TAG_CLOSE.getName());
			mAdapter.clearSelected();
			switchView(true);
			isSelectionEnabled = false;
			updateToolbarStatus();
		} else if (isSelectionCoverEnabled) {
			if (mOpenInEdition) {
				KeyboardUtils.hideKeyboard(getView());
				getActivity().onBackPressed();
			} else {
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_CLOSE.getName());
				switchView(true);
				updateToolbarStatus();
				mEditCoverTitle.setVisibility(View.GONE);
				mTxtCoverTitle.setVisibility(View.VISIBLE);
			}
		} else {
			AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
					GlobalEnums.Category.TAG_GRID.getName(),
					GlobalEnums.Action.TAG_BACK.getName());

			mPresenter.cancelRequest();

			getActivity().onBackPressed();
		}
	}

	/**
	 * Reached only from the delete-tag item, which switchView shows in cover mode; yes deletes the
	 * tag through the presenter, no only logs the cancel.
	 */
	private void showDeleteConfirmation() {
		new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
				.setTitle(getString(R.string.title_delete))
				.setMessage(getString(R.string.msg_delete))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
										GlobalEnums.Category.TAG_GRID.getName(),
										GlobalEnums.Action.TAG_CONFIRMDEL.getName());
								mPresenter.deleteTag();
							}
						})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.TAG_GRID.getName(), GlobalEnums.Action.TAG_CANCELDEL.getName());
					}
				}).show();
	}

	@Override
	public void showUndo(int photoSize, boolean isTrashing) {
		// Offers undo for the last trash or tag of photoSize photos, calling untrashPhotos or
		// untagPhotos on the presenter; photoSize is both the plural quantity and the first format
		// argument.
		if (isTrashing) {
			snackBar = Snackbar.make(getView(), getResources().getQuantityString(R.plurals.snackbar_message_deleted, photoSize, photoSize, -1), Snackbar.LENGTH_LONG)
					.setAction(getResources().getString(R.string.action_undo), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
									GlobalEnums.Category.TAG_GRID.getName(),
									GlobalEnums.Action.TAG_UNDOTRASH.getName());

							mPresenter.untrashPhotos();
						}
					});
		} else {
			snackBar = Snackbar.make(getView(), getResources().getQuantityString(R.plurals.snackbar_message_tagged, photoSize, photoSize, -1), Snackbar.LENGTH_LONG)
					.setAction(getResources().getString(R.string.action_undo), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
									GlobalEnums.Category.TAG_GRID.getName(),
									GlobalEnums.Action.TAG_UNDOTAG.getName());

							mPresenter.untagPhotos();
						}
					});
		}

		snackBar.setActionTextColor(getResources().getColor(R.color.turquoise_undo));

		// Same styling as showSnackBar: taller minimum height, turquoise background and white text
		// in a font loaded from the app's assets.
		View sbView = snackBar.getView();
		sbView.setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
		sbView.setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));

		TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);

		textView.setTextColor(Color.WHITE);
		textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/GOTHAM-LIGHT.TTF"));

		snackBar.show();
	}

	@Override
	public void showSnackBar(String message) {
		// Skipped when detached, since getView and getResources are not usable then.
		if (isAdded()) {
			Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT);
			snackbar.getView().setMinimumHeight((int) getResources().getDimension(R.dimen.height_search_button));
			snackbar.getView().setBackgroundColor(
					getResources().getColor(
							R.color.turquoise_snackbar));
			TextView textView = (TextView) snackbar.getView()
					.findViewById(R.id.snackbar_text);

			textView.setTextColor(Color.WHITE);
			textView.setTypeface(Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/GOTHAM-LIGHT.TTF"));
			snackbar.show();
		}
	}

	/**
	 * These subscribers run on the main thread. They receive events only between onStart and
	 * onStop, so completions that arrive while stopped are handled by the pendingAction check in
	 * onResume. One that arrives while only paused clears pendingAction, so it is not ended twice.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EndTagging event) {
		if ("TagPhotosService".equals(pendingAction)) {
			pendingAction = null;
		}
		// The presenter is told the action ended whether or not it was recorded as pending.
		mPresenter.endTagging();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EndTrashing event) {
		if ("TrashPhotosService".equals(pendingAction)) {
			pendingAction = null;
		}
		mPresenter.endTrashing();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EndUntrashing event) {
		if ("UntrashPhotosService".equals(pendingAction)) {
			pendingAction = null;
		}
		mPresenter.endUntrashing();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EndUntagging event) {
		if ("UntagPhotosService".equals(pendingAction)) {
			pendingAction = null;
		}
		mPresenter.endUntagging();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final EndShare event) {
		// Closes the sharing dialog, then shares everything when all photos were prepared, asks
		// before sharing the partial list when only some were, and shows an error when none were.
		GalveRo.getDialogManager().hideSharingDialog();

		if (!event.mAllShared) {
			if (event.mUris.size() > 0) {
				new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.title_sharing))
						.setMessage(getString(R.string.msg_sharing))
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mPresenter.sharePhotos(event.mUris);
									}
								})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			} else {
				showSnackBar(getString(R.string.error_sharing));
			}
		} else {
			mPresenter.sharePhotos(event.mUris);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(EndBackupPhotoEvent event) {
		// Forwards each backed-up photo to the presenter's updatePhotos.
		mPresenter.updatePhotos(event.mPhoto);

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
	public void onStart() {
		super.onStart();
		// Registering the same subscriber twice makes EventBus throw, so registration is paired
		// with the unregister in onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Locks this screen to portrait and leaves fullscreen each time it returns to the
		// foreground.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ScreenManager.hideFullscreen(getActivity());

		// The root view takes focus so its key listener gets the hardware back key and routes it
		// through the mode-aware onBackPressed; only ACTION_DOWN is handled, so one press acts
		// once.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Logger.debug("onKey");
				boolean back = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK)) {
					onBackPressed();
					back = true;
				}
				return back;
			}
		});

		// After detail, an untagged list reloads from the ids stored in GalveRo. A tag grid drops
		// its adapter and reloads from the presenter.
		if (mWentToDetail) {
			if (mPresenter.getTag() == null) {
				mPresenter.getPhotosFromIds(GalveRo.getmPhotos());
				mWentToDetail = false;
			} else {
				mAdapter = null;
				mPresenter.updatePhotosFromGrid(false);
			}
			mWentToDetail = false;
		}

		// Finish an action whose service ended while the fragment was paused
		if (!ServiceManager.isServiceRunning(getActivity(), "TagPhotosService") && !ServiceManager.isServiceRunning(getActivity(), "UntagPhotosService") && !ServiceManager.isServiceRunning(getActivity(), "TrashPhotosService") && !ServiceManager.isServiceRunning(getActivity(), "UntrashPhotosService")) {
			// Acted on only once none of the four services is running. Example: paused during
			// tagging, EndTagging missed while stopped, resumed after the service ended, so the
			// waiting dialog is hidden and endTagging runs here. If a service is still running,
			// pendingAction is kept for a later resume.
			if (pendingAction != null) {
				if (!ServiceManager.isServiceRunning(getActivity(), pendingAction)) {

					GalveRo.getDialogManager().hideWaitingDialog();

					switch (pendingAction) {
						case "TagPhotosService":
							mPresenter.endTagging();
							break;
						case "TrashPhotosService":
							mPresenter.endTrashing();
							break;
						case "UntagPhotosService":
							mPresenter.endUntagging();
							break;
						case "UntrashPhotosService":
							mPresenter.endUntrashing();
							break;
						default:
							break;
					}
				}
				// Cleared whenever it was set and this block ran, so a recorded action is finished
				// at most once.
				pendingAction = null;
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// The first running photo service, checked in the order tag, trash, untag, untrash, is
		// recorded so onResume can finish it if its end event is missed.
		mPresenter.removeCallbacks();

		if (ServiceManager.isServiceRunning(getActivity(), "TagPhotosService")) {
			pendingAction = "TagPhotosService";
		} else if (ServiceManager.isServiceRunning(getActivity(), "TrashPhotosService")) {
			pendingAction = "TrashPhotosService";
		} else if (ServiceManager.isServiceRunning(getActivity(), "UntagPhotosService")) {
			pendingAction = "UntagPhotosService";
		} else if (ServiceManager.isServiceRunning(getActivity(), "UntrashPhotosService")) {
			pendingAction = "UntrashPhotosService";
		} else {
			pendingAction = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The first Menu object is kept; each call clears it and reinflates the grid's items,
		// showing stack navigation and camera according to the arguments.
		if (mMenu == null) {
			mMenu = menu;
		}

		mMenu.clear();

		inflater.inflate(R.menu.menu_grid, mMenu);

		mMenu.findItem(R.id.action_navigate_stack).setVisible(mComeFromHomeScreen);
		mMenu.findItem(R.id.action_camera).setVisible(mPresenter.getTag() != null || mTagName != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true; unknown items go to the superclass.
		boolean retValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_trash:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_TRASH.getName());
				// Trashes the photos at the currently selected adapter positions.
				mPresenter.trashPhotos(mAdapter.getSelectedIndices());
				break;
			case R.id.action_share:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_SHARE.getName());

				// Share starts a service that prepares the selected photos; its result returns as
				// an EndShare event, and cancelling the sharing dialog stops the service started
				// with this same intent.
				final Intent sharingIntent = new Intent(getActivity(),
						DownloadPhotosService.class);
				sharingIntent
						.putExtra(
								"KEY_PHOTOS",
								mPresenter.getSelectedPhotos(
										mAdapter.getSelectedIndices()));

				getActivity().startService(sharingIntent);

				GalveRo.getDialogManager().showSharingDialog(getActivity(),
						new DialogManager.SharingDialogInterface() {
							@Override
							public void onSharingCancelled() {
								getActivity().stopService(sharingIntent);
								GalveRo.getDialogManager().hideSharingDialog();
							}
						});

				break;
			case R.id.action_tag:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_TAGCHANGE.getName());

				// Tagging needs the network; the first selected photo goes to the tags screen,
				// plus a flag when more than one is selected, and request code 0 is answered in
				// onActivityResult.
				NetworkUtils.isNetworkAvailable(getActivity(), new NetworkUtils.OnNetworkCompleted() {

					@Override
					public void onSuccess() {
						Bundle arguments = new Bundle();
						int index = mAdapter.getSelectedIndices()[0];
						arguments.putSerializable("KEY_PHOTO",
								mPresenter.getAllPhotos().get(index));
						if (mAdapter.getSelectedCount() > 1) {
							arguments.putSerializable(
									"KEY_MORE_THAN_ONE", true);
						}
						ScreenManager.navigateToActivityForResult(GridFragment.this,
								TagsActivity.class, arguments, 0);
					}

					@Override
					public void onFailure() {
						GalveRo.getDialogManager()
								.showNoInternetConnection(
										getActivity());
					}
				});
				break;
			case R.id.action_camera:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_CAM.getName());
				// Stored ids are cleared and the pending load cancelled before the inherited
				// camera-permission flow starts with this grid's tag, which is null when only a
				// tag name was given.
				GalveRo.setmPhotos(null);
				mPresenter.cancelRequest();
				requestCameraPermissions(mPresenter.getTag());
				break;
			case R.id.action_select:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_SELECT.getName());
				// Enters multi-select with nothing selected, so the actions show grayed and
				// disabled until a cell is tapped.
				isSelectionEnabled = true;
				updateToolbarStatus();
				break;
			case R.id.action_navigate_stack:
				// The stack screen reads the current photo ids through GalveRo.
				GalveRo.setmPhotos(mPresenter.getAllPhotoIds());
				mPresenter.cancelRequest();
				ScreenManager.navigateToFragment(getActivity(), StackFragment.newInstance(mPresenter.getTag()));
				break;
			case R.id.action_select_all:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_SELALL.getName());
				mAdapter.selectAll();
				break;
			case R.id.action_deselect_all:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_DESALL.getName());
				mAdapter.clearSelected();
				break;
			case R.id.action_delete_tag:
				AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
						GlobalEnums.Category.TAG_GRID.getName(),
						GlobalEnums.Action.TAG_DELTAG.getName());
				showDeleteConfirmation();
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the tags screen opened by the tag action; on OK the chosen tag id is
		// applied to the photos still selected in the adapter, and any other result leaves the
		// selection unchanged.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String tagId = data.getExtras().getString(
					"FIELD_TAG_ID");
			mPresenter.tagPhotos(tagId, mAdapter.getSelectedIndices());
		}
	}

}
