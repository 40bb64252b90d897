/*
 * Runs the camera screen. It captures a picture, writes it under DCIM/Camera, registers it with
 * MediaStore and stores a Photo under the selected tag. takePicture locks the shooter and hands
 * the JPEG bytes to a PictureTask on the thread pool; onPostExecute updates the counter, thumbnail
 * and stack shadow and unlocks the shooter. mPhotos holds photo ids newest first, and the database
 * callback adds each new id at its head. The flash mode cycles auto, on, off and is applied to
 * CameraFragment.mCamera. The location from setLocation and the tag from setTag are read whenever
 * a picture is saved.
 */
package com.galvero.presenters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.galvero.GalveRo;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.fragments.CameraFragment;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.Logger;
import com.galvero.utils.encryption.MD5Utils;
import com.galvero.views.ICameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CameraPresenter {

    private ICameraView mView;
    private Context mContext;
    /**
     * Holds the string read from preferences or set by switchFlash; any value other than "auto",
     * "on" or "off" makes switchFlash do nothing.
     */
    private String typeOfFlash;
    private DBManager dbManager;
    /**
     * Also returned by getPhotos and replaceable through setPhotos; the createNewPhoto callback in
     * PictureTask adds to whichever list is current.
     */
    private ArrayList<String> mPhotos;
    /**
     * Gets only the keys "lat" and "lon" from setLocation, so size 2 means a location was given.
     * It is never cleared, so later pictures reuse the last position.
     */
    private HashMap<String, String> locations = new HashMap<String, String>();
    /**
     * Set to the UNSORTED tag in the constructor, so it is non-null before the first capture reads
     * its tagId.
     */
    private Tag mSelectedTag;
    /** The tag of the last setTag call: only its lookup may change mSelectedTag. */
    private Tag mRequestedTag;

    public CameraPresenter(Context context, ICameraView view){
        mContext = context;
        mView = view;
        typeOfFlash = GalveRoPreferences.getCameraFlashMode(mContext);
        dbManager = new DBManager();
        // Starts from the list held by GalveRo. New ids are inserted at index 0, so the first
        // entry is the newest. It restores the thumbnail, the counter and the stack shadow.
        mPhotos = GalveRo.getmPhotos();
        if (mPhotos != null) {
            // Captured as final for the callback. For example, 3 stored ids give counter 3 and the
            // shadow on; 1 id gives counter 1 and leaves the shadow untouched.
            final int size = mPhotos.size();
            if (size > 0) {
                dbManager.getPhotoById(mPhotos.get(0), new DBManager.OnPhotoCompleted() {
                    @Override
                    public void onSuccess(Photo photo) {
                        mView.setThumbnailStack(photo.data.internalId);
                        mView.setShooterCounter(size);
                        if (size > 1) {
                            mView.setStackShadow(true);
                        }
                    }
                    @Override
                    public void onFailure(PMError pmError) {}
                });
            }
        }
        else{
            mPhotos = new ArrayList<String>();
        }
        // setUnsortedTag assigns mSelectedTag synchronously, so a capture right after construction
        // already has a tag.
        setUnsortedTag();
    }

    private void setCurrentLocation(double lat, double lon){
        locations.put("lat",String.valueOf(lat));
        locations.put("lon",String.valueOf(lon));
    }

    public void takePicture(Camera camera) {
        if(camera != null){
            // Paired with unlockShooter, which runs in PictureTask.onPostExecute or in the catch
            // below if takePicture throws.
            mView.lockShooter();
            try {
                camera.takePicture(shutterCallback, null,
                        new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data,
                                                       Camera camera) {
                                mView.showShutterAnimation();
                                // The Android Camera stops its preview after a capture, so the
                                // preview is restarted before the slow save starts.
                                mView.startPreview();
                                // THREAD_POOL_EXECUTOR lets this task run alongside other
                                // AsyncTasks instead of waiting on the default serial executor.
                                new PictureTask(data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                );
            } catch (Exception e) {
                mView.unlockShooter();
                Logger.error(e.toString());
            }
        }
    }

    /**
     * Passed as the first argument of takePicture; it plays a sound effect through AudioManager at
     * the moment of capture.
     */
    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            am.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
        }
    };

    /**
     * Writes the JPEG bytes, registers the file with MediaStore and records a Photo under the
     * selected tag. Returns the file path, or null if the folder cannot be created, the file cannot
     * be written or the gallery insert returns null.
     */
    private class PictureTask extends AsyncTask<String, Void, String> {
        byte[] data;

        public PictureTask(byte[] raw) {
            data = raw;
        }

        @Override
        protected String doInBackground(String... arg) {
            File pictureFileDir = getDir();
            String savedFile = null;
            // mkdirs runs only when the folder is missing; null is returned only if that creation
            // fails.
            if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
                return null;
            }
            else {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyyMMddHHmmss");
                // The pattern gives a 14-digit stamp down to the second, so the name is "Picture_"
                // followed by those 14 digits and ".jpg".
                String date = dateFormat.format(new Date());
                String photoFile = "Picture_" + date + ".jpg";

                String filename = pictureFileDir.getPath() + File.separator
                        + photoFile;

                File pictureFile = new File(filename);

                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    fos.write(data);
                } catch (Exception error) {
                    Log.d("", "File" + filename + "not saved: "
                            + error.getMessage());
                    return null;
                }
                // Runs after try-with-resources has written and closed the file, so MediaStore
                // gets the complete image.
                Uri uri = addImageToGallery(mContext.getContentResolver(),"jpg",pictureFile);
                if(uri == null) {
                    return null;
                }
                savedFile = filename;
                // The MD5 of the raw JPEG bytes goes to the Photo constructor. internalId holds
                // the file path, which the constructor later passes to setThumbnailStack.
                String md5 = MD5Utils.calculateMD5fromByteArray(data);
                final Photo photo = new Photo(md5);
                photo.data.internalId = filename;

                photo.data.createdTime=System.currentTimeMillis();
                Calendar c = Calendar.getInstance();
                int cyear = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                // Calendar.MONTH is 0 for January, so a MONTH of 8 becomes 9 and date becomes the
                // year, "/" and 9, with no zero padding.
                month = month +1; // Calendar months start at 0
                photo.data.date=String.valueOf(cyear)+"/"+month;
                if (locations.size() == 2){
                    photo.setLocationsNonBase64(locations);
                    photo.data.located = false;
                }

                // The tag is marked in the photo's tag map and its updated time is refreshed
                // before updateTag stores it.
                photo.getTagsIds().put(mSelectedTag.tagId,true);
                mSelectedTag.data.setUpdatedTime(System.currentTimeMillis());

                // Both database writes start without waiting for each other. Their results are
                // ignored except for the new photoId, which goes to index 0 of mPhotos.
                dbManager.updateTag(mSelectedTag, new DBManager.OnTagCompleted() {
                    @Override
                    public void onSuccess(Tag tag) {  }
                    @Override
                    public void onFailure(PMError error) { }
                });

                dbManager.createNewPhoto(photo, mSelectedTag.tagId, new DBManager.OnPhotoCompleted() {
                    @Override
                    public void onSuccess(Photo photoReturned) {
                        mPhotos.add(0, photoReturned.photoId);
                    }

                    @Override
                    public void onFailure(PMError error) {
                    }
                });
            }
            // Non-null only when folder creation, the file write and the gallery insert all
            // succeeded.
            return savedFile;
        }

        public Uri addImageToGallery(final ContentResolver cr, final String imgType,File filepath) {
            final ContentValues values = new ContentValues();
            // imgType "jpg" gives "image/jpg". DATE_ADDED is in seconds and DATE_TAKEN in
            // milliseconds, and "_data" is the column that holds the file path.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/"+imgType);
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis()/ 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put("_data", filepath.toString());
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        }

        @Override
        protected void onPostExecute(String uri) {
            // uri carries the file path returned by doInBackground, the same kind of value the
            // constructor passes to setThumbnailStack.
            if(uri!=null){
                int count = mPhotos.size();
                mView.setShooterCounter(count);
                mView.setThumbnailStack(uri);
                // A count of 1 clears the shadow and 2 or more sets it.
                if (count > 1) {
                    mView.setStackShadow(true);
                } else {
                    mView.setStackShadow(false);
                }
            }
            // Runs on both success and failure, so a failed save still frees the shooter.
            mView.unlockShooter();
        }
    }

    public void switchFlash(){
        // Advances one step per call, for example auto to on, on to off, off back to auto, and
        // updates the icon, the camera and the field together.
        if(typeOfFlash.equals("auto")) {
            mView.setFlashIcon("on");
            setFlashMode("on");
            typeOfFlash = "on";
        } else if(typeOfFlash.equals("on")) {
            mView.setFlashIcon("off");
            setFlashMode("off");
            typeOfFlash = "off";
        } else if(typeOfFlash.equals("off")){
            mView.setFlashIcon("auto");
            setFlashMode("auto");
            typeOfFlash = "auto";
        }
    }

    public void setFlash(){
        // Applies the current mode to the icon and the camera without advancing it.
        mView.setFlashIcon(typeOfFlash);
        setFlashMode(typeOfFlash);
    }

    private void setFlashMode(String flashMode) {
        // Uses the static camera from CameraFragment. When it is null nothing is applied; when
        // setParameters fails the error is logged, but switchFlash has still advanced typeOfFlash.
        if (CameraFragment.mCamera != null) {
            try {
                Camera.Parameters params = CameraFragment.mCamera.getParameters();
                params.setFlashMode(flashMode);
                CameraFragment.mCamera.setParameters(params);
            } catch (Exception e) {
                Logger.error("setFlashMode - Failed to setParameters: " + e.getMessage());
            }
        }
    }

    public void setLocation(double lat, double lon){
        setCurrentLocation(lat,lon);
    }

    private File getDir() {
        // The public DCIM directory with a "Camera" subfolder, created by PictureTask when it is
        // missing.
        File sdDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(sdDir, "Camera");
    }

    public ArrayList<String> getPhotos() {
        return mPhotos;
    }

    public void setPhotos(ArrayList<String> photos){
        this.mPhotos = photos;
    }

    public void saveFlashModePreferences() {
        // Stored so the next constructor starts from this mode.
        GalveRoPreferences.setCameraFlashMode(mContext, typeOfFlash);
    }

    /**
     * Prefers the stored copy of the tag, and falls back to the passed tag if the lookup fails.
     * Until the callback runs, the previous tag stays selected; the answer to an earlier call
     * that comes after a later one is dropped.
     */
    public void setTag(final Tag selectedTag) {
        // Recorded before the lookup so each callback can compare identities with == and act only
        // for the latest request.
        mRequestedTag = selectedTag;
        dbManager.getTagById(selectedTag.tagId, new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                if (mRequestedTag == selectedTag) {
                    mSelectedTag = tag;
                }
            }
            @Override
            public void onFailure(PMError pmError) {
                if (mRequestedTag == selectedTag) {
                    mSelectedTag = selectedTag;
                }
            }
        });
    }

    /**
     * Builds the tag locally from SystemTags.UNSORTED, using the same string for the constructor
     * and for tagId, selects it at once, then takes the stored copy through setTag.
     */
    public void setUnsortedTag() {
        mSelectedTag = new Tag(GlobalEnums.SystemTags.UNSORTED.toString());
        mSelectedTag.tagId = GlobalEnums.SystemTags.UNSORTED.toString();
        setTag(mSelectedTag);
    }
}
