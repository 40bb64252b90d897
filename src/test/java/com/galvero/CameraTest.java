/*
 * Drives the app's camera page end to end through the shared host. Each test signs a user in,
 * writes the preferences that skip the first-run screens, grants or refuses permissions and starts
 * Home. It then taps controls and checks views, the camera's parameters and what DBManager has
 * stored. tap spaces taps a second apart, and shoot waits for a new wall-clock second before
 * pressing the shutter and then polls with until. photosOf, tagIdOf and unsorted turn DBManager's
 * callbacks into return values by filling a one-slot array and polling it with await.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvero.activities.HomeActivity;
import com.galvero.activities.TagsActivity;
import com.galvero.fragments.CameraFragment;
import com.galvero.fragments.GridFragment;
import com.galvero.fragments.StackFragment;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GlobalEnums.SystemTags;
import com.galvero.host.AppHost;
import com.galvero.host.AppTest;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The camera (G): taking photos, its controls, and the session's photos. */
public class CameraTest extends AppTest {

    /** A signed-in user whose Home opens on the camera page. */
    private void toCamera() {
        // Passing true makes Home open on the camera page; cameraFromTagGrid and
        // cameraLeftWhileOpeningIsReleased call toHome(false) so they can reach the camera another
        // way.
        toHome(true);
    }

    /**
     * The preferences are written before host.start so Home reads them on its first launch: the
     * tutorial and Drive-connect flags keep those screens from coming first, and grantAll answers
     * the permission requests ahead of time.
     */
    private void toHome(boolean cameraMode) {
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        GalveRoPreferences.setOpeningCameraMode(host.app, cameraMode);
        host.grantAll();
        host.start();
        host.top(HomeActivity.class);
    }

    /** A person's tap, some time after the previous one. */
    private void tap(int id) {
        // Letting a second pass first keeps the app's guard against quick repeated taps from
        // dropping this one; flashSwitchAndLockedTag shows that guard's half-second window.
        host.later(1000);
        host.click(id);
    }

