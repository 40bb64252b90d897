/*
 * Loads the photos tagged with the trash system tag into a grid view and lets the user permanently
 * delete or restore a selection of them. The constructor fetches the trash list and starts
 * observing the trash tag, whose change events refetch the list unless a delete or restore is in
 * progress (mLoading). delete and recover map grid positions to photos, keep those photos in
 * mSelectedPhotos and pass their ids to a background service. endDeleting and endUntrashing then
 * remove those same photos from the local list, refresh the view and clear mLoading, so each
 * relies on mSelectedPhotos having been set by delete or recover first.
 */
package com.galvero.presenters;

import android.content.Context;
import android.content.Intent;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.services.DeletePhotosFromDatabaseService;
import com.galvero.services.UntrashPhotosService;
import com.galvero.utils.NetworkUtils;
import com.galvero.views.ITrashView;

import java.util.ArrayList;

public class TrashPresenter{
    private Context mContext;
    private ITrashView mView;
    private ArrayList<Photo> mPhotos;
    /**
     * True from when a delete or restore service is started until its end method runs; while set,
     * trash tag changes do not trigger a reload, so the list is not cleared and refilled
     * mid-operation.
     */
    private boolean mLoading=false;
    private DBManager dbManager;
    /**
     * Photos picked by the latest delete or recover; the end methods remove them from mPhotos and
     * use their count in the snackbar message.
     */
    private ArrayList<Photo> mSelectedPhotos;


    public TrashPresenter(Context context, ITrashView view) {
        mContext=context;
        mView=view;
        dbManager = new DBManager();
        mPhotos= new ArrayList<>();
        getTrashedPhotos();
        observeTrashTag();
    }

    public void getTrashedPhotos() {
        // Cleared first because the callbacks only append; without this a reload triggered by the
        // tag observer would duplicate every entry.
        mPhotos.clear();
        dbManager.getPhotosFrom(GlobalEnums.SystemTags.TRASH.toString(), new DBManager.OnPhotosCompletedWithProgress() {
            @Override
            public void onInitial(ArrayList<String> ids) {

            }

            @Override
            public void onSuccess(ArrayList<Photo> photos) {
                mPhotos.addAll(photos);
                if (mPhotos.size()>0) mView.enableSelectAll(true);

                // When this batch is the whole list, the grid is built fresh; otherwise the batch
                // is appended. E.g. a first batch of 10 gives sizes 10 and 10, so populateGrid; a
                // later batch of 5 gives 5 against 15, so updateGridView.
                if (photos.size()==mPhotos.size()){
                    mView.populateGrid(photos);
                }else mView.updateGridView(photos);
            }

            @Override
            public void onPartial(ArrayList<Photo> photos) {
                mPhotos.addAll(photos);
                // Select-all stays disabled while partial batches arrive; onSuccess turns it on
                // once the list is non-empty.
                mView.enableSelectAll(false);
                if (photos.size()==mPhotos.size()){
                    mView.populateGrid(photos);
                }else mView.updateGridView(photos);
            }

            @Override
            public void onFailure(PMError error) {}
        });
    }

    public void  observeTrashTag(){
        dbManager.observeTagByPath(GlobalEnums.SystemTags.TRASH.toString(), new DBManager.TagEventListener() {
            @Override
            public void onTagAdded(Tag t) {}

            @Override
            public void onTagChanged(Tag t) {
                if (!mLoading) getTrashedPhotos();
            }

            @Override
            public void onTagRemoved(Tag t) {}

            @Override
            public void onInitialLoadCompleted() {}
        });
    }

    public void delete(final Integer[] selected){
        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                mView.showWaitingDialog();

                mLoading=true;
                mSelectedPhotos= new ArrayList<Photo>();
                ArrayList<String> photosToDelete = new ArrayList<String>();
                // Positions index mPhotos directly, so they must come from a grid built from this
                // same list; an out-of-range position throws.
                for (Integer position : selected) {
                    photosToDelete.add(mPhotos.get(position).photoId);
                    mSelectedPhotos.add(mPhotos.get(position));
                }

                Intent intent= new Intent(mContext, DeletePhotosFromDatabaseService.class);
                intent.putExtra("KEY_PHOTOS", photosToDelete);
                // The local list is not changed here; endDeleting applies the removal once it is
                // called.
                mContext.startService(intent);
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });

    }

    public void endDeleting(){
        int size = mSelectedPhotos.size();
        // Removes the selected photos from the local list instead of refetching, then redraws the
        // grid from what remains.
        mPhotos.removeAll(mSelectedPhotos);
        mView.reloadGridView(mPhotos);

        if (mPhotos.size()==0){
            mView.showEmptyTrash();
        }
        mView.clearSelected();
        mView.hideWaitingDialog();
        // The quantity string picks its singular or plural form from size, and size is also the
        // format argument filling the count.
        mView.showSnackBar(mContext.getResources().getQuantityString(R.plurals.snackbar_message_deleted,size,size));
        // Cleared last, so tag changes arriving during the operation were ignored; reloads resume
        // from here on.
        mLoading=false;
    }

    /**
     * Mirrors delete: maps positions to photos the same way but starts UntrashPhotosService, and
     * endUntrashing finishes the job.
     */
    public void recover(final Integer[] selected){
        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {

                mSelectedPhotos= new ArrayList<Photo>();
                mView.showWaitingDialog();
                mLoading=true;
                ArrayList<String> photosToRecover = new ArrayList<String>();
                for (Integer position : selected) {

                    photosToRecover.add(mPhotos.get(position).photoId);
                    mSelectedPhotos.add(mPhotos.get(position));
                }



                Intent intent= new Intent(mContext, UntrashPhotosService.class);
                intent.putExtra("KEY_PHOTOS", photosToRecover);
                mContext.startService(intent);
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);

            }
        });


    }

    public void endUntrashing(){
        int size=mSelectedPhotos.size();
        mPhotos.removeAll(mSelectedPhotos);
        mView.reloadGridView(mPhotos);

        if (mPhotos.size()==0){
            mView.showEmptyTrash();
        }
        mView.clearSelected();
        mView.hideWaitingDialog();
        mView.showSnackBar(mContext.getResources().getQuantityString(R.plurals.snackbar_message_restored,size,size));
        mLoading=false;
    }

    /**
     * Detaches the trash tag observer registered in the constructor; after this, tag changes no
     * longer reload the list.
     */
    public void removeCallbacks(){
        dbManager.removeTagsObserver();
    }


}
