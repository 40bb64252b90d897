package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.galvero.data.GalveRoPreferences;

import org.junit.Test;

import java.io.File;

/** J49 backup settings (account, usage, switches); J50 disconnect. */
public class BackupSettingsTest extends CloudBase {

    @Test
    public void dropboxAccountAndSwitches() {
        account(DB, "675 B / 2 GB");
        host.click(R.id.only_wifi);   // on at first: now off
        host.click(R.id.switch_backup);
        assertTrue(host.texts().contains(string(R.string.title_deactivate_backup)));
        host.click(android.R.id.button2);   // "No": backup stays on
        assertTrue(sw(R.id.switch_backup).isChecked());
        assertTrue(GalveRoPreferences.isAutoBackupEnable(host.app));
        host.click(R.id.switch_backup);
        host.click(android.R.id.button1);
        host.back();
        host.click(R.id.backup_and_sync);
        assertFalse(sw(R.id.switch_backup).isChecked());
        assertFalse(sw(R.id.only_wifi).isChecked());
        assertFalse(GalveRoPreferences.isAutoBackupEnable(host.app));
        assertFalse(GalveRoPreferences.isBackupOnlyWifi(host.app));
    }

    @Test
    public void driveAccount() {
        account(GD, "675 B / 15 GB");
    }

    /** With a photo backed up, the backup settings show the account and the space it uses. */
    private void account(String provider, String usage) {
        host.photo("Trips", "a", 1000);
        startLinked(provider, "ana@cloud.example");
        reopen();   // backs the photo up
        settings();
        host.click(R.id.backup_and_sync);
        until(() -> host.texts().contains(usage));   // the provider answers off the main thread
        assertTrue(host.texts().toString(), host.texts().contains("ana@cloud.example"));
    }

    private SwitchCompat sw(int id) {
        return (SwitchCompat) host.view(id);
    }

    @Test
    public void dropboxDisconnects() {
        disconnects(DB, R.string.title_disconnect_dropbox);
    }

    @Test
    public void driveDisconnects() {
        disconnects(GD, R.string.title_disconnect_drive);
    }

    private void disconnects(String provider, int title) {
        startLinked(provider, "ana@cloud.example");
        settings();
        host.click(R.id.backup_and_sync);
        host.click(R.id.log_out);
        assertTrue(host.texts().contains(string(title)));
        host.click(android.R.id.button2);   // "No" keeps it
        assertNotNull(host.view(R.id.switch_backup));
        host.click(R.id.log_out);
        host.click(android.R.id.button1);
        assertNotNull(host.view(R.id.backup_and_sync));   // back on Settings
        host.click(R.id.backup_and_sync);
        assertNotNull(host.view(R.id.btn_connect_dropbox));   // nothing linked any more
        assertEquals(provider, user().cloudProvider);   // kept, so relinking the same account needs no reset
    }

    /** Two photos backed up, one not yet: only the two leave the device; then there are none. */
    @Test
    public void dropboxFreesSpace() {
        File a = host.photo("Trips", "a", 1000);
        File b = host.photo("Trips", "b", 2000);
        startLinked(DB, "ana@cloud.example");
        reopen();   // backs a and b up
        File c = host.photo("Trips", "c", System.currentTimeMillis());
        reopen();   // imports c
        settings();
        host.click(R.id.free_up_space);
        assertTrue(host.texts().toString(), host.texts().contains(string(R.string.yes_free_up_storage) + " (2)"));
        host.click(android.R.id.button1);
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
        assertTrue(host.texts().contains(host.app.getResources().getQuantityString(R.plurals.snackbar_message_deleted, 2, 2)));
        host.click(R.id.free_up_space);
        assertTrue(host.texts().contains(string(R.string.title_free_up_storage_empty)));
    }
}
