/*
 * Checks linking a backup account on the connect screen that follows sign-in, skipping that
 * screen, switching provider, and Drive not answering. Each test starts the app through CloudBase,
 * whose setup registers a user and answers the Dropbox and Google sign-in screens with the account
 * in email. Assertions read the stored User record through DBManager and the app's preferences.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvero.activities.HomeActivity;
import com.galvero.data.GalveRoPreferences;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.User;

import org.junit.Test;

import java.util.List;

/** J8 link a backup provider or skip; J9 switching account or provider resets the library. */
public class ConnectBackupTest extends CloudBase {

    @Test
    public void linksDropbox() {
        links(DB);
    }

    @Test
    public void linksDrive() {
        links(GD);
    }

    /**
     * Shared by both providers. After linking, the User record holds the provider code and the
     * provider's own account id, and the preferences mark the connect screen as shown and turn
     * auto-backup on.
     */
    private void links(String provider) {
        startLinked(provider, "ana@cloud.example");
        host.top(HomeActivity.class);
        User user = user();
        assertEquals(provider, user.cloudProvider);
        assertEquals(accountId(provider, "ana@cloud.example"), user.cloudId);
        assertTrue(GalveRoPreferences.isConnectDriveShown(host.app));
        assertTrue(GalveRoPreferences.isAutoBackupEnable(host.app));
    }

    @Test
    public void skipRecordsNoProvider() {
        host.start();
        host.click(R.id.btn_skip);
        host.top(HomeActivity.class);
        // Skipping stores "none" as the provider and still marks the connect screen as shown.
        assertEquals("none", user().cloudProvider);
        assertTrue(GalveRoPreferences.isConnectDriveShown(host.app));
    }

    /** Linked to Dropbox, the person disconnects it and links Drive: "Yes" to the reset. */
    @Test
    public void switchingDropboxToDriveResets() {
        String to = GD;
        // One gallery photo, Trips/a, is imported under the first link; its hash and photo id are
        // kept for comparison after the reset.
        startLinked(DB, "ana@cloud.example", "Trips", "a");
        List<Photo> before = photos(false);
        assertEquals(1, before.size());
        settings();
        host.click(R.id.backup_and_sync);
        // Disconnecting in settings, confirmed with the dialog's positive button, and then linking
        // another provider brings up the reset dialog.
        host.click(R.id.log_out);
        host.click(android.R.id.button1);
        host.click(R.id.backup_and_sync);
        link(to, "bea@cloud.example");
        assertTrue(host.texts().toString(), host.texts().contains(string(R.string.title_reset_account)));
        host.click(android.R.id.button1);
        host.top(HomeActivity.class);
        User user = user();
        assertEquals(to, user.cloudProvider);
        assertEquals(accountId(to, "bea@cloud.example"), user.cloudId);
        List<Photo> after = photos(false);   // imported afresh
        assertEquals(1, after.size());
        // The same file comes back with the same hash but a new photo id, which is how the test
        // tells that the library was rebuilt.
        assertEquals(before.get(0).data.hash, after.get(0).data.hash);
        assertNotEquals(before.get(0).photoId, after.get(0).photoId);
    }

    /** Drive does not answer the probe after the sign-in: the person is told, and nothing is recorded (24). */
    @Test
    public void driveProbeFailureIsShown() {
        host.start();
        // The property is set after host.start and before linking. The sign-in answer still comes
        // from the Drive server object given to CloudSignIn, so only the later probe goes to the
        // closed port.
        System.setProperty("galvero.drive.url", "http://127.0.0.1:9/"); // nothing listens there
        link(GD, "ana@cloud.example");
        assertTrue(host.texts().toString(), host.texts().contains(string(R.string.title_no_connection)));
        assertEquals("none", user().cloudProvider);
    }
}