    /** Takes a photo and waits for the counter to show it. */
    private void shoot(final int count) {
        // photo files are named by the second: a person's next shot comes in a later one
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) AppHost.sleep(20);
        // The counter is compared as text, so shoot(2) passes only once the view reads "2", and
        // until fails the test if that takes more than 20 s.
        tap(R.id.btn_take_picture);
        until(() -> String.valueOf(count).equals(text(R.id.counter)));
    }

    /** Lets the app's background work go on until the condition holds. */
    private void until(BooleanSupplier condition) {
        // Polls for up to 20 s of wall time and settles the host between checks so queued
        // main-thread work runs. The condition is read once more after the loop, so a timeout
        // fails on the assert instead of returning quietly.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.sleep(20);
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * Spins for at most 10 s until a callback fills box[0], then returns box[0] as it stands, null
     * included. Unlike until it never settles the host, so callers settle once right after making
     * the request.
     */
    private static <T> T await(final Object[] box) {
        long end = System.currentTimeMillis() + 10000;
        while (box[0] == null && System.currentTimeMillis() < end) AppHost.sleep(10);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /**
     * Two steps: first the ids in the tag, then each photo by id, settling after each request. A
     * failed id lookup yields an empty list and a failed photo lookup an empty Photo, so a failure
     * shows up as a wrong count or field in the test's asserts.
     */
    private List<Photo> photosOf(String tagId) {
        final Object[] ids = new Object[1];
        new DBManager().getPhotosIdsFrom(tagId, new DBManager.OnPhotoHashesCompleted() {
            public void onSuccess(ArrayList<String> l) { ids[0] = l; }
            public void onFailure(PMError e) { ids[0] = new ArrayList<String>(); }
        });
        host.settle();
        List<Photo> out = new ArrayList<>();
        for (String id : this.<ArrayList<String>>await(ids)) {
            final Object[] p = new Object[1];
            new DBManager().getPhotoById(id, new DBManager.OnPhotoCompleted() {
                public void onSuccess(Photo photo) { p[0] = photo; }
                public void onFailure(PMError e) { p[0] = new Photo(); }
            });
            host.settle();
            out.add(this.<Photo>await(p));
        }
        return out;
    }

    /**
     * Asks MediaStore for the row whose DATA column equals the path. It returns true only when
     * such a row exists and its DATE_TAKEN is set, so a file that is on disk but not registered
     * with a date gives false.
     */
    private boolean inGallery(String path) {
        Cursor c = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATE_TAKEN}, MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        try {
            return c.moveToFirst() && !c.isNull(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void takeTwoPhotos() {
        toCamera();
        shoot(1);
        // After one shot the stacked thumbnail shows but its shadow stays hidden; the shadow
        // appears once a second photo lies under it.
        assertEquals(View.VISIBLE, host.view(R.id.stack_picture).getVisibility());
        assertEquals(View.GONE, host.view(R.id.thumbnail_shadow).getVisibility());
        shoot(2);
        assertEquals(View.VISIBLE, host.view(R.id.thumbnail_shadow).getVisibility());

        // Both shots land in Unsorted. Each is written with content into DCIM/Camera, registered
        // in MediaStore and tagged Unsorted.
        List<Photo> photos = photosOf(SystemTags.UNSORTED.toString());
        assertEquals(2, photos.size());
        for (Photo p : photos) {
            File f = new File(p.data.internalId);
            assertTrue(f.getPath(), f.getParent().endsWith("DCIM/Camera") && f.length() > 0);
            assertTrue(inGallery(f.getPath()));
            assertTrue(p.getTagsIds().containsKey(SystemTags.UNSORTED.toString()));
        }
        // Distinct paths confirm that shoot's one-per-second wait gave each photo a file of its
        // own.
        assertFalse(photos.get(0).data.internalId.equals(photos.get(1).data.internalId));
        // The thumbnail's image loads asynchronously, so the test waits for a drawable before
        // calling host.shot.
        until(() -> ((ImageView) host.view(R.id.stack_picture)).getDrawable() != null);
        host.shot();
    }

    private void assertControls(boolean on) {
        // The shutter, flash and tag buttons share one enabled state, and the camera-closed notice
        // is visible exactly when they are off.
        assertEquals(on, host.view(R.id.btn_take_picture).isEnabled());
        assertEquals(on, host.view(R.id.frame_flash).isEnabled());
        assertEquals(on, host.view(R.id.tag_photo).isEnabled());
        assertEquals(on ? View.GONE : View.VISIBLE, host.view(R.id.txt_camera_closed).getVisibility());
    }

    /** Storage and camera refused at Home's start; on the camera page only a storage grant comes. */
    @Test
    public void cameraPermissionDeniedLeavesControlsOff() {
        // There is no grantAll here, unlike toHome, so the two requests Home makes at start are
        // answered by hand, storage first and then camera.
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        host.start();
        host.answerPermissions(false); // storage
        host.answerPermissions(false); // camera
        ((ViewPager) host.view(R.id.pager)).setCurrentItem(0); // swipe to the camera
        host.settle();
        assertControls(false);

        // Each tap on the notice's link leads to a permission request. A storage grant alone
        // leaves the controls off, a camera refusal keeps them off, and only the last grant turns
        // them on.
        tap(R.id.txt_camera_closed_link);
        host.answerPermissions(true); // storage: the camera stays refused (D10)
        assertControls(false);
        tap(R.id.txt_camera_closed_link);
        host.answerPermissions(false); // camera
        assertControls(false);

        tap(R.id.txt_camera_closed_link);
        host.answerPermissions(true);
        assertControls(true);
        assertEquals("", text(R.id.counter)); // a grant takes no picture
        // A shot after the late grant proves the shutter works.
        shoot(1);
    }

    private String flash() {
        // Reads the live Camera held in CameraFragment's static field, so this needs a camera to
        // be open.
        return CameraFragment.mCamera.getParameters().getFlashMode();
    }

    @Test
    public void flashSwitchAndLockedTag() {
        toCamera();
        // Spaced taps step the flash mode from auto to on to off.
        assertEquals("auto", flash());
        tap(R.id.frame_flash);
        assertEquals("on", flash());
        host.click(R.id.frame_flash); // a second tap within half a second is ignored
        assertEquals("on", flash());
        tap(R.id.frame_flash);
        assertEquals("off", flash());

        // frame_camera swaps between the back and front cameras. The flash control is hidden for
        // the front one and comes back for the back one.
        tap(R.id.frame_camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, host.view(R.id.frame_flash).getVisibility());
        tap(R.id.frame_camera);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, host.view(R.id.frame_flash).getVisibility());

        // the tag picker: a new tag typed and confirmed on the keyboard
        tap(R.id.tag_photo);
        host.top(TagsActivity.class);
        EditText search = (EditText) host.view(R.id.et_search);
        search.setText("Beach");
        // Confirming with IME_ACTION_DONE on the search field makes a tag from the typed text. The
        // picker then closes back to Home, so the test waits for Home on top.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        until(() -> host.top() instanceof HomeActivity); // the tag is made on the server

        assertEquals("off", GalveRoPreferences.getCameraFlashMode(host.app)); // kept while away
        // Back on the camera, the chosen tag shows as a chip and locks the next shot to Beach
        // instead of Unsorted.
        assertEquals(View.VISIBLE, host.view(R.id.layout_tag).getVisibility());
        assertEquals("Beach", text(R.id.tv_tag_name));
        shoot(1);

        // Stores an Unsorted record whose cloudId is folder-1. The later read through unsorted()
        // then shows that shooting into Unsorted keeps that folder id.
        Tag stored = new Tag(SystemTags.UNSORTED.toString()); // Unsorted's record, with a backup folder
        stored.tagId = SystemTags.UNSORTED.toString();
        stored.data.cloudId = "folder-1";
        // Both callbacks ignore the outcome; the later unsorted() read is what checks the record.
        new DBManager().updateTag(stored, new DBManager.OnTagCompleted() {
            public void onSuccess(Tag t) {}
            public void onFailure(PMError e) {}
        });
        // Removing the chip unlocks the tag, so shoot(2) goes to Unsorted.
        tap(R.id.img_remove_tag);
        assertEquals(View.GONE, host.view(R.id.layout_tag).getVisibility());
        shoot(2);
        assertEquals("folder-1", unsorted().data.cloudId);

        // Net result: one photo in Unsorted and one in Beach, and they are not the same file.
        List<Photo> unsorted = photosOf(SystemTags.UNSORTED.toString());
        assertEquals(1, unsorted.size());
        String beach = unsorted.get(0).data.internalId;
        int tagged = 0;
        for (Photo p : photosOf(tagIdOf("Beach"))) {
            assertFalse(p.data.internalId.equals(beach));
            tagged++;
        }
        assertEquals(1, tagged);
    }

    /**
     * Same callback-to-value pattern as photosOf. An unknown name fills the slot with a new Tag(),
     * whose tagId is then returned.
     */
    private String tagIdOf(String name) {
        final Object[] tag = new Object[1];
        new DBManager().getTagByName(name, new DBManager.OnTagCompleted() {
            public void onSuccess(Tag t) { tag[0] = t; }
            public void onFailure(PMError e) { tag[0] = new Tag(); }
        });
        host.settle();
        return this.<Tag>await(tag).tagId;
    }

    private Tag unsorted() {
        final Object[] tag = new Object[1];
        new DBManager().getTagById(SystemTags.UNSORTED.toString(), new DBManager.OnTagCompleted() {
            public void onSuccess(Tag t) { tag[0] = t; }
            public void onFailure(PMError e) { tag[0] = new Tag(); }
        });
        host.settle();
        return this.<Tag>await(tag);
    }

    private Fragment screen() {
        // Returns the fragment now in Home's R.id.frame container; tests compare its class to tell
        // which screen is showing.
        return host.top(HomeActivity.class).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** An earlier photo in Unsorted, then two shots: the thumbnail shows only the two. */
    @Test
    public void sessionAsStackAndGrid() {
        // A photo dated one day back (86,400,000 ms) sits in Unsorted before start, so it is in
        // the tag but not part of this camera session.
        host.photo("Camera", "earlier", System.currentTimeMillis() - 86400000L);
        toCamera();
        shoot(1);
        shoot(2);
        tap(R.id.stack_picture);
        assertTrue(screen() instanceof StackFragment);
        // GalveRo's session list holds only the two new shots while the tag holds three, and the
        // grid reached by switching view lists those same two.
        assertEquals(2, GalveRo.getmPhotos().size());
        assertEquals(3, photosOf(SystemTags.UNSORTED.toString()).size());
        host.menu(R.id.action_switch_view);
        assertTrue(screen() instanceof GridFragment);
        assertEquals(2, ((RecyclerView) host.view(R.id.grid_view)).getAdapter().getItemCount());
    }

    /** The camera opened from a tag's grid: the tag is locked, and ✕ goes back to the grid. */
    @Test
    public void cameraFromTagGrid() {
        // Beach exists beforehand through an older photo, so Home lists it to be clicked.
        host.photo("Beach", "b1", System.currentTimeMillis() - 86400000L);
        toHome(false);
        host.clickText("Beach");
        assertTrue(screen() instanceof GridFragment);
        host.menu(R.id.action_camera);
        assertTrue(screen() instanceof CameraFragment);
        // Opening the camera from a grid's menu locks the chip to that grid's tag.
        assertEquals("Beach", text(R.id.tv_tag_name));
        shoot(1);
        tap(R.id.img_close);
        assertTrue(screen() instanceof GridFragment);
        // Beach then holds the earlier photo plus the new shot: 2.
        assertEquals(2, photosOf(tagIdOf("Beach")).size());
    }

    /** Swiped to the camera and back before it has opened: the camera is let go, and opens again on return (21, 35). */
    @Test
    public void cameraLeftWhileOpeningIsReleased() {
        // Starting on the other page lets the test move to the camera page and straight back off
        // it before the camera has finished opening.
        toHome(false);
        ViewPager pager = (ViewPager) host.view(R.id.pager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1); // the camera is still opening
        host.settle();
        // Null after settling: the fragment kept no camera once it left. Returning to page 0 and
        // shooting shows the camera opens again.
        assertNull(CameraFragment.mCamera);
        pager.setCurrentItem(0);
        host.settle();
        shoot(1);
    }

    /** The picture's file can't be written (a file stands where the Camera folder goes): nothing is recorded. */
    @Test
    public void aPictureNotWrittenIsNotRecorded() throws Exception {
        File camera = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
        camera.getParentFile().mkdirs();
        // createNewFile succeeds only if nothing was at that path yet, so the plain file is in
        // place before the app starts.
        assertTrue(camera.createNewFile());
        toCamera();
        // This uses tap instead of shoot because the counter never changes. The test waits for the
        // shutter to become clickable again, which marks the end of the attempt.
        tap(R.id.btn_take_picture);
        until(() -> host.view(R.id.btn_take_picture).isClickable());
        assertEquals("", text(R.id.counter));
        assertTrue(photosOf(SystemTags.UNSORTED.toString()).isEmpty());
    }
}
