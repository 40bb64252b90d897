/*
 * Tests of the stack screen, run through AppHost on Robolectric, where left, right, up and down
 * swipes pass, go back, trash or tag the front card. Each test seeds photos, opens a stack, then
 * acts with simulated drags, taps and toolbar picks. It then checks what the front card shows and
 * which ids inTag reports for a tag. Edits are checked either while still queued or after
 * host.back() has left the screen. The helpers look up views on whatever activity is on top when
 * called, so the stack must already be shown.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.galvero.activities.HomeActivity;
import com.galvero.activities.TagsActivity;
import com.galvero.fragments.CameraFragment;
import com.galvero.fragments.GridFragment;
import com.galvero.fragments.JumpToFragment;
import com.galvero.fragments.ListFragment;
import com.galvero.fragments.StackFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** The stack screen (issue 5): swipes, trash, tag, undo, menu and saving the queued changes. */
public class StackTest extends PhotosApp {

    /**
     * Looked up afresh from the top activity on every call; if that screen has no front card, the
     * chained findViewById throws a NullPointerException.
     */
    private ImageView front() {
        return (ImageView) host.top().findViewById(R.id.front).findViewById(R.id.image);
    }

    private void openUnsorted() {
        host.clickText("Unsorted");
        shown(StackFragment.class);
    }

    /**
     * Reads the undo item of the top activity's toolbar; disabled means no edit is left to undo.
     */
    private boolean undoEnabled() {
        return ((android.support.v7.widget.Toolbar) host.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_undo).isEnabled();
    }

    private void removeTag() {
        // performClick runs only the click handler, so settle follows to let the main looper apply
        // the change.
        host.top().findViewById(R.id.front).findViewById(R.id.img_remove_tag).performClick();
        host.settle();
    }

    @Test
    public void swipesThroughPhotosAndTheFirstSpringsBack() {
        startWith(3);
        openUnsorted();
        assertTrue(shows(front(), photos.get(2)));
        // A right swipe on the first card has nothing to go back to; the card is expected back at
        // x 0 within half a pixel.
        host.drag(front(), 150, 0);
        assertTrue(shows(front(), photos.get(2)));
        assertEquals(0, host.top().findViewById(R.id.front).getX(), 0.5);
        host.drag(front(), -150, 0);
        assertTrue(shows(front(), photos.get(1)));
        // startDrag's first move is min(1, 20/40) = 0.5 of the way, so 20 px, then locations at
        // -10, -20, -30 and -40 follow if a drag starts.
        host.drag(front(), -40, 0); // short of the threshold: back in place
        assertTrue(shows(front(), photos.get(1)));
        host.drag(front(), 150, 0);
        assertTrue(shows(front(), photos.get(2)));
        assertTrue(undoEnabled());
    }

    @Test
    public void theEndOfTheStackCanBeNeitherTrashedNorPassed() {
        startWith(1);
        openUnsorted();
        host.drag(front(), -150, 0);
        // The failure message lists the screen's visible texts.
        assertTrue(host.texts().toString(), host.texts().contains(host.app.getString(R.string.title_end_of_stack)));
        // With one photo, neither an up nor a left swipe on the end card may change anything, so
        // after back it is still unsorted and the trash stays empty.
        host.drag(front(), 0, -150);
        host.drag(front(), -150, 0);
        host.back();
        assertEquals(ids(0), inTag("_unsorted_"));
        assertTrue(inTag("_trash_").isEmpty());
    }

    @Test
    public void trashesByASwipeUp() {
        startWith(2);
        openUnsorted();
        host.drag(front(), 0, -150);
        assertTrue(shows(front(), photos.get(0)));
        assertTrue(undoEnabled());
        assertTrue(inTag("_trash_").isEmpty()); // queued until the screen is left
    }

    @Test
    public void offlineNothingIsTrashedInTheUnsortedStack() {
        startWith(2);
        openUnsorted();
        // The card goes back to y 0 within half a pixel.
        offline();
        host.drag(front(), 0, -150);
        assertTrue(host.texts().toString(), host.dialog() != null);
        assertFalse(undoEnabled());
        assertEquals(0, host.top().findViewById(R.id.front).getY(), 0.5); // the card is back in place
    }

    @Test
    public void tagsByASwipeDownWithAChipOrThroughThePicker() {
        startWith(2, 1);
        openUnsorted();
        // With a chip selected, the down swipe tags without opening the picker.
        host.clickText("Trips");
        host.drag(front(), 0, 150);
        assertTrue(shows(front(), photos.get(0)));
        host.clickText("Trips"); // the same chip again: no chip selected
        host.drag(front(), 0, 150);
        host.top(TagsActivity.class);
        host.clickText("Trips");
        // Lets a second pass on the main looper's clock, then settles, before the home screen is
        // expected back on top.
        host.later(1000);
        host.top(HomeActivity.class);
        assertTrue(host.texts().contains(host.app.getString(R.string.title_end_of_stack)));
        host.back();
        // Reading after back, so the queued tagging has been saved.
        assertEquals(ids(0, 1, 2), inTag(tagId("Trips")));
        assertTrue(inTag("_unsorted_").isEmpty());
    }

