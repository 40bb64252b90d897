/*
 * Replays a serialized list of pending photo actions against the database, but only when a network
 * connection is present. onHandleIntent runs on the IntentService worker thread and makes each
 * asynchronous DBManager call blocking. A fresh CountDownLatch is created per action, the callback
 * counts it down, and the loop waits, so actions run one at a time in list order. After the loop
 * it makes one insertUpdates call, waits for it, and posts EndApplyingChanges with the same list
 * so subscribers can read each action's mIsSaved flag.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.galvero.data.GlobalEnums;
import com.galvero.eventbus.EndApplyingChanges;
import com.galvero.managers.DBManager;
import com.galvero.model.Action;
import com.galvero.model.Entity;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.utils.Logger;
import com.galvero.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

public class ApplyChangesService extends IntentService {
    private static final String TAG = "ApplyChangesService";
    public static final String KEY_ACTIONS = "KEY_ACTIONS";
    /**
     * Read from the intent extras under KEY_ACTIONS; the same Action objects are changed by the
     * callbacks and then posted back in the end event.
     */
    private ArrayList<Action> mActionList;
    private DBManager mDbManager;
    /**
     * Replaced for every unsaved action. The anonymous callbacks read this field, so it must be
     * assigned before the DBManager call that may fire them.
     */
    private CountDownLatch mLatch;

    public ApplyChangesService() {
        super("ApplyChangesService");
        mDbManager = new DBManager();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("ApplyChangesService onHandleIntent");

        // Verificar conexion a internet
        if (intent != null && NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mActionList = (ArrayList<Action>) bundle.getSerializable(KEY_ACTIONS);
            }

            Map<String, Object> childUpdates = new HashMap<>();

            for (final Action action : mActionList) {
                // Actions already flagged as saved are skipped and send no database call.
                if (!action.mIsSaved) {
                    mLatch = new CountDownLatch(1);
                    switch (action.mAction) {
                        case DELETE:
                            mDbManager.trashPhoto(action.mPhoto.photoId, new DBManager.OnPhotosCompleted() {
                                @Override
                                public void onSuccess(ArrayList<Photo> entities) {
                                    // Success and failure both mark the action saved and release
                                    // the latch, so the loop moves on and this list will not send
                                    // the action again.
                                    action.mIsSaved = true;
                                    mLatch.countDown();
                                }

                                @Override
                                public void onFailure(PMError error) {
                                    action.mIsSaved = true;
                                    mLatch.countDown();
                                }
                            });
                            break;
                        // In a switch on an enum, this label is the enum constant, not the String
                        // field TAG declared above.
                        case TAG:
                            mDbManager.tagPhoto(action.mPhoto.photoId, action.mNewTagId, new DBManager.OnActionCompleted() {
                                @Override
                                public void onSuccess(List<Entity> entities) {
                                    action.mIsSaved = true;
                                    mLatch.countDown();
                                }

                                @Override
                                public void onFailure(PMError error) {
                                    action.mIsSaved = true;
                                    mLatch.countDown();
                                }
                            });
                            break;
                        case REMOVE_TAG:
                            // Quitar la etiqueta equivale a moverla a UNSORTED
                            mDbManager.tagPhoto(action.mPhoto.photoId, GlobalEnums.SystemTags.UNSORTED.toString(), new DBManager.OnActionCompleted() {
                                @Override
                                public void onSuccess(List<Entity> entities) {
                                    action.mIsSaved = true;
                                    mLatch.countDown();
                                }

                                @Override
                                public void onFailure(PMError error) {
                                    action.mIsSaved = true;
                                    mLatch.countDown();
                                }
                            });
                            break;
                        default:
                            // Unknown action types release the latch at once so the await below
                            // does not block.
                            mLatch.countDown();
                            break;
                    }
                    try {
                        // Blocks the worker thread until one of the callbacks above runs; an
                        // interrupt only prints the trace and the loop goes on to the next action.
                        mLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Both outcomes of the batch write release this latch, so the end event is posted
            // whether or not insertUpdates succeeds.
            final CountDownLatch outerLatch = new CountDownLatch(1);
            mDbManager.insertUpdates(childUpdates, new DBManager.OnPhotosCompleted() {
                @Override
                public void onSuccess(ArrayList<Photo> entities) {
                    outerLatch.countDown();
                }

                @Override
                public void onFailure(PMError error) {
                    outerLatch.countDown();
                }
            });
            try {
                outerLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            EventBus.getDefault().post(new EndApplyingChanges(mActionList));

            Logger.debug("ApplyChangesService - End up service - All done");
        } else {
            // Without network nothing is read from the intent and no end event is posted.
            Logger.debug("ApplyChangesService - End up service - No internet");
        }
    }

}
