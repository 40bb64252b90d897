/*
 * Robolectric tests that drive a tag's grid through `host` and check the adapter counts, the
 * enabled state of the toolbar's menu items, tag membership through `inTag`, and the intents
 * recorded in `host.outside`. Most tests open the grid with `select`, which enters selection mode
 * from the menu before tapping items, and then act on the selection from the menu. The last tests
 * skip the screen: they build the tagging, trashing and sharing services with Robolectric, hand
 * them intents through `host.handle`, and collect the sharing service's `EndShare` answers from
 * the default `EventBus`.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.galvero.activities.TagsActivity;
import com.galvero.eventbus.EndShare;
import com.galvero.fragments.GridFragment;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.services.DownloadPhotosService;
import com.galvero.services.TagPhotosService;
import com.galvero.services.TrashPhotosService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** A tag's grid (issue 6): open a photo, select, trash, tag and share the selection. */
public class GridTest extends PhotosApp {

    private RecyclerView grid() {
        return (RecyclerView) host.view(R.id.grid_view);
    }

    private View item(int position) {
        // `findViewHolderForAdapterPosition` gives null for a position that is not laid out, so
        // this throws for positions past the few photos a test starts with.
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu menu() {
        // Reads the menu of the top activity's toolbar, so every enabled check below is made
        // against that toolbar.
        return ((android.support.v7.widget.Toolbar) host.top().findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the tag's grid and starts selecting the photos at these positions. */
    private void select(String tag, int... positions) {
        // The order matters: selection mode starts before the taps, because a tap outside
        // selection mode opens the photo (see `opensAPhotoAndComesBack`); with no positions, only
        // selection mode is entered.
        openGrid(tag);
        host.menu(R.id.action_select);
        for (int p : positions) item(p).performClick();
        // Settling once after all the taps lets the menu catch up with the final selection.
        host.settle();
    }

    private HashSet<String> ids(List<File> files) {
        HashSet<String> ids = new HashSet<>();
        // A set, so the comparisons with `inTag` ignore order and collapse duplicates.
        for (File f : files) ids.add(id(f));
        return ids;
    }

    private void undo() {
        host.view(R.id.snackbar_action).performClick();
        host.settle();
    }

    @Test
    public void opensAPhotoAndComesBack() {
        startWith(0, 2);
        openGrid("Trips");
        assertEquals(2, grid().getAdapter().getItemCount());
        item(0).performClick();
        host.settle();
        // Either photo is accepted, since this test does not fix which one sits at position 0.
        assertTrue(shows(page(), photos.get(1)) || shows(page(), photos.get(0)));
        host.back();
        shown(GridFragment.class);
        assertEquals(2, grid().getAdapter().getItemCount());
    }

    @Test
    public void selectsByTapDragAllAndNone() {
        startWith(0, 3);
        select("Trips");
        // With nothing selected, trash, share and tag are all disabled.
        assertFalse(menu().findItem(R.id.action_trash).isEnabled());
        assertFalse(menu().findItem(R.id.action_share).isEnabled());
        assertFalse(menu().findItem(R.id.action_tag).isEnabled());
        item(1).performClick();
        host.settle();
        assertTrue(menu().findItem(R.id.action_trash).isEnabled());
        item(1).performClick(); // a second tap leaves it
        host.settle();
        assertFalse(menu().findItem(R.id.action_tag).isEnabled());
        // a long press starts a drag selection that takes every photo the finger passes over
        item(0).performLongClick();
        View last = item(2);
        long t = android.os.SystemClock.uptimeMillis();
        // A MOVE, then an UP 50 ms later, at the centre of item 2. `getX`/`getY` are relative to
        // the grid, which is also the frame the grid's own touch events use. The drag runs from 0
        // to 2, so 3 photos are expected.
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, last.getX() + last.getWidth() / 2f, last.getY() + last.getHeight() / 2f, 0));
        grid().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, last.getX() + last.getWidth() / 2f, last.getY() + last.getHeight() / 2f, 0));
        host.settle();
        com.galvero.adapters.GridTagAdapter adapter = (com.galvero.adapters.GridTagAdapter) grid().getAdapter();
        assertEquals(3, adapter.getSelectedCount());
        // With every photo selected, "select all" has nothing left to add.
        assertFalse(menu().findItem(R.id.action_select_all).isEnabled());
        host.menu(R.id.action_deselect_all);
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(menu().findItem(R.id.action_share).isEnabled());
        host.menu(R.id.action_select_all);
        assertEquals(3, adapter.getSelectedCount());
        assertTrue(menu().findItem(R.id.action_share).isEnabled());
    }

    @Test
    public void trashesTheSelectionAndUndoes() {
        startWith(0, 3);
        select("Trips", 0, 1);
        host.menu(R.id.action_trash);
        // Two of three move: the trash (used as the raw id `_trash_`) holds 2, Trips keeps 1, and
        // the grid shrinks to 1.
        assertEquals(2, inTag("_trash_").size());
        assertEquals(1, inTag(tagId("Trips")).size());
        assertEquals(1, grid().getAdapter().getItemCount());
        undo();
        assertTrue(inTag("_trash_").isEmpty());
        // Undo brings all three back to Trips and empties the trash.
        assertEquals(ids(photos), inTag(tagId("Trips")));
    }

    @Test
    public void offlineNothingIsTrashed() {
        startWith(0, 2);
        select("Trips", 0);
        // Going offline after the selection makes the trash action show a dialog and move nothing.
        offline();
        host.menu(R.id.action_trash);
        assertNotNull(host.dialog());
        assertTrue(inTag("_trash_").isEmpty());
    }

    @Test
    public void tagsTheSelectionAndUndoes() {
        // Created before `startWith` in its own album "Beach", so the Beach tag already holds one
        // photo. The expected Beach set is therefore the grid's photos plus this one.
        File beach = host.photo("Beach", "b0", 1300000000000L);
        startWith(0, 2);
        select("Trips", 0, 1);
        host.menu(R.id.action_tag);
        host.top(TagsActivity.class);
        host.clickText("Beach");
        // Advances the clock so the tagging started from the picker can finish.
        host.later(1000);
        HashSet<String> tagged = ids(photos);
        tagged.add(id(beach));
        assertEquals(tagged, inTag(tagId("Beach")));
        // The tagged photos leave Trips, so tagging here moves rather than copies.
        assertTrue(inTag(tagId("Trips")).isEmpty());
        undo();
        assertEquals(ids(photos), inTag(tagId("Trips")));
    }

    @Test
    public void taggingIntoTheGridsOwnTagDoesNothing() {
        startWith(0, 2);
        select("Trips", 0);
        host.menu(R.id.action_tag);
        // Picking the grid's own tag leaves membership unchanged and offers no undo snackbar.
        host.clickText("Trips");
        host.later(1000);
        shown(GridFragment.class);
        assertNull(host.top().findViewById(R.id.snackbar_action));
        assertEquals(ids(photos), inTag(tagId("Trips")));
    }

    @Test
    public void sharesTheSelectedPhotos() {
        startWith(0, 2);
        select("Trips", 0, 1);
        host.menu(R.id.action_share);
        // The last launched intent is a chooser wrapping a `SEND_MULTIPLE` whose stream URIs are
        // mapped back to files and compared as a set.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(new HashSet<>(photos), files(shared));
    }

    @Test
    public void cancellingTheSharingStopsIt() {
        startWith(0, 1);
        select("Trips", 0);
        // Fires share straight on the toolbar menu with no settle before the cancel tap.
        menu().performIdentifierAction(R.id.action_share, 0);
        host.view(R.id.cancel_process).performClick(); // before the download is done
        host.settle();
        // After cancelling, no intent is launched and no dialog stays open.
        assertTrue(host.outside.isEmpty());
        assertNull(host.dialog());
    }

    private static HashSet<File> files(List<Uri> uris) {
        HashSet<File> files = new HashSet<>();
        // Assumes each URI's path is a file path.
        for (Uri u : uris) files.add(new File(u.getPath()));
        return files;
    }

    // J30, J31: Android hands the requests queued meanwhile to the same service, so after one
    // request the service stays for them (IntentService stops it once none is left).
    @Test
    public void taggingAndTrashingStayForQueuedRequests() {
        startWith(0, 2);
        TagPhotosService tagging = Robolectric.buildService(TagPhotosService.class).create().get();
        host.handle(tagging, new Intent(host.app, TagPhotosService.class)
                .putExtra(TagPhotosService.KEY_PHOTOS, new ArrayList<>(Arrays.asList(id(photos.get(0)))))
                .putExtra(TagPhotosService.KEY_TAG, "_unsorted_"));
        assertEquals(ids(0), inTag("_unsorted_"));
        // After one request the service has not stopped itself, so it can take queued requests.
        assertFalse(shadowOf(tagging).isStoppedBySelf());
        TrashPhotosService trashing = Robolectric.buildService(TrashPhotosService.class).create().get();
        host.handle(trashing, new Intent(host.app, TrashPhotosService.class)
                .putExtra(TrashPhotosService.KEY_PHOTOS, new ArrayList<>(Arrays.asList(id(photos.get(1))))));
        assertEquals(ids(1), inTag("_trash_"));
        assertFalse(shadowOf(trashing).isStoppedBySelf());
    }

    /** The answers of the sharing service, in order. */
    public class ShareWatch {
        /**
         * Answers in arrival order: index 0 belongs to the first share handled.
         */
        final List<EndShare> answers = new ArrayList<>();

        @Subscribe
        public void on(EndShare e) {
            answers.add(e);
        }
    }

    // J32: two shares handled by the same service each carry only their own photos.
    @Test
    public void aSecondShareCarriesOnlyItsOwnPhotos() {
        startWith(0, 2);
        ShareWatch watch = new ShareWatch();
        // Registered only around the two requests and unregistered before the asserts, so a
        // failing assert does not leave it subscribed.
        EventBus.getDefault().register(watch);
        DownloadPhotosService sharing = Robolectric.buildService(DownloadPhotosService.class).create().get();
        host.handle(sharing, share(photos.get(0)));
        host.handle(sharing, share(photos.get(1)));
        EventBus.getDefault().unregister(watch);
        assertEquals(new HashSet<>(Arrays.asList(photos.get(0))), files(watch.answers.get(0).mUris));
        assertEquals(new HashSet<>(Arrays.asList(photos.get(1))), files(watch.answers.get(1).mUris));
        // The second answer reports that all of its photos were shared.
        assertTrue(watch.answers.get(1).mAllShared);
    }

    /** The request the grid sends to share this photo. */
    private Intent share(File file) {
        // A final list acts as the holder, because the anonymous callback can only capture
        // effectively final locals.
        final ArrayList<Photo> photo = new ArrayList<>();
        new DBManager().getPhotoById(id(file), new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(Photo p) {
                photo.add(p);
            }

            @Override
            public void onFailure(PMError error) {
                throw new AssertionError("no photo " + file);
            }
        });
        // Settles so the lookup's callback has filled `photo` before the intent is built.
        host.settle();
        // `ArrayList` picks the `Serializable` overload of `putExtra`, so the extra is a
        // one-element list of `Photo`.
        return new Intent(host.app, DownloadPhotosService.class).putExtra(DownloadPhotosService.KEY_PHOTOS, photo);
    }
}
