package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvero.model.ddbb.Photo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** J53 automatic backup; J54 cloud sync of tags and photos. */
public class BackupServicesTest extends CloudBase {

    @Test
    public void dropboxBacksUp() throws Exception {
        backsUp(DB);
    }

    @Test
    public void driveBacksUp() throws Exception {
        backsUp(GD);
    }

    private void backsUp(String provider) throws Exception {
        startLinked(provider, "ana@cloud.example", "Trips", "a", "Trips", "b");
        assertEquals(2, photos(false).size());   // imported; the sync made the tags' folders
        host.reopen();
        List<Photo> backedUp = photos(true);
        assertEquals(2, backedUp.size());
        for (Photo p : backedUp) {
            assertTrue(cloud(provider, "ana@cloud.example").contains("Trips/" + file(provider, p)));
            assertEquals(Arrays.asList("Trips/" + p.data.hash + ".jpg"), Arrays.asList(p.data.getPaths().keySet().toArray()));
            assertTrue(p.data.synced);
        }
    }
}
