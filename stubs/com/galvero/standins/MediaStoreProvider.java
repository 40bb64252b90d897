// Stand-in for the device's MediaStore image provider (authority "media"), which the Android host
// used here (Robolectric) does not have. It answers ContentProviderManager's queries and
// CameraPresenter's inserts from the image files under the emulated external storage, kept in an
// SQLite table with MediaStore's column names: each query first rescans the folder (new files are
// added with their modification time as DATE_ADDED and their EXIF position, gone files dropped).
// Nothing deletes or updates through it. The host part registers it; runs and tests put their own
// images in the folder.
package com.galvero.standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "images";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER,"
                + " datetaken INTEGER, mime_type TEXT, latitude TEXT, longitude TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null ? "*" : android.text.TextUtils.join(", ", projection)).append(" FROM ").append(TABLE);
        // Like the platform provider, the selection is wrapped in parentheses, which lets a caller
        // close them and append a GROUP BY.
        if (selection != null) sql.append(" WHERE (").append(selection).append(")");
        if (sortOrder != null) sql.append(" ORDER BY ").append(sortOrder);
        return mDb.rawQuery(sql.toString(), selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        File parent = new File(path).getParentFile();
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode()));
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, parent.getName());
        if (!row.containsKey(MediaStore.Images.Media.DATE_MODIFIED)) {
            row.put(MediaStore.Images.Media.DATE_MODIFIED, new File(path).lastModified() / 1000);
        }
        long id = mDb.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    private void scan() {
        Set<String> known = new HashSet<>();
        Cursor cur = mDb.rawQuery("SELECT _data FROM " + TABLE, null);
        while (cur.moveToNext()) {
            String path = cur.getString(0);
            if (new File(path).exists()) known.add(path);
            else mDb.delete(TABLE, "_data = ?", new String[]{path});
        }
        cur.close();
        scan(Environment.getExternalStorageDirectory(), known);
    }

    private void scan(File dir, Set<String> known) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                scan(f, known);
            } else if (!known.contains(f.getAbsolutePath())
                    && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                row.put(MediaStore.Images.Media.DATE_ADDED, f.lastModified() / 1000);
                row.put(MediaStore.Images.Media.DATE_MODIFIED, f.lastModified() / 1000);
                row.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
                try {
                    float[] latLong = new float[2];
                    if (new ExifInterface(f.getAbsolutePath()).getLatLong(latLong)) {
                        row.put(MediaStore.Images.Media.LATITUDE, String.valueOf(latLong[0]));
                        row.put(MediaStore.Images.Media.LONGITUDE, String.valueOf(latLong[1]));
                    }
                } catch (Exception e) {
                    // no readable EXIF: no position
                }
                insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
