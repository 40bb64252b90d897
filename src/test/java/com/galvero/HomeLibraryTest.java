package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galvero.activities.HomeActivity;
import com.galvero.activities.TagsActivity;
import com.galvero.data.GalveRoPreferences;
import com.galvero.eventbus.ProgressEvent;
import com.galvero.host.ShadowDeviceGeocoder;
import com.galvero.model.ddbb.Tag;
import com.galvero.standins.MediaStoreProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: Home, the gallery import, the library list, search and the tag picker. */
public class HomeLibraryTest extends SignedInApp {

    /** Camera c1 (March 2023), album Holidays h1 h2 (July 2024). */
    private void gallery() {
        host.photo("Camera", "c1", at(2023, 3));
        host.photo("Holidays", "h1", at(2024, 7));
        host.photo("Holidays", "h2", at(2024, 7));
    }

    /** What the user saw each time the import reported progress. */
    public class ProgressWatch {
        final List<String> seen = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ProgressEvent e) {
            seen.add(e.mCurrent + "/" + e.mTotal + " " + host.texts());
        }
    }

    // J12: the first run imports with a progress dialog; a photo taken later is imported on return.
    @Test
    public void firstImportThenIncremental() throws Exception {
        gallery();
        File c1 = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/c1.jpg");
        ProgressWatch watch = new ProgressWatch();
        EventBus.getDefault().register(watch);
        home();
        EventBus.getDefault().unregister(watch);
        assertTrue(watch.seen.toString(), watch.seen.get(watch.seen.size() - 1).startsWith("3/3 ")
                && watch.seen.get(0).contains("Importing your photos\u2026"));
        assertNull(host.dialog());
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Unsorted", "1 photo", "Holidays", "2 photos")));
        assertEquals(1, photosOf(tag("_unsorted_")).size());
        assertNull(tag("Camera"));

        host.leave();
        host.photo("Holidays", "h3", System.currentTimeMillis() + 60000);
        host.photo("Snow", "s1", System.currentTimeMillis() + 60000); // a new tag redraws the list
        File copy = new File(c1.getParentFile(), "c1 copy.jpg"); // the same picture again: not imported twice
        Files.copy(c1.toPath(), copy.toPath());
        copy.setLastModified(System.currentTimeMillis() + 60000);
        host.comeBack();
        assertEquals(3, photosOf(tag("Holidays")).size());
        assertEquals(1, photosOf(tag("_unsorted_")).size());
        assertTrue(host.texts().toString(), host.texts().contains("3 photos"));
    }

    // J12: storage denied at the first start: no import, Home opens on an empty library.
    @Test
    public void storageDeniedOpensHomeWithoutImport() {
        gallery();
        signedIn();
        host.start();
        host.answerPermissions(false); // storage
        host.answerPermissions(true);  // camera
        assertTrue(host.view(R.id.tags_container) != null);
        assertTrue(host.texts().toString(), host.texts().contains("No photos yet"));
        assertNull(tag("Holidays"));
        assertEquals(0, GalveRoPreferences.getTimeStampLastScan(host.app));
    }

    // J13: with the camera-mode preference and the camera allowed, Home opens on the camera page.
    @Test
    public void opensOnCameraPageInCameraMode() {
        GalveRoPreferences.setOpeningCameraMode(host.app, true);
        home();
        assertEquals(0, ((ViewPager) host.view(R.id.pager)).getCurrentItem());
    }

    // J13: camera mode but the camera refused: the library page.
    @Test
    public void cameraRefusedOpensLibraryPage() {
        GalveRoPreferences.setOpeningCameraMode(host.app, true);
        signedIn();
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        host.start();
        host.answerPermissions(false);
        assertEquals(1, ((ViewPager) host.view(R.id.pager)).getCurrentItem());
    }

    // J14: the list by tag, by place and by date.
    @Test
    public void listsByTagPlaceAndDate() {
        gallery();
        home();
        assertTrue(host.texts().containsAll(Arrays.asList("Unsorted", "Holidays")));
        sortBy(R.id.order_date);
        assertEquals(Arrays.asList("July 2024", "2 photos", "March 2023", "1 photo"), host.texts().subList(0, 4));
        sortBy(R.id.order_location);
        assertEquals(Arrays.asList("No location", "3 photos"), host.texts().subList(0, 2));
        sortBy(R.id.order_tag);
        assertTrue(host.texts().containsAll(Arrays.asList("Unsorted", "Holidays")));
    }

    // J15: a tag, a date and a place open their photos in a grid.
    @Test
    public void opensTagDateAndPlace() {
        gallery();
        home();
        tap(row("Holidays"));
        assertEquals(2, gridCount());
        assertTrue(host.texts().containsAll(Arrays.asList("Holidays", "2 photos")));
        host.back();
        sortBy(R.id.order_date);
        tap(row("March 2023"));
        assertEquals(1, gridCount());
        assertTrue(host.texts().contains("March 2023"));
        host.back();
        sortBy(R.id.order_location);
        tap(row("No location"));
        assertEquals(3, gridCount());
    }

    private int gridCount() {
        return ((RecyclerView) host.view(R.id.grid_view)).getAdapter().getItemCount();
    }

    // J16: deleting a tag (after a first "Cancel") sends its photos to Unsorted.
    @Test
    public void deleteTagMovesPhotosToUnsorted() {
        gallery();
        home();
        String id = tag("Holidays").tagId;
        row("Holidays").performLongClick();
        tap(row("Holidays").findViewById(R.id.delete));
        host.click(android.R.id.button2);
        assertNotNull(tag("Holidays"));
        tap(row("Holidays").findViewById(R.id.delete));
        host.click(android.R.id.button1);
        assertNull(tag("Holidays"));
        assertEquals(3, photosOf(tag("_unsorted_")).size());
        assertFalse(host.texts().contains("Holidays"));
        assertTrue(host.texts().contains("3 photos"));
        assertEquals(Boolean.TRUE, db("tags", id + "/data/deleted"));
        assertEquals(Boolean.FALSE, db("tags", id + "/data/synced"));
    }

    // J16 from the tag's grid: cover mode's "Delete tag", confirmed, empties the tag into Unsorted
    // and goes back to the list.
    @Test
    public void deleteTagFromItsGrid() {
        gallery();
        home();
        tap(row("Holidays"));
        host.click(R.id.title_cover_txt);
        host.menu(R.id.action_delete_tag);
        host.click(android.R.id.button1);
        assertNull(tag("Holidays"));
        assertEquals(3, photosOf(tag("_unsorted_")).size());
        assertTrue(host.texts().toString(), host.texts().contains("3 photos") && !host.texts().contains("Holidays"));
    }

    // J17: renaming a tag refuses a reserved name and a name in use, then takes a free one.
    @Test
    public void renameTag() {
        gallery();
        host.photo("Family", "f1", at(2024, 8));
        home();
        tap(row("Holidays"));
        host.click(R.id.title_cover_txt);
        typeDone(R.id.title_cover_edit, "_trash_");
        assertTrue(host.texts().contains("Reserved name"));
        host.click(android.R.id.button1);
        host.click(R.id.title_cover_txt);
        typeDone(R.id.title_cover_edit, "Family");
        assertTrue(host.texts().toString(), host.texts().contains("The tag \"Family\" already exists"));
        assertEquals("Holidays", ((TextView) host.view(R.id.title_cover_txt)).getText().toString());
        host.click(R.id.title_cover_txt);
        typeDone(R.id.title_cover_edit, " Summer ");
        assertTrue(host.texts().contains("Tag updated"));
        assertNull(tag("Holidays"));
        assertEquals(2, photosOf(tag("Summer")).size());
        assertFalse(tag("Summer").data.synced);
        host.back();
        assertTrue(host.texts().toString(), host.texts().contains("Summer"));
    }

    // J18: in cover mode, tapping a photo makes it the tag's cover.
    @Test
    public void setTagCover() {
        gallery();
        home();
        tap(row("Holidays"));
        host.click(R.id.title_cover_txt);
        RecyclerView grid = (RecyclerView) host.view(R.id.grid_view);
        tap(grid.getChildAt(1));
        assertTrue(host.texts().toString(), host.texts().contains("Cover updated"));
        Tag t = tag("Holidays");
        assertTrue(photosOf(t).contains(t.data.cover));
    }

    // J19: search finds tags, places and dates; a word matching nothing shows the empty view.
    @Test
    public void searchTagsPlacesAndDates() throws Exception {
        gallery();
        gpsPhoto("Trip", "t1", at(2022, 5), 40.4168, -3.7038);
        ShadowDeviceGeocoder.place(40.4168, -3.7038, "Madrid", "Spain");
        home();
        host.back(); // leaving Home resolves the places
        host.start();
        host.menu(R.id.action_search);
        search("holi");
        assertTrue(host.texts().contains("Holidays"));
        search("MADR");
        assertTrue(host.texts().toString(), host.texts().contains("Madrid"));
        search("20");
        assertTrue(host.texts().containsAll(Arrays.asList("July 2024", "March 2023", "May 2022")));
        search("zzzz");
        assertTrue(host.texts().contains("No results"));
    }

    private void search(String word) {
        ((TextView) host.view(R.id.et_search)).setText(word);
        host.settle();
    }

    // J20: the tag picker refuses an empty and a reserved name, creates a tag, and picks one; with
    // the search cleared it shows the recent tags again, most recently changed first (D7).
    @Test
    public void tagPicker() {
        host.photo("Camera", "c1", at(2023, 3));
        host.photo("Camera", "c2", at(2023, 4));
        host.photo("Holidays", "h1", at(2024, 7));
        home();
        tap(row("Unsorted"));
        host.click(R.id.btn_create_tag);
        host.top(TagsActivity.class);
        assertEquals(Arrays.asList("Holidays"), chips());
        typeDone(R.id.et_search, "   ");
        assertTrue(host.texts().contains("Empty tag"));
        host.click(android.R.id.button1);
        typeDone(R.id.et_search, "unsorted");
        assertTrue(host.texts().contains("Reserved name"));
        host.click(android.R.id.button1);
        search("Zoo");
        tap(chip("Create \"Zoo\""));
        host.later(1000);
        host.top(HomeActivity.class);
        host.click(R.id.btn_create_tag);
        assertEquals(Arrays.asList("Zoo", "Holidays"), chips());
        search("o");
        search("");
        assertEquals(Arrays.asList("Zoo", "Holidays"), chips());
        tap(chip("Holidays"));
        host.later(1000);
        host.back();
        assertEquals(1, photosOf(tag("Zoo")).size());
        assertEquals(2, photosOf(tag("Holidays")).size());
        assertEquals(0, photosOf(tag("_unsorted_")).size());
    }

    // J14: a list drawn anew after a scroll (here by a new sort) scrolls from its first row again.
    @Test
    public void listDrawnAgainScrollsFromItsFirstRow() {
        gallery();
        host.photo("Family", "f1", at(2024, 8));
        home();
        int collapsed = (int) host.app.getResources().getDimension(R.dimen.height_min_row_list);
        scrollList(collapsed + 1); // past the first row: the second one is expanded
        sortBy(R.id.order_date);
        scrollList(0);
        android.view.ViewGroup rows = (android.view.ViewGroup) host.view(R.id.tags_container);
        assertEquals(collapsed, rows.getChildAt(1).getLayoutParams().height);
    }

    /** Scrolls the list; the window reports the scroll to its listeners on its next frame. */
    private void scrollList(int y) {
        android.widget.ScrollView scroll = (android.widget.ScrollView) host.view(R.id.scroll);
        scroll.scrollTo(0, y);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        host.settle();
    }

    // J20: a tag made elsewhere while the picker was in the background is offered on return.
    @Test
    public void tagPickerOffersTagsMadeWhileAway() {
        host.photo("Camera", "c1", at(2023, 3));
        host.photo("Holidays", "h1", at(2024, 7));
        home();
        tap(row("Unsorted"));
        host.click(R.id.btn_create_tag);
        host.top(TagsActivity.class);
        host.leave();
        Tag zoo = new Tag("Zoo");
        zoo.data.visible = true;
        new com.galvero.managers.DBManager().createTag(zoo, new com.galvero.managers.DBManager.OnTagCompleted() {
            public void onSuccess(Tag t) {}
            public void onFailure(com.galvero.model.PMError e) {}
        });
        host.comeBack();
        search("Zo");
        assertTrue(chips().toString(), chips().contains("Zoo"));
    }

    private List<String> chips() {
        List<String> out = new ArrayList<>();
        android.view.ViewGroup chips = (android.view.ViewGroup) host.view(R.id.container_tags);
        for (int i = 0; i < chips.getChildCount(); i++) {
            out.add(((TextView) chips.getChildAt(i).findViewById(R.id.tv_tag)).getText().toString());
        }
        return out;
    }

    private android.view.View chip(String text) {
        int i = chips().indexOf(text);
        if (i < 0) throw new AssertionError("no chip " + text + " in " + chips());
        return ((android.view.ViewGroup) host.view(R.id.container_tags)).getChildAt(i);
    }

    /** The device's gallery, keeping each answer it gives. */
    public static class GalleryWatch extends MediaStoreProvider {
        static final List<Cursor> answers = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
            answers.add(c);
            return c;
        }
    }

    // J12: the import closes each gallery answer once read.
    @Test
    public void importClosesEachGalleryRead() {
        GalleryWatch.answers.clear();
        Robolectric.setupContentProvider(GalleryWatch.class, "media");
        gallery();
        home();
        assertEquals(3, photosOf(tag("Holidays")).size() + photosOf(tag("_unsorted_")).size());
        assertFalse(GalleryWatch.answers.isEmpty());
        for (Cursor c : GalleryWatch.answers) assertTrue(c.isClosed());
    }

    // J14 (issue 25): a tag left empty when the list loaded gets its row when an import fills it
    // together with another listed tag.
    @Test
    public void emptyTagFilledWhileListedGetsItsRow() {
        host.photo("Camera", "c1", at(2023, 3));
        host.photo("Holidays", "h1", at(2024, 7));
        home();
        tap(row("Unsorted"));
        host.click(R.id.btn_create_tag);
        tap(chip("Holidays"));
        host.later(1000);
        host.back();
        host.leave();
        host.photo("Camera", "c2", System.currentTimeMillis() + 60000);
        host.photo("Holidays", "h2", System.currentTimeMillis() + 60000);
        host.comeBack();
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Unsorted", "1 photo", "Holidays", "3 photos")));
    }

    // J20: a tag deleted or restored elsewhere while the picker is open leaves or joins its chips.
    @Test
    public void tagPickerFollowsTagsDeletedAndRestored() {
        gallery();
        host.photo("Trips", "t1", at(2024, 8));
        home();
        Tag trips = tag("Trips");
        trips.data.deleted = true;
        update(trips);
        tap(row("Unsorted"));
        host.click(R.id.btn_create_tag);
        host.top(TagsActivity.class);
        search("i");
        assertEquals(Arrays.asList("Create \"i\"", "Holidays"), chips());
        Tag holidays = tag("Holidays");
        holidays.data.deleted = true;
        update(holidays);
        assertTrue(chips().toString(), chips().isEmpty());
        trips.data.deleted = false;
        update(trips);
        assertEquals(Arrays.asList("Trips"), chips());
    }

    private void update(Tag t) {
        new com.galvero.managers.DBManager().updateTag(t, new com.galvero.managers.DBManager.OnTagCompleted() {
            public void onSuccess(Tag tag) {}
            public void onFailure(com.galvero.model.PMError e) {}
        });
        host.settle();
    }
}
