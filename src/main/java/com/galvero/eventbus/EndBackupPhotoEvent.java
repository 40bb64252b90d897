package com.galvero.eventbus;

import com.galvero.model.ddbb.Photo;

/**
 * Posted by BackupService each time one photo has been uploaded and saved as backed up.
 */
public class EndBackupPhotoEvent {

    public final Photo mPhoto;

    public EndBackupPhotoEvent(Photo photo) {
        mPhoto = photo;
    }
}
