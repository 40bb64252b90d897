/*
 * Reads image metadata from the Android MediaStore external images table. getAllPhotos and
 * getCameraImagesByAlbumName build a projection and query, then hand the cursor to loadPhotos,
 * which turns each row into a GalleryPhoto with dates in milliseconds and a file Uri. getAlbums
 * runs its own grouped query and returns one GalleryAlbum per image bucket, titled with the
 * bucket's display name.
 */
package com.galvero.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvero.model.GalleryAlbum;
import com.galvero.model.GalleryPhoto;

import java.io.File;
import java.util.ArrayList;

public class ContentProviderManager {

    //Fill list of all photos
    public static ArrayList<GalleryPhoto> getAllPhotos(Context context){
        // Columns to return
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,
                MediaStore.Images.ImageColumns.DATA
        };

        // Unfiltered query over all external images, newest DATE_ADDED first.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = context.getContentResolver().query(images,
                projection, null,
                null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        //Load photos from cursor
        return loadPhotos(cur);
    }

    //Fill list of camera photos from album name
    public static ArrayList<GalleryPhoto> getCameraImagesByAlbumName(Context context, String bucketName, long fromDate){
        // Columns to return
        String[] projection = new String[]
                {
                        MediaStore.Images.Media._ID,MediaStore.Images.Media.DATE_ADDED,MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media.DATE_TAKEN,MediaStore.Images.Media.MIME_TYPE,MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.LATITUDE,MediaStore.Images.Media.LONGITUDE,
                        MediaStore.Images.ImageColumns.DATA
                };

        // Restricts the query to images in the named bucket added at or after fromDate, newest
        // first.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        //Select from specific album
        String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME +" = ? AND "+MediaStore.Images.Media.DATE_ADDED+" >= ?";
        // DATE_ADDED is stored in seconds while fromDate is in milliseconds, so it is divided by
        // 1000 first; 1700000123456 becomes the argument "1700000123". Both values are bound as ?
        // arguments rather than joined into the SQL.
        String [] selectionArgs = {bucketName,String.valueOf(fromDate/1000)};

        Cursor cur = context.getContentResolver().query(images,
                projection, // Which columns to return
                selection,
                selectionArgs,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        //Load photos from cursor
        return loadPhotos(cur);
    }

    //Fill list of gallery albums from MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    public static ArrayList<GalleryAlbum> getAlbums(Context context){
        ArrayList<GalleryAlbum> result = new ArrayList<>();

        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // One row per bucket
        String selection =  MediaStore.Images.ImageColumns.BUCKET_ID + " IS NOT NULL) GROUP BY (" + android.provider.MediaStore.Images.ImageColumns.BUCKET_ID;

        // The selection closes the parenthesis the provider wraps around it, so the WHERE clause
        // becomes (BUCKET_ID IS NOT NULL) GROUP BY (BUCKET_ID), giving one row per bucket id.
        Cursor cur = context.getContentResolver().query(images,
                projection, // Which columns to return
                selection,
                null,null);


        // An empty result skips the loop and returns an empty list; the column index is looked up
        // once before iterating.
        if (cur.moveToFirst()) {
            String bucket;
            int bucketColumn = cur.getColumnIndex(
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            do {
                // Get the field values
                bucket = cur.getString(bucketColumn);

                GalleryAlbum album = new GalleryAlbum();
                // Only the title is set, so two buckets sharing a display name yield two albums
                // with equal titles.
                album.setTitle(bucket);
                result.add(album);

            } while (cur.moveToNext());
        }

        cur.close();
        return result;
    }

    /**
     * Column indexes are looked up once, then reused for every row. A null or empty cursor gives
     * an empty list. The cursor is closed once read.
     */
    private static ArrayList<GalleryPhoto> loadPhotos(Cursor cur) {

        ArrayList<GalleryPhoto> result = new ArrayList<>();

        if (cur != null && cur.moveToFirst()) {

            // These holders live outside the loop, but each is overwritten before use on every
            // row.
            long dateAdded = 0;
            int dateAddedColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);

            long dateTaken = 0;
            int dateTakenColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

            long dateModified = 0;
            int dateModifiedColumn = cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

            String latitude = "";
            int latitudeColumn = cur.getColumnIndex(MediaStore.Images.Media.LATITUDE);

            String longitude = "";
            int longitudeColumn = cur.getColumnIndex(MediaStore.Images.Media.LONGITUDE);

            String data = "";
            int dataColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATA);

            String id = "";
            int idColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);

            do {

                // Each row is read inside its own try, so a row that throws, for instance a null
                // DATA path reaching new File, is dropped and reading goes on with the next row.
                try {
                    // Get the field values
                    dateAdded = cur.getLong(dateAddedColumn);
                    dateTaken = cur.getLong(dateTakenColumn);
                    dateModified = cur.getLong(dateModifiedColumn);
                    latitude = cur.getString(latitudeColumn);
                    longitude = cur.getString(longitudeColumn);
                    data = cur.getString(dataColumn);
                    id = cur.getString(idColumn);

                    GalleryPhoto photo = new GalleryPhoto();
                    // DATE_TAKEN is already in milliseconds, while DATE_ADDED and DATE_MODIFIED
                    // are seconds and are scaled by 1000; a taken date of 0 falls back to the
                    // added time, so dateAdded 1700000000 gives dateTaken 1700000000000.
                    if(dateTaken!=0) {
                        photo.dateTaken = dateTaken;
                    } else {
                        photo.dateTaken = dateAdded * 1000;
                    }
                    photo.dateAdded = dateAdded * 1000;
                    photo.dateModified = dateModified * 1000;
                    photo.setLatitude(latitude);
                    photo.setLongitude(longitude);
                    // Uri.fromFile builds a file: Uri from the path in the DATA column, not a
                    // content: Uri.
                    photo.uri = Uri.fromFile(new File(data));
                    photo.setId(id);

                    result.add(photo);

                } catch (Exception e) {
                }
            } while (cur.moveToNext());
        }
        if (cur != null) {
            cur.close();
        }

        return result;
    }

}
