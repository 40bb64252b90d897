/*
 * Calls getUnBackedUpPhotos(true), keeps the returned records whose hash matches a photo now in
 * the gallery, and posts their internal paths in EndFinding. The worker thread blocks on the latch
 * until the callback has finished the matching. The event is skipped if onDestroy ran in the
 * meantime.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;

import com.galvero.eventbus.EndFinding;
import com.galvero.managers.DBManager;
import com.galvero.managers.PhotoGalleryManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

public class FindPicturesToDeleteService extends IntentService {
    private static final String TAG = "FindPicturesToDeleteService";
    private boolean mServiceHasBeenStopped = false;
    private DBManager dbManager;
    private CopyOnWriteArrayList<String> mPhotos;
    private CountDownLatch latch;

    public FindPicturesToDeleteService() {
        super("FindPicturesToDeleteService");
        this.dbManager = new DBManager();
        this.mPhotos = new CopyOnWriteArrayList<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("FindPicturesToDeleteService onHandleIntent");

        if (intent != null) {
            findPictures();

            Logger.debug("FindPicturesToDeleteService - End up service");
        }
    }

    private void findPictures() {
        // A new list for each run, so paths from an earlier intent are not carried into this
        // event.
        mPhotos = new CopyOnWriteArrayList<>();
        latch = new CountDownLatch(1);

        dbManager.getUnBackedUpPhotos(true, new DBManager.OnPhotosCompleted() {
            @Override
            public void onSuccess(ArrayList<Photo> photos) {
                if(photos != null && photos.size() > 0) {
                    // The gallery is read inside the callback, on whatever thread DBManager calls
                    // back on, and only when the database returned photos.
                    ArrayList<Photo> galleryPhotos = PhotoGalleryManager.getInstance().getAllPhotos(getApplicationContext());

                    // Buscar las imagenes de la galeria que coinciden con las devueltas por la base de datos
                    for(Photo photo : galleryPhotos) {
                        for (Photo aux : photos) {
                            if (photo.data.hash.equals(aux.data.hash)) {
                                // The path comes from the database record, and a record is added
                                // once for each gallery photo that shares its hash.
                                mPhotos.add(aux.data.internalId);
                            }
                        }
                    }
                }
                latch.countDown();
            }

            @Override
            public void onFailure(PMError error) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A failed lookup still posts the event, with an empty list.
        if(!mServiceHasBeenStopped) {
            EventBus.getDefault().post(new EndFinding(mPhotos));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceHasBeenStopped = true;
    }

}
