/*
 * Exercises the detail screen's upload and share actions against the Dropbox and Drive servers
 * that CloudBase starts. Uploads are checked through DBManager's list of backed-up photos and the
 * file listing of the cloud account. Sharing a photo whose local file is gone is checked on the
 * last intent the app sent outside, whose single stream must hold the original bytes.
 */
package com.galvero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galvero.activities.DetailActivity;
import com.galvero.model.ddbb.Photo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J37 back up the photo shown in the detail screen; J32 share it when only Drive still has it. */
public class DetailBackupTest extends CloudBase {

    @Test
    public void dropboxBacksUpShownPhoto() throws Exception {
        backsUpShownPhoto(DB);
    }

    @Test
    public void driveBacksUpShownPhoto() throws Exception {
        backsUpShownPhoto(GD);
    }

    /**
     * After the upload, the photo is under Trips/ with the name file() gives: the hash plus .jpg
     * on Dropbox, the bare hash on Drive. The upload item is then expected to turn disabled.
     */
    private void backsUpShownPhoto(String provider) throws Exception {
        startLinked(provider, "ana@cloud.example", "Trips", "a");
        assertEquals(0, photos(true).size());
        openPhoto("Trips");
        host.top(DetailActivity.class);
        menu(R.id.action_upload);
        until(() -> photos(true).size() == 1);   // Drive calls back on threads of its own
        Photo photo = photos(true).get(0);
        assertTrue(cloud(provider, "ana@cloud.example").contains("Trips/" + file(provider, photo)));
        until(() -> !shadowOf(host.top()).getOptionsMenu().findItem(R.id.action_upload).isEnabled());
    }

    @Test
    public void noProviderAlerts() {
        // The photo exists, but Skip leaves no provider, so the upload shows the no-cloud alert
        // and nothing is backed up.
        host.photo("Trips", "a", 1000);
        host.start();
        host.click(R.id.btn_skip);
        openPhoto("Trips");
        menu(R.id.action_upload);
        assertTrue(host.texts().toString(), host.texts().contains(string(R.string.title_upload_no_cloud)));
        assertEquals(0, photos(true).size());
    }

    /** J32: the photo's file left the device; the share carries the copy fetched from Drive. */
    @Test
    public void sharesDriveCopyOfGoneFile() throws Exception {
        File a = host.photo("Trips", "a", 1000);
        // The bytes are read before start so the shared copy can still be compared after the file
        // is deleted.
        byte[] bytes = Files.readAllBytes(a.toPath());
        startLinked(GD, "ana@cloud.example");
        reopen();   // backs it up
        assertTrue(a.delete());
        openPhoto("Trips");
        menu(R.id.action_share);
        // host.outside collects the intents sent outside the app. The last one must be a chooser
        // wrapping an ACTION_SEND_MULTIPLE with exactly one stream URI.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertArrayEquals(bytes, Files.readAllBytes(new File(uris.get(0).getPath()).toPath()));
    }
}
