/*
 * Tests of the trash screen on AppHost: photos reach the trash through up swipes in the Unsorted
 * stack, or from the Trips grid's selection. They are then recovered or deleted for good through
 * the trash toolbar. Each check reads the trash and unsorted ids through inTag, and for deletions
 * whether the files still exist. The last test drives the deleting service directly, through
 * AppHost.handle, instead of the app starting it.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.galvero.fragments.StackFragment;
import com.galvero.fragments.TrashFragment;
import com.galvero.services.DeletePhotosFromDatabaseService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The trash screen (J39, J40): recovering photos and deleting them for good. */
public class TrashTest extends PhotosApp {

    /** In the Unsorted stack, swipes up the first n photos, then leaves the stack (which saves them). */
    private void trashInTheStack(int n) {
        host.clickText("Unsorted");
        shown(StackFragment.class);
        // Each drag re-reads the front image, because the front card shows a new photo after every
        // swipe.
        for (int i = 0; i < n; i++) {
            host.drag(host.top().findViewById(R.id.front).findViewById(R.id.image), 0, -150);
        }
        // Leaving the stack is what saves the queued trashings, so callers can read the trash
        // afterwards.
        host.back();
    }

    /** The trash badge in the library's toolbar. */
    private void openTrash() {
        ((View) host.view(R.id.actionbar_notifcation_textview).getParent()).performClick();
        // performClick does not settle by itself, so settle runs before the trash screen is
        // checked.
        host.settle();
        shown(TrashFragment.class);
        loaded();
    }

    private RecyclerView grid() {
        return (RecyclerView) host.top().findViewById(R.id.grid_view);
    }

    private void select(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound cell, which
        // fails here with a NullPointerException.
        grid().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private boolean enabled(int item) {
        // Reads the menu from the trash fragment's own toolbar, found through the view shown()
        // returns.
        return ((Toolbar) shown(TrashFragment.class).getView().findViewById(R.id.toolbar)).getMenu().findItem(item).isEnabled();
    }

    @Test
    public void recoversTheSelectedPhotosThenAllTheRest() {
        startWith(3);
        trashInTheStack(2);
        assertEquals(ids(1, 2), inTag("_trash_"));
        openTrash();
        assertEquals(2, grid().getAdapter().getItemCount());
        assertFalse(enabled(R.id.action_recover));
        // With nothing selected, recover is disabled and picking it leaves both photos in the
        // trash.
        host.menu(R.id.action_recover);
        assertEquals(ids(1, 2), inTag("_trash_"));
        select(0);
        assertTrue(enabled(R.id.action_recover));
        host.menu(R.id.action_recover);
        assertEquals(1, grid().getAdapter().getItemCount());
        assertEquals(1, inTag("_trash_").size());
        assertEquals(2, inTag("_unsorted_").size());
        host.menu(R.id.action_recover_all);
        assertTrue(inTag("_trash_").isEmpty());
        assertEquals(ids(0, 1, 2), inTag("_unsorted_"));
    }

    @Test
    public void deletesForGoodOnlyOnceConfirmed() {
        startWith(1, 2);
        RecyclerView trips = openGrid("Trips");
        host.menu(R.id.action_select);
        trips.findViewHolderForAdapterPosition(0).itemView.performClick();
        trips.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.menu(R.id.action_trash);
        host.back(); // leaves the selection
        host.back();
        assertEquals(ids(1, 2), inTag("_trash_"));
        openTrash();
        host.menu(R.id.action_delete_all);
        // android.R.id.button2 is the dialog's negative button, so nothing is deleted; button1,
        // the positive one, confirms.
        host.click(android.R.id.button2);
        assertEquals(ids(1, 2), inTag("_trash_"));
        select(0);
        host.menu(R.id.action_delete);
        host.click(android.R.id.button1);
        assertEquals(1, inTag("_trash_").size());
        host.menu(R.id.action_delete_all);
        host.click(android.R.id.button1);
        assertTrue(inTag("_trash_").isEmpty());
        // Deleting for good removes the files themselves, while photo 0, never trashed, keeps its
        // file.
        assertFalse(photos.get(1).exists() || photos.get(2).exists());
        assertTrue(photos.get(0).exists());
    }

    @Test
    public void offlineNothingIsRecovered() {
        startWith(1);
        trashInTheStack(1);
        openTrash();
        offline();
        host.menu(R.id.action_recover_all);
        // Recovering offline shows the no-connection title and leaves photo 0 in the trash.
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.title_no_connection)));
        assertEquals(ids(0), inTag("_trash_"));
    }

    @Test
    public void recoveringALocatedPhotoAddsNoPlaces() throws Exception {
        java.io.File gps = host.photo("Camera", "gps", 1500000000000L);
        android.media.ExifInterface exif = new android.media.ExifInterface(gps.getPath());
        // Coordinates are rational degrees, minutes and seconds: 40°25′0″ N and 3°42′0″ W.
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, "40/1,25/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, "3/1,42/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        // saveAttributes rewrites the file, so its modified time is set again afterwards.
        gps.setLastModified(1500000000000L);
        startWith(0);
        trashInTheStack(1);
        openTrash();
        host.menu(R.id.action_recover_all);
        assertTrue(inTag("_trash_").isEmpty());
        assertEquals(null, db("locations")); // coordinates are no place
    }

    // J40: Android hands the requests queued meanwhile to the same service, so after one delete
    // the service stays for them (IntentService stops it once none is left).
    @Test
    public void deletingStaysForQueuedRequests() {
        startWith(1);
        trashInTheStack(1);
        // Built and created but never destroyed, so the test can check afterwards whether it
        // stopped itself.
        DeletePhotosFromDatabaseService deleting = Robolectric.buildService(DeletePhotosFromDatabaseService.class).create().get();
        host.handle(deleting, new Intent(host.app, DeletePhotosFromDatabaseService.class)
                .putExtra(DeletePhotosFromDatabaseService.KEY_PHOTOS, new ArrayList<>(ids(0))));
        assertTrue(inTag("_trash_").isEmpty());
        assertFalse(photos.get(0).exists());
        // One handled request must not make the service stop itself.
        assertFalse(shadowOf(deleting).isStoppedBySelf());
    }
}