    @Test
    public void theCrossOnACardRemovesItsTag() {
        startWith(1, 2);
        host.clickText("Trips");
        shown(GridFragment.class);
        // Reaches the stack from the Trips grid, so the front card carries a tag label with its
        // cross.
        host.menu(R.id.action_navigate_stack);
        shown(StackFragment.class);
        assertTrue(shows(front(), photos.get(1)));
        View label = host.top().findViewById(R.id.front).findViewById(R.id.layout_tag);
        // The message gives the label's visibility and whether its card is shown, to tell which
        // one hides it.
        assertTrue(host.texts() + " label " + label.getVisibility() + " card " + ((View) label.getParent()).isShown(), label.isShown());
        removeTag();
        assertFalse(label.isShown());
        // Undo brings the removed tag label back; the second removal is the one saved on back,
        // leaving photo 2 alone in Trips and photo 1 unsorted.
        host.menu(R.id.action_undo);
        assertTrue(label.isShown());
        removeTag();
        host.back();
        String removed = id(photos.get(1)), kept = id(photos.get(2));
        assertEquals(new HashSet<>(Arrays.asList(kept)), inTag(tagId("Trips")));
        assertTrue(inTag("_unsorted_").contains(removed));
    }

    @Test
    public void undoesEachEditBeforeItIsSaved() {
        startWith(2, 1);
        openUnsorted();
        // A pass, a trash and a tag, each undone at once, leave undo disabled and nothing saved.
        host.drag(front(), -150, 0);
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        host.drag(front(), 0, -150);
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        host.clickText("Trips");
        host.drag(front(), 0, 150);
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        assertFalse(undoEnabled());
        host.back();
        assertEquals(ids(0, 1), inTag("_unsorted_"));
        assertTrue(inTag("_trash_").isEmpty());
    }

    @Test
    public void undoesEditsAfterTheyAreSaved() {
        startWith(2, 1);
        openUnsorted();
        host.drag(front(), 0, -150);
        host.drag(front(), 0, 150); // no chip: the picker opens, once the trashing is saved
        host.top(TagsActivity.class);
        // The trashing is already saved while the picker is on top, before the stack is left.
        assertEquals(ids(1), inTag("_trash_"));
        host.back();
        // Undo reverses a saved edit too: photo 1 leaves the trash and is unsorted again.
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        assertTrue(inTag("_trash_").isEmpty());
        assertEquals(ids(0, 1), inTag("_unsorted_"));
        host.clickText("Trips");
        host.drag(front(), 0, 150);
        // Clicking the same chip again clears it, so this swipe opens the picker, and back leaves
        // the picker without a choice.
        host.clickText("Trips");
        host.drag(front(), 0, 150);
        host.back();
        assertEquals(ids(1, 2), inTag(tagId("Trips")));
        // Only the last saved tagging is reversed: photo 1 leaves Trips, photo 2 keeps it.
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        assertEquals(ids(2), inTag(tagId("Trips")));
        assertEquals(ids(0, 1), inTag("_unsorted_"));
    }

