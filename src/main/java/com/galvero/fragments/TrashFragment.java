/*
 * Shows the trashed photos as a grid in which the user picks items by tapping or dragging, then
 * restores or permanently deletes the picked items or all of them. A TrashPresenter is created in
 * onCreateView with this fragment as its ITrashView. Photo lists arrive through populateGrid,
 * updateGridView and reloadGridView, and menu actions go back to the presenter as adapter index
 * lists. Delete actions run only after a network check and a confirmation dialog. EventBus end
 * events report finished delete or untrash work while the fragment is started, and onPause stores
 * the running service name in mPendingAction so onResume can report work that finished while the
 * fragment was stopped.
 */
package com.galvero.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.adapters.GridTagAdapter;
import com.galvero.data.GlobalEnums;
import com.galvero.eventbus.EndDeleting;
import com.galvero.eventbus.EndUntrashing;
import com.galvero.managers.ScreenManager;
import com.galvero.model.ddbb.Photo;
import com.galvero.presenters.TrashPresenter;
import com.galvero.services.ServiceManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.NetworkUtils;
import com.galvero.utils.decorators.SpacesItemDecoration;
import com.galvero.views.ITrashView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrashFragment extends AuthBaseFragment implements ITrashView {

    /**
     * Message shown instead of the grid when the trash has no photos.
     */
    private TextView emptyTrash;
    private TrashPresenter mPresenter;
    private GridTagAdapter mAdapter;
    /**
     * Menu saved in onCreateOptionsMenu. Every method here that enables, disables or re-icons an
     * action reads it, so those methods depend on the menu having been created first.
     */
    private Menu mMenu;
    /**
     * Name of the service that was still running at the last onPause, or null. It is cleared by
     * the matching end event, or by onResume once that service has stopped.
     */
    private String mPendingAction = null;
    private DragSelectRecyclerView mGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu, which is where mMenu
        // gets its value.
        super.onCreate(savedInstanceState);

        // Set menu
        setHasOptionsMenu(true);
        // Logs the screen view once each time the fragment is created, not on every resume.
        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.TRASH_SCREEN.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The waiting dialog opened below stays up until populateGrid, updateGridView or
        // reloadGridView hides it.
        View view = inflater.inflate(R.layout.fragment_trash, container, false);

        // Configure Toolbar
        super.generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);

        emptyTrash = (TextView) view.findViewById(R.id.empty_trash);

        // Create GridView and set up grid
        mGridView =
                (DragSelectRecyclerView) view.findViewById(R.id.grid_view);
        // The column count comes from an integer resource, so it can differ between device
        // configurations without code changes.
        mGridView
                .setLayoutManager(new GridLayoutManager(getActivity(), getResources()
                        .getInteger(R.integer.grid_columns_tag)));
        mGridView
                .addItemDecoration(new SpacesItemDecoration(getResources()
                        .getDimensionPixelOffset(R.dimen.spacing_grid_view_tag)));

        // The empty message starts hidden so it does not flash on screen before populateGrid knows
        // whether there are any photos.
        emptyTrash.setVisibility(View.GONE);
        // Show waiting dialog
        GalveRo.getDialogManager().showWaitingDialog(getActivity());

        // Launch presenter
        mPresenter =
                new TrashPresenter(getActivity(), this);

        return view;

    }

    /**
     * Builds a new adapter on every call and replaces whatever the grid showed before. An empty
     * list shows the message but leaves the grid and the menu items in their current state.
     */
    @Override
    public void populateGrid(final ArrayList<Photo> photos) {

        // Hide waiting dialog
        GalveRo.getDialogManager().hideWaitingDialog();

        // Show empty view (if needed)
        if (photos.size() > 0) {

            emptyTrash.setVisibility(View.GONE);
            mMenu.findItem(R.id.action_delete_all).setEnabled(true);
            mMenu.findItem(R.id.action_recover_all).setEnabled(true);

        } else {
            emptyTrash.setVisibility(View.VISIBLE);
        }

        mAdapter =
                new GridTagAdapter(getActivity(), photos, false, true,

                        new GridTagAdapter.ClickListener() {
                            @Override
                            public void onClick(final int index) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                        GlobalEnums.Category.TRASH.getName(),
                                        GlobalEnums.Action.TRASH_TAPSEL.getName());
                                // Reads the mAdapter field when the click happens, so it always
                                // acts on the adapter currently attached to the grid.
                                mAdapter.toggleSelected(index);
                            }

                            @Override
                            public void onLongClick(int index) {
                                // A long press starts drag selection with the pressed item as the
                                // anchor, and the library then selects items as the finger moves.
                                mGridView.setDragSelectActive(true, index);
                            }
                        });
        // The single-selection actions follow the selection count. For example, a count of 2
        // enables delete and recover, and dropping back to 0 greys them out again.
        mAdapter.setSelectionListener(new DragSelectRecyclerViewAdapter.SelectionListener() {
            @Override
            public void onDragSelectionChanged(int count) {
                if (count > 0) {
                    enableMenu(true);
                } else {
                    enableMenu(false);
                }
            }
        });
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void updateGridView(ArrayList<Photo> photos) {

        // Hide waiting dialog
        GalveRo.getDialogManager().hideWaitingDialog();
        // Appends to the photos already shown, unlike reloadGridView, which replaces them.
        mAdapter.addPhotos(photos);

    }

    /**
     * Replaces the photos in the existing adapter instead of building a new one, so populateGrid
     * must have run at least once beforehand.
     */
    @Override
    public void reloadGridView(ArrayList<Photo> photos) {

        // Hide waiting dialog
        GalveRo.getDialogManager().hideWaitingDialog();

        mAdapter.setPhotos(photos);
    }

    @Override
    public void clearSelected() {

        mAdapter.clearSelected();

    }

    @Override
    public void showSnackBar(String msg) {

        // getView must be non-null here, so this only works while the fragment's view exists.
        Snackbar snackbar =
                Snackbar.make(getView(), msg, Snackbar.LENGTH_SHORT);
        // Cambiar altura
        snackbar.getView().setMinimumHeight((int) getResources().getDimension(
                R.dimen.height_search_button));
        // Cambiar color fondo
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.turquoise_snackbar));
        TextView textView =
                (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Cambiar fuente
        textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/GOTHAM-LIGHT.TTF"));
        snackbar.show();

    }

    /**
     * Switches the icon together with the enabled flag, so a disabled action also looks inactive.
     */
    @Override
    public void enableMenu(boolean isEnable) {

        if (isEnable) {
            mMenu.findItem(R.id.action_delete).setIcon(R.drawable.trash_icon).setEnabled(true);
            mMenu.findItem(R.id.action_recover).setIcon(R.drawable.recover).setEnabled(true);
        } else {
            mMenu.findItem(R.id.action_delete).setIcon(R.drawable.trash_icon_inactive)
                    .setEnabled(false);
            mMenu.findItem(R.id.action_recover).setIcon(R.drawable.recover_inactive)
                    .setEnabled(false);

        }

    }

    /**
     * Controls only the "all" actions. The selection-based actions are handled by enableMenu.
     */
    @Override
    public void enableSelectAll(boolean isEnable) {

        if (isEnable) {
            mMenu.findItem(R.id.action_delete_all).setEnabled(true);
            mMenu.findItem(R.id.action_recover_all).setEnabled(true);
        } else {
            mMenu.findItem(R.id.action_delete_all).setEnabled(false);
            mMenu.findItem(R.id.action_recover_all).setEnabled(false);

        }

    }


    /**
     * Unlike the empty branch in populateGrid, this method hides the grid and disables all four
     * trash actions.
     */
    @Override
    public void showEmptyTrash() {

        // Update visibility
        emptyTrash.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);

        // Disable menu
        mMenu.findItem(R.id.action_delete).setIcon(R.drawable.trash_icon_inactive).setEnabled(false);
        mMenu.findItem(R.id.action_recover).setIcon(R.drawable.recover_inactive).setEnabled(false);
        mMenu.findItem(R.id.action_delete_all).setEnabled(false);
        mMenu.findItem(R.id.action_recover_all).setEnabled(false);

    }

    // Private methods

    private void showDeleteConfirmation(final boolean allDeleted) {

        // Check network, then show dialog
        NetworkUtils.isNetworkAvailable(getActivity(), new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {

                // The count picks the singular or plural dialog title. For example, with 12 photos
                // in the trash and 3 selected, delete-all uses 12 and delete uses 3.
                int countPhotosToDelete = 0;
                if (allDeleted) {
                    countPhotosToDelete = mAdapter.getItemCount();
                } else {
                    countPhotosToDelete = mAdapter.getSelectedCount();
                }

                // The dialog opens only after the network check succeeds, so nothing is deleted
                // without a connection.
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                        .setTitle(getResources().getQuantityString(R.plurals.title_trash_delete,
                                countPhotosToDelete))
                        .setMessage(getString(R.string.body_trash_delete))
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                                GlobalEnums.Category.TRASH.getName(),
                                                GlobalEnums.Action.TRASH_CONFIRMDEL.getName());

                                        // Delete selected photos
                                        if (allDeleted) {
                                            // For delete-all, the selection is taken when the user
                                            // confirms rather than when the dialog opens, so the
                                            // indices cover every item present at that moment.
                                            mAdapter.selectAll();
                                            mPresenter.delete(mAdapter.getSelectedIndices());
                                        } else {
                                            mPresenter.delete(mAdapter.getSelectedIndices());
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                        GlobalEnums.Category.TRASH.getName(),
                                        GlobalEnums.Action.TRASH_CANCELDEL.getName());

                            }
                        }).show();

            }

            @Override
            public void onFailure() {
                // On failure the no-connection dialog replaces the confirmation, and no deletion
                // is requested.
                GalveRo.getDialogManager().showNoInternetConnection(getActivity());
            }
        });

    }

    /**
     * Delivered on the main thread because the presenter updates views. mPendingAction is cleared
     * only when it names this same service, so a recorded untrash is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndDeleting event) {
        // Reported here, so onResume must not report it again.
        if ("DeletePhotosFromDatabaseService".equals(mPendingAction)) {
            mPendingAction = null;
        }
        mPresenter.endDeleting();
    }

    /**
     * The untrash counterpart of the handler above, with the same main-thread delivery and the
     * same matching rule for clearing mPendingAction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EndUntrashing event) {
        // Reported here, so onResume must not report it again.
        if ("UntrashPhotosService".equals(mPendingAction)) {
            mPendingAction = null;
        }
        mPresenter.endUntrashing();
    }

    // Dialog
    @Override
    public void showWaitingDialog() {

        GalveRo.getDialogManager().showWaitingDialog(getActivity());

    }

    @Override
    public void hideWaitingDialog() {

        GalveRo.getDialogManager().hideWaitingDialog();

    }


    // LIFECYCLE

    @Override
    public void onStart() {
        super.onStart();
        // The fragment receives end events only between onStart and onStop. Completions outside
        // that window are caught through mPendingAction in onResume.
        EventBus.getDefault().register(this);

        // Leave fullscreen mode
        ScreenManager.hideFullscreen(getActivity());

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the register call in onStart. Calling register twice for
        // the same subscriber makes EventBus throw.
        EventBus.getDefault().unregister(this);
        // Calls removeCallbacks on the presenter, so the presenter is told the fragment is
        // stopping.
        mPresenter.removeCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consume back key presses on the fragment view
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                // Only the key-down of Back is consumed (returns true). Back key-up and all other
                // keys return false and pass through to the default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true;
                }
                return false;
            }
        });


        // Example: the user leaves during a delete, so onPause stores
        // "DeletePhotosFromDatabaseService". If that service has stopped by the time the fragment
        // resumes, endDeleting is called once here and the name is cleared. If it is still
        // running, the name stays and the EndDeleting handler clears it later.
        if (mPendingAction != null) {
            if (!ServiceManager.isServiceRunning(getActivity(), mPendingAction)) {

                // After deleting or recovering finishes, notify presenter.
                switch (mPendingAction) {
                    case "DeletePhotosFromDatabaseService":
                        mPresenter.endDeleting();
                        break;
                    case "UntrashPhotosService":
                        mPresenter.endUntrashing();
                        break;
                }

                mPendingAction = null;

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember which action is being performed.
        if (ServiceManager.isServiceRunning(getActivity(), "DeletePhotosFromDatabaseService")) {
            mPendingAction = "DeletePhotosFromDatabaseService";
        } else if (ServiceManager.isServiceRunning(getActivity(), "UntrashPhotosService")) {
            mPendingAction = "UntrashPhotosService";
        } else {
            mPendingAction = null;
        }

    }

    // ACTIONBAR
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {

        // menu.clear removes any items already present, so inflating menu_trash again does not add
        // duplicates.
        super.onCreateOptionsMenu(menu, inflater);

        // Configure menu
        menu.clear();
        mMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_trash, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every trash action first logs its analytics event and then performs its work.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.TRASH.getName(),
                        GlobalEnums.Action.TRASH_BACK.getName());

                // The toolbar Up button behaves exactly like the system Back action of the
                // activity.
                getActivity().onBackPressed();
                return true;
            case R.id.action_delete:


                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.TRASH.getName(),
                        GlobalEnums.Action.TRASH_DELETE.getName());

                showDeleteConfirmation(false);
                return true;
            case R.id.action_recover:

                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.TRASH.getName(),
                        GlobalEnums.Action.TRASH_RECOVER.getName());

                // Unlike delete, recover uses the current selection right away, with no network
                // check and no confirmation.
                mPresenter.recover(mAdapter.getSelectedIndices());
                return true;
            case R.id.action_recover_all:


                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.TRASH.getName(),
                        GlobalEnums.Action.TRASH_RECOVERALL.getName());

                // Recover-all selects every item first, so the presenter receives the indices of
                // all photos currently in the grid.
                mAdapter.selectAll();
                mPresenter.recover(mAdapter.getSelectedIndices());
                return true;
            case R.id.action_delete_all:

                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                        GlobalEnums.Category.TRASH.getName(),
                        GlobalEnums.Action.TRASH_DELALL.getName());

                showDeleteConfirmation(true);
                return true;
        }

        // Menu ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
