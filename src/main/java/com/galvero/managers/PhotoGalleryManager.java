package com.galvero.managers;

import android.content.Context;

import com.galvero.model.GalleryAlbum;
import com.galvero.model.GalleryPhoto;
import com.galvero.model.ddbb.Photo;
import com.galvero.utils.ContentProviderManager;
import com.galvero.utils.Logger;
import com.galvero.utils.encryption.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Reads the device gallery (through ContentProviderManager) and turns its images into unsaved
 * Photo records, hashed and dated the way CameraPresenter does it for in-app shots, so the same
 * file is always recognised as the same photo. Lists are never null.
 */
public class PhotoGalleryManager {

    private static final String TAG = "PhotoGalleryManager";
    private static PhotoGalleryManager sInstance;

    private PhotoGalleryManager() {
    }

    public static synchronized PhotoGalleryManager getInstance() {
        if (sInstance == null) {
            sInstance = new PhotoGalleryManager();
        }
        return sInstance;
    }

    /**
     * Albums with a title, each title once.
     */
    public ArrayList<GalleryAlbum> getAlbumList(Context context) {
        ArrayList<GalleryAlbum> albums = ContentProviderManager.getAlbums(context);

        LinkedHashSet<String> titles = new LinkedHashSet<>();
        for (GalleryAlbum album : albums) {
            if (album.getTitle() != null) {
                titles.add(album.getTitle());
            }
        }
        ArrayList<GalleryAlbum> result = new ArrayList<>();
        for (String title : titles) {
            GalleryAlbum album = new GalleryAlbum();
            album.setTitle(title);
            result.add(album);
        }
        return result;
    }

    /**
     * Images of the album added since sinceMillis (0 = all). Nothing is hashed here: this is called
     * on the main thread by NewPhotosReceiver.
     */
    public ArrayList<GalleryPhoto> getAlbumPhotosListSince(Context context, String albumName, long sinceMillis) {
        if (albumName == null) {
            return new ArrayList<>();
        }
        try {
            return ContentProviderManager.getCameraImagesByAlbumName(context, albumName, sinceMillis);
        } catch (Exception e) {
            Logger.error(TAG + " getAlbumPhotosListSince " + albumName + ": " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Every gallery image as an unsaved Photo (unreadable files are left out). Reads and hashes
     * files: call it off the main thread.
     */
    public ArrayList<Photo> getAllPhotos(Context context) {
        ArrayList<GalleryPhoto> galleryPhotos;
        try {
            galleryPhotos = ContentProviderManager.getAllPhotos(context);
        } catch (Exception e) {
            Logger.error(TAG + " getAllPhotos: " + e.getMessage());
            galleryPhotos = new ArrayList<>();
        }
        ArrayList<Photo> result = new ArrayList<>();
        for (GalleryPhoto galleryPhoto : galleryPhotos) {
            Photo photo = getPhotoInfo(context, galleryPhoto);
            if (photo != null) {
                result.add(photo);
            }
        }
        return result;
    }

    /**
     * Builds an unsaved Photo for a gallery image, with the fields CameraPresenter gives an in-app
     * shot: the lower-case MD5 of the file as hash, the path as internalId, the date taken as
     * createdTime, "year/month" (month 1-12, not padded) as date, and the position, if any, as
     * lat/lon locations still to be resolved. Returns null when the file cannot be read.
     */
    public Photo getPhotoInfo(Context context, GalleryPhoto galleryPhoto) {
        if (galleryPhoto == null || galleryPhoto.uri == null || galleryPhoto.uri.getPath() == null) {
            return null;
        }
        String path = galleryPhoto.uri.getPath();
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        String hash = MD5Utils.calculateMD5fromFile(file);
        if (hash == null) {
            return null;
        }

        Photo photo = new Photo(hash);
        photo.data.internalId = path;
        photo.data.createdTime = galleryPhoto.dateTaken;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(galleryPhoto.dateTaken);
        photo.data.date = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1);

        Double lat = parseCoordinate(galleryPhoto.getLatitude());
        Double lon = parseCoordinate(galleryPhoto.getLongitude());
        if (lat != null && lon != null && !(lat == 0 && lon == 0)) {
            HashMap<String, String> locations = new HashMap<>();
            locations.put("lat", String.valueOf(lat));
            locations.put("lon", String.valueOf(lon));
            photo.setLocationsNonBase64(locations);
            photo.data.located = false;
        }
        return photo;
    }

    private static Double parseCoordinate(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(value.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
