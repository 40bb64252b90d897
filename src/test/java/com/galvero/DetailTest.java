/*
 * Checks the photo detail screen reached from the Trips grid: paging, toggling full screen, the
 * tag chip, trash with undo, the offline case, tagging, and opening the camera. The photos and tag
 * queries come from PhotosApp. openTrips waits for Trips to appear on Home, then opens the grid
 * and its first photo. The chip helpers read the layout of the page the ViewPager is on, found by
 * its position tag.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvero.activities.DetailActivity;
import com.galvero.activities.TagsActivity;
import com.galvero.fragments.CameraFragment;
import com.galvero.fragments.DetailFragment;

import org.junit.Test;


/** The photo detail screen (E): full screen view, trash, tag and the camera from a photo. */
public class DetailTest extends PhotosApp {

    /** From Home: the Trips grid, whose first photo (the oldest, t0) is tapped. */
    private void openTrips() {
        // Waits at most 20 × 500 ms, 10 s of host time, for Trips to appear on Home, because the
        // import runs after start.
        for (int i = 0; i < 20 && !host.texts().contains("Trips"); i++) host.later(500); // the import at the start
        openGrid("Trips").findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        shown(DetailFragment.class);
    }

    /** A person's tap on the toolbar, some time after the last one (detail drops taps within 0.5 s). */
    private void menu(int id) {
        host.later(1000);
        host.menu(id);
    }

    private ViewPager pager() {
        return (ViewPager) host.top(DetailActivity.class).findViewById(R.id.pager);
    }

    private View chip() {
        // Each page view is tagged with its adapter position, so findViewWithTag(getCurrentItem())
        // picks the page showing now rather than a neighbour the pager keeps alive.
        return pager().findViewWithTag(pager().getCurrentItem()).findViewById(R.id.layout_tag);
    }

    private String chipName() {
        return ((android.widget.TextView) chip().findViewById(R.id.tv_tag_name)).getText().toString();
    }

    @Test
    public void showsPhotosSwipesAndTogglesFullScreen() {
        startWith(1, 2);
        openTrips();
        // With photos 1 and 2 in Trips, page 0 shows photo 1. A tap on the page hides the toolbar
        // and chip and a second tap brings them back, each after 500 ms.
        assertTrue(shows(page(), photos.get(1)));
        View toolbar = host.top().findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        assertTrue(chip().isShown());
        assertEquals("Trips", chipName());
        host.tap(page());
        host.later(500);
        assertFalse(toolbar.isShown());
        assertFalse(chip().isShown());
        host.tap(page());
        host.later(500);
        assertTrue(toolbar.isShown());
        assertTrue(chip().isShown());
        pager().setCurrentItem(1);
        host.settle();
        assertTrue(shows(page(), photos.get(2)));
    }

    @Test
    public void aGonePhotoNotBackedUpShowsTheNotBackedUpCard() {
        startWith(0, 1);
        // Deleting photo 0's file before opening makes page 0 show the not-found card with the
        // no-cloud text.
        assertTrue(photos.get(0).delete());
        openTrips();
        View card = pager().findViewWithTag(0).findViewById(R.id.not_found);
        assertTrue(card.isShown());
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.title_no_cloud)));
    }

    @Test
    public void trashesThePhotoAndUndoes() {
        startWith(1, 2);
        openTrips();
        // Trashing moves photo 1 to _trash_ and drops its page, so the pager shows photo 2. The
        // snackbar's undo puts both back in Trips and restores the page count.
        menu(R.id.action_trash);
        assertEquals(ids(1), inTag("_trash_"));
        assertEquals(1, pager().getAdapter().getCount());
        assertTrue(shows(page(), photos.get(2)));
        host.click(R.id.snackbar_action);
        assertTrue(inTag("_trash_").isEmpty());
        assertEquals(ids(1, 2), inTag(tagId("Trips")));
        assertEquals(2, pager().getAdapter().getCount());
    }

    @Test
    public void offlineNothingIsTrashed() {
        startWith(1, 2);
        openTrips();
        // Offline, trashing shows the no-connection message and leaves the tags and pages as they
        // were.
        offline();
        menu(R.id.action_trash);
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.title_no_connection)));
        assertTrue(inTag("_trash_").isEmpty());
        assertEquals(2, pager().getAdapter().getCount());
    }

    @Test
    public void tagsThePhotoUndoesAndTheChipCrossUnsortsIt() {
        // Beach exists beforehand through photo b0, so the picker lists it. After undo, the chip's
        // ✕ takes photo 1 out of Trips and into _unsorted_, beside photo 0.
        host.photo("Beach", "b0", 1300000000000L);
        startWith(1, 2);
        openTrips();
        menu(R.id.action_tag);
        host.top(TagsActivity.class);
        host.clickText("Beach");
        host.later(1000); // the picker closes after a moment
        host.top(DetailActivity.class);
        assertEquals("Beach", chipName());
        assertTrue(inTag(tagId("Beach")).contains(id(photos.get(1))));
        host.click(R.id.snackbar_action);
        assertEquals("Trips", chipName());
        assertEquals(ids(1, 2), inTag(tagId("Trips")));
        chip().findViewById(R.id.img_remove_tag).performClick();
        host.settle();
        assertFalse(chip().isShown());
        assertEquals(ids(2), inTag(tagId("Trips")));
        assertEquals(ids(0, 1), inTag("_unsorted_"));
    }

    @Test
    public void opensTheCameraOnceAllowed() {
        startWith(1, 2);
        openTrips();
        // The camera permission is denied after opening, so the menu action has to ask for it;
        // granting it shows CameraFragment within the detail activity.
        org.robolectric.Shadows.shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        menu(R.id.action_camera);
        host.answerPermissions(true);
        host.top(DetailActivity.class);
        shown(CameraFragment.class);
    }
}