    @Test
    public void theMenuOpensGridJumpToPhotoAndCamera() {
        startWith(3);
        openUnsorted();
        host.menu(R.id.action_switch_view);
        shown(GridFragment.class);
        assertTrue(host.texts().toString(), host.texts().contains("Unsorted"));
        host.back();
        shown(StackFragment.class);
        host.menu(R.id.action_jump_to);
        shown(JumpToFragment.class);
        ((android.support.v7.widget.RecyclerView) host.top().findViewById(R.id.grid_view)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // A direct performClick does not settle by itself.
        host.settle();
        shown(StackFragment.class);
        // With 3 photos, grid position 2 holds photos.get(0), matching position p → photo 23 - p
        // in the 24-photo test below.
        host.tap(front()); // the photo at the chosen position opens
        assertTrue(shows(page(), photos.get(0)));
        host.back();
        shown(StackFragment.class);
        host.menu(R.id.action_camera);
        shown(CameraFragment.class);
        host.back();
        shown(StackFragment.class);
        host.menu(android.R.id.home);
        shown(com.galvero.fragments.HomeFragment.class);
    }

    @Test
    public void tenEditsAreSavedAtOnceAndTheLastCanBeUndone() {
        startWith(11);
        openUnsorted();
        // Nine up swipes from photo 10 down to photo 2 stay queued; the tenth trashes photo 1 and
        // saves all ten at once, leaving photo 0.
        for (int i = 0; i < 9; i++) host.drag(front(), 0, -150);
        assertTrue(inTag("_trash_").isEmpty());
        host.drag(front(), 0, -150);
        shown(StackFragment.class);
        assertEquals(ids(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), inTag("_trash_"));
        assertEquals(ids(0), inTag("_unsorted_"));
        // Undo restores only the last trashed photo, photo 1.
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        assertEquals(ids(2, 3, 4, 5, 6, 7, 8, 9, 10), inTag("_trash_"));
    }

    // Drags whose finger leaves the screen's view on the way: Android then sends that view an exit
    // event, with no position, and reuses its event objects; a drop outside it never reaches it
    // (AppHost.dragOut).

    @Test
    public void aSwipeRightEndsWhereTheFingerLeft() {
        startWith(3);
        openUnsorted();
        host.drag(front(), -150, 0);
        // Locations at 37.5, 75, 112.5 and 150 px, then one at 1500 px off screen and no drop,
        // since both back offsets are 0; the ended event is at 150.
        host.dragOut(front(), 150, 0, 0, 0); // past the threshold, then out and lifted there
        assertTrue(shows(front(), photos.get(2)));
    }

    @Test
    public void aShortDragDownThatLeavesSpringsBack() {
        startWith(2);
        openUnsorted();
        // Locations reach 80 px and then 800 px with no drop; the card must be back at y 0 and
        // undo still disabled.
        host.dragOut(front(), 0, 80, 0, 0);
        assertFalse(undoEnabled()); // neither trashed nor tagged
        assertEquals(0, host.top().findViewById(R.id.front).getY(), 0.5);
        assertTrue(shows(front(), photos.get(1)));
    }

    @Test
    public void aSwipeThatLeavesAndComesBackCountsOnce() {
        startWith(3);
        openUnsorted();
        // Goes out to -1500 px, then comes back to -130 px and drops there; one pass to photo 1 is
        // expected, undone by a single undo.
        host.dragOut(front(), -150, 0, 20, 0);
        assertTrue(shows(front(), photos.get(1)));
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(2)));
        assertFalse(undoEnabled()); // one swipe, one undo
    }

    @Test
    public void undoesASavedTagRemovalInPlace() {
        startWith(1, 2);
        host.clickText("Trips");
        shown(GridFragment.class);
        host.menu(R.id.action_navigate_stack);
        shown(StackFragment.class);
        removeTag();
        // The removal is saved before the picker opens; undo after back must restore both the
        // label and photo 1's Trips membership.
        host.drag(front(), 0, 150); // no chip: the picker opens, once the removal is saved
        host.top(TagsActivity.class);
        host.back();
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
        assertTrue(host.top().findViewById(R.id.front).findViewById(R.id.layout_tag).isShown());
        assertEquals(ids(1, 2), inTag(tagId("Trips")));
    }

    @Test
    public void anUndoRefusedOfflineKeepsTheEdit() {
        startWith(2);
        openUnsorted();
        host.drag(front(), 0, -150);
        offline();
        // Refused offline, the undo shows a dialog and keeps the edit, so undo stays enabled.
        host.menu(R.id.action_undo);
        assertTrue(host.texts().toString(), host.dialog() != null);
        assertTrue(undoEnabled());
        // Makes a connected Wi-Fi the active network, after which the same undo succeeds.
        host.wifi(true);
        host.menu(R.id.action_undo);
        assertTrue(shows(front(), photos.get(1)));
    }

    @Test
    public void jumpToCellsScrolledAwayAndBackShowTheirOwnPhotos() {
        startWith(24);
        openUnsorted();
        host.menu(R.id.action_jump_to);
        android.support.v7.widget.RecyclerView grid = (android.support.v7.widget.RecyclerView) host.top().findViewById(R.id.grid_view);
        // scrollBy does not settle, so lookups for the cells are still running during both
        // scrolls.
        grid.scrollBy(0, 2000); // cells taken for photos not looked up yet...
        grid.scrollBy(0, -2000); // ...come back to the first ones, already looked up, before the lookups end
        for (int i = 0; i < grid.getChildCount(); i++) {
            int position = grid.getChildAdapterPosition(grid.getChildAt(i));
            // Only the cells attached after scrolling back are checked: position 0 must show
            // photos.get(23), position 5 photos.get(18).
            assertTrue("cell " + position, shows((ImageView) grid.getChildAt(i).findViewById(R.id.image), photos.get(23 - position)));
        }
    }
}
