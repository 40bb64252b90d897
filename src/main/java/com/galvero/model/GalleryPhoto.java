package com.galvero.model;

import android.net.Uri;

/**
 * A MediaStore image row. Dates are in milliseconds; uri is the file:// uri of the image's path.
 * Latitude and longitude are MediaStore strings and may be null.
 */
public class GalleryPhoto {

    public long dateTaken;
    public long dateAdded;
    public long dateModified;
    public Uri uri;

    private String latitude;
    private String longitude;
    private String id;

    public GalleryPhoto() {
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setId(String id) {
        this.id = id;
    }
}
