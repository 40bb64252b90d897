package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvero.activities.HomeActivity;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GlobalEnums.SystemTags;
import com.galvero.host.AppHost;
import com.galvero.host.AppTest;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The camera (G): taking photos, its controls, and the session's photos. */

public class CameraTest extends AppTest {

    /** A signed-in user whose Home opens on the camera page. */
    private void toCamera() {
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        GalveRoPreferences.setOpeningCameraMode(host.app, true);
        host.grantAll();
        host.start();
        host.top(HomeActivity.class);
    }

    /** A person's tap, some time after the previous one. */
    private void tap(int id) {
        host.later(1000);
        host.click(id);
    }

    /** Takes a photo and waits for the counter to show it; returns the newest id. */
    private String shoot(int count) {
        // photo files are named by the second: a person's next shot comes in a later one
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) AppHost.sleep(20);
        tap(R.id.btn_take_picture);
        long end = System.currentTimeMillis() + 20000;
        while (!String.valueOf(count).equals(text(R.id.counter)) && System.currentTimeMillis() < end) {
            AppHost.sleep(20);
            host.settle();
        }
        assertEquals(String.valueOf(count), text(R.id.counter));
        return null;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private static <T> T await(final Object[] box) {
        long end = System.currentTimeMillis() + 10000;
        while (box[0] == null && System.currentTimeMillis() < end) AppHost.sleep(10);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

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
        assertEquals(View.VISIBLE, host.view(R.id.stack_picture).getVisibility());
        assertEquals(View.GONE, host.view(R.id.thumbnail_shadow).getVisibility());
        shoot(2);
        assertEquals(View.VISIBLE, host.view(R.id.thumbnail_shadow).getVisibility());

        List<Photo> photos = photosOf(SystemTags.UNSORTED.toString());
        assertEquals(2, photos.size());
        for (Photo p : photos) {
            File f = new File(p.data.internalId);
            assertTrue(f.getPath(), f.getParent().endsWith("DCIM/Camera") && f.length() > 0);
            assertTrue(inGallery(f.getPath()));
            assertTrue(p.getTagsIds().containsKey(SystemTags.UNSORTED.toString()));
        }
        assertFalse(photos.get(0).data.internalId.equals(photos.get(1).data.internalId));
        for (int i = 0; i < 100 && ((ImageView) host.view(R.id.stack_picture)).getDrawable() == null; i++) {
            AppHost.sleep(50);
            host.settle();
        }
        assertNotNull(((ImageView) host.view(R.id.stack_picture)).getDrawable());
        host.shot();
    }

    private void assertControls(boolean on) {
        assertEquals(on, host.view(R.id.btn_take_picture).isEnabled());
        assertEquals(on, host.view(R.id.frame_flash).isEnabled());
        assertEquals(on, host.view(R.id.tag_photo).isEnabled());
        assertEquals(on ? View.GONE : View.VISIBLE, host.view(R.id.txt_camera_closed).getVisibility());
    }

    /** Storage and camera refused at Home's start; on the camera page only a storage grant comes. */
    @Test
    public void cameraPermissionDeniedLeavesControlsOff() {
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        host.start();
        host.answerPermissions(false); // storage
        host.answerPermissions(false); // camera
        ((ViewPager) host.view(R.id.pager)).setCurrentItem(0); // swipe to the camera
        host.settle();
        assertControls(false);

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
        shoot(1);
    }
}
