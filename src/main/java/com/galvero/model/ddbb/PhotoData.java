/*
 * Holds a photo's stored attributes: its hash, flags for backup, deletion, sync, location and
 * trash, timestamps, ids, a date string and a map of file paths. The constructor gives every field
 * except hash and date a non-null default.
 */
package com.galvero.model.ddbb;

import com.galvero.utils.encryption.Base64Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PhotoData implements Serializable {
    public String hash;
    private HashMap<String, Boolean> paths;
    public boolean backedUp;
    public boolean deleted;
    public boolean synced;
    public long trashedTime;
    public long createdTime;
    public String date;
    public String cloudId;
    public String internalId;
    public boolean located;
    public boolean trashed;
    public PhotoData() {
        backedUp = false;
        deleted = false;
        synced = false;
        trashedTime = 0l;
        createdTime = 0l;
        cloudId = "";
        internalId = "";
        located = false;
        trashed = false;
        paths = new HashMap<>();
    }

    /**
     * Decodes each Base64 key before storing it and merges into the existing map; Photo.toMap
     * re-encodes these keys when writing.
     */
    public void setPaths(HashMap<String, Boolean> paths) {
        for (Map.Entry<String, Boolean> entry : paths.entrySet()) {
            this.paths.put(Base64Utils.fromBase64(entry.getKey()), entry.getValue());
        }
    }

    public HashMap<String, Boolean> getPaths() {
        return paths;
    }
}
