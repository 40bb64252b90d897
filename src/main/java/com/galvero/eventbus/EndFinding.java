package com.galvero.eventbus;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posted by FindPicturesToDeleteService with the local paths of the backed-up photos that can be
 * removed from the device.
 */
public class EndFinding {

    public final CopyOnWriteArrayList<String> mPhotos;

    public EndFinding(CopyOnWriteArrayList<String> photos) {
        mPhotos = photos;
    }
}
