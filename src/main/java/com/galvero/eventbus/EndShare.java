package com.galvero.eventbus;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Posted by DownloadPhotosService with the uris of the photos ready to share. mAllShared is false
 * when some photos could not be found locally nor downloaded.
 */
public class EndShare {

    public final ArrayList<Uri> mUris;
    public final boolean mAllShared;

    public EndShare(ArrayList<Uri> uris, boolean allShared) {
        mUris = uris;
        mAllShared = allShared;
    }
}
