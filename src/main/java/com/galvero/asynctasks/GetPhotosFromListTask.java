package com.galvero.asynctasks;

import android.os.AsyncTask;

import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.interactors.FBDbProvider;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.ListUtils;

/**
 * Loads photos one id at a time and groups them into pages of SIZE_PAGE_PHOTOS ids. results.get(n)
 * holds page n, and each finished page is published through onPartial.
 */
public class GetPhotosFromListTask extends AsyncTask<Void,Integer,ArrayList<Photo>> {
    private ArrayList<String> photoIds;
    private ArrayList<ArrayList<Photo>> results;
    private DBManager.OnPhotosCompletedWithProgress listener;
    private FBDbProvider provider;
    private int count = 0;
    private String tagId;

    public GetPhotosFromListTask(String tagId, ArrayList<String> photoIds, DBManager.OnPhotosCompletedWithProgress listener, FBDbProvider provider) {
        this.photoIds = photoIds;
        this.listener = listener;
        this.provider = provider;
        results = new ArrayList();

        this.tagId = tagId;
    }

    @Override
    protected ArrayList<Photo> doInBackground(Void... params) {

        /**
         * Create a new list to store the queries each GalveroConstants.SIZE_PAGE_PHOTOS
         */
        results.add(new ArrayList<>());

        /**
         * Split the arrayList with ids into sublists
         */
        List<List<String>> parts = ListUtils.partition(photoIds, GalveroConstants.SIZE_PAGE_PHOTOS);

        /**
         * Iterate between sublists
         */
        for (List<String> list : parts) {

            /**
             * Iterate between the ids of each sublist
             */
            for (String id : list) {

                /**
                 * If the asyncTask is cancelled, it's useless to continue with the following queries, so exit returning null
                 */
                if (isCancelled()) {
                    // When the task is cancelled, AsyncTask calls onCancelled instead of
                    // onPostExecute, so listener.onSuccess is never reached.
                    return null;
                }

                // The latch blocks until the provider answers, so only one lookup is in flight and
                // photos keep their id order within a page.
                final CountDownLatch latch = new CountDownLatch(1);

                /**
                 * For each iteration, call the FBDbProvider method to get the photo from the ddbb
                 */
                provider.selectPhotoById(id, new DBManager.OnPhotoCompleted() {
                    @Override
                    public void onSuccess(Photo photo) {
                        /**
                         * Add the result to the results
                         */
                        results.get(count).add(photo);
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        // A failed lookup still releases the latch, so that photo is left out of
                        // its page and the loop goes on.
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            /**
             * Publish the progress with the number of the query
             */
            publishProgress(count);

            /**
             * Create a new list for the results and increment the counter
             */
            results.add(new ArrayList<>());
            // The next page's list is added before count moves, so results.get(count) always
            // exists.
            count++;

        }

        // After the loop, count equals the number of pages, so this is the trailing empty list.
        // For example, with a page size of 20 and 45 ids, pages 0 to 2 are filled and index 3 is
        // empty. With no ids it is results.get(0), also empty.
        return results.get(count);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onInitial(photoIds);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        /**
         * Create a new list with the result of the position and add the results to that list
         */
        ArrayList<Photo> photos = new ArrayList<>();
        // The page is copied so sorting does not reorder the list held in results.
        photos.addAll(results.get(values[0]));

        if(tagId == null) {
            listener.onPartial(photos);
        }else {

            // Tagged pages use Photo's natural order, reversed for every tag except UNSORTED and
            // TRASH. Untagged pages keep fetch order.
            Collections.sort(photos);

            if (tagId != null && !tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString()) && !tagId.equals(GlobalEnums.SystemTags.TRASH.toString()))
                Collections.reverse(photos);

            listener.onPartial(photos);
        }

    }

    @Override
    protected void onPostExecute(ArrayList<Photo> photos) {
        super.onPostExecute(photos);

        listener.onSuccess(photos);

    }
}
