package com.galvero.model;

/**
 * A gallery album (MediaStore bucket), known by its display name.
 */
public class GalleryAlbum {

    private String title;

    public GalleryAlbum() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
