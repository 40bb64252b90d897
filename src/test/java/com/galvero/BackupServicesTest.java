package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galvero.eventbus.EndBackupPhotoEvent;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.services.BackupService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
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
        reopen();
        List<Photo> backedUp = photos(true);
        assertEquals(2, backedUp.size());
        for (Photo p : backedUp) {
            assertTrue(cloud(provider, "ana@cloud.example").contains("Trips/" + file(provider, p)));
            assertEquals(Arrays.asList("Trips/" + p.data.hash + ".jpg"), Arrays.asList(p.data.getPaths().keySet().toArray()));
            assertTrue(p.data.synced);
        }
    }

    @Test
    public void dropboxSyncs() throws Exception {
        syncs(DB);
    }

    @Test
    public void driveSyncs() throws Exception {
        syncs(GD);
    }

    /**
     * Tags made by the import get their folders; then the person renames Trips to Travel, deletes
     * one of its photos for good, moves the other to Beach, and at last deletes the emptied
     * Travel tag: each change reaches the cloud at the app's next start.
     */
    private void syncs(String provider) throws Exception {
        startLinked(provider, "ana@cloud.example", "Trips", "a", "Trips", "b", "Beach", "c");
        assertTrue(cloud(provider, "ana@cloud.example").containsAll(Arrays.asList("Trips/", "Beach/", "_unsorted_/")));
        reopen();   // backs the photos up
        List<Photo> trips = tagPhotos("Trips");
        assertEquals(2, trips.size());

        tap("Trips");   // its grid; tapping the title edits it
        host.click(R.id.title_cover_txt);
        EditText title = (EditText) host.view(R.id.title_cover_edit);
        title.setText("Travel");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        host.back();   // leaves the title edit, on the grid
        selectFirst();
        menu(R.id.action_trash);
        host.back();   // leaves the selection
        host.back();
        ((View) host.view(R.id.actionbar_notifcation_textview).getParent()).performClick();   // the trash
        host.settle();
        menu(R.id.action_delete_all);
        host.click(android.R.id.button1);
        host.back();
        tap("Travel");
        selectFirst();
        menu(R.id.action_tag);
        tap("Beach");
        host.later(1000);
        reopen();   // the app's next start: the sync
        List<String> cloud = cloud(provider, "ana@cloud.example");
        Photo moved = tagPhotos("Beach").contains(trips.get(0)) ? trips.get(0) : trips.get(1);
        Photo deleted = moved == trips.get(0) ? trips.get(1) : trips.get(0);
        assertTrue(cloud.toString(), cloud.containsAll(Arrays.asList("Travel/", "Beach/" + file(provider, moved))));
        assertFalse(cloud.toString(), cloud.contains("Trips/") || cloud.contains("Travel/" + file(provider, deleted)) || cloud.contains("Travel/" + file(provider, moved)));
        assertFalse(photos(true).contains(deleted));   // its record is gone too

        host.click(R.id.title_cover_txt);   // still on its grid, now empty: delete the tag
        menu(R.id.action_delete_tag);
        host.click(android.R.id.button1);
        reopen();
        assertFalse(cloud(provider, "ana@cloud.example").contains("Travel/"));
        assertNull(tag("Travel"));
    }

    /** On a tag's grid: selects its first photo. */
    private void selectFirst() {
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) host.view(R.id.grid_view);
        until(() -> grid.getChildCount() > 0);
        View first = grid.getChildAt(0);
        menu(R.id.action_select);
        first.performClick();
        host.settle();
    }

    private List<Photo> tagPhotos(String tagName) {
        List<Photo> out = new ArrayList<>();
        Tag tag = tag(tagName);
        for (Photo p : photos(true)) if (p.getActiveTagId().equals(tag.tagId)) out.add(p);
        return out;
    }

    /** The photos the backup reports saved, in order. */
    public class BackupWatch {
        final List<Photo> saved = new ArrayList<>();

        @Subscribe
        public void on(EndBackupPhotoEvent e) {
            saved.add(e.mPhoto);
        }
    }

    // J53: a second backup request handled by the same service uploads only what is not yet backed up.
    @Test
    public void aSecondBackupUploadsNothingAgain() throws Exception {
        startLinked(DB, "ana@cloud.example", "Trips", "a");
        BackupWatch watch = new BackupWatch();
        EventBus.getDefault().register(watch);
        BackupService backup = Robolectric.buildService(BackupService.class).create().get();
        host.handle(backup, new Intent(host.app, BackupService.class));
        assertEquals(1, photos(true).size());
        host.handle(backup, new Intent(host.app, BackupService.class));
        EventBus.getDefault().unregister(watch);
        assertEquals(1, watch.saved.size());
    }
}
