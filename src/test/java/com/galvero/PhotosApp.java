package com.galvero;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.galvero.data.GalveRoPreferences;
import com.galvero.host.AppTest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A signed-in user past the tutorial whose camera photos the app imported at its start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhotosApp extends AppTest {

    /** The photos, oldest first (the Unsorted stack shows them newest first). */
    protected final List<File> photos = new ArrayList<>();

    protected void startWith(int count) {
        startWith(count, 0);
    }

    /** count photos in the camera album (Unsorted) and trips in an album "Trips", which becomes a tag. */
    protected void startWith(int count, int trips) {
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        host.grantAll();
        android.hardware.Camera.CameraInfo camera = new android.hardware.Camera.CameraInfo(); // the device's back camera
        camera.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        camera.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, camera);
        for (int i = 0; i < count; i++) photos.add(host.photo("Camera", "p" + i, 1500000000000L + i * 60000L));
        for (int i = 0; i < trips; i++) photos.add(host.photo("Trips", "t" + i, 1400000000000L + i * 60000L));
        host.start();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> cls) {
        Fragment f = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(cls.toString());
        if (f == null || !f.isResumed()) throw new AssertionError(cls.getSimpleName() + " not shown: " + host.texts());
        return (T) f;
    }

    /** Opens the tag's grid from the library list, once its photos have loaded (10 s at most). */
    protected android.support.v7.widget.RecyclerView openGrid(String tag) {
        host.clickText(tag);
        shown(com.galvero.fragments.GridFragment.class);
        return loaded();
    }

    /** The shown grid of photos, once they have loaded (10 s at most). */
    protected android.support.v7.widget.RecyclerView loaded() {
        for (int i = 0; i < 40 && grid().getChildCount() == 0; i++) host.settle();
        return grid();
    }

    private android.support.v7.widget.RecyclerView grid() {
        return (android.support.v7.widget.RecyclerView) host.top().findViewById(R.id.grid_view);
    }

    /** The image of the photo shown full screen (DetailActivity's current page). */
    protected ImageView page() {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) host.top(com.galvero.activities.DetailActivity.class).findViewById(R.id.pager);
        return (ImageView) pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.image);
    }

    /** Whether the image view shows this photo, once its image has loaded (10 s at most). */
    protected boolean shows(ImageView view, File photo) {
        for (int i = 0; i < 40 && !looksLike(view, photo); i++) host.settle();
        return looksLike(view, photo);
    }

    /** Whether the image's middle pixel has the photo's colour (as decoded from its file). */
    private static boolean looksLike(ImageView view, File photo) {
        Drawable d = view.getDrawable();
        if (d == null) return false;
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        android.graphics.Rect bounds = d.copyBounds();
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(b));
        d.setBounds(bounds);
        Bitmap f = BitmapFactory.decodeFile(photo.getPath());
        int a = b.getPixel(4, 4), e = f.getPixel(f.getWidth() / 2, f.getHeight() / 2);
        int diff = 0;
        for (int s = 0; s < 24; s += 8) diff += Math.abs(((a >> s) & 0xff) - ((e >> s) & 0xff));
        return diff < 24;
    }

    /** A failed test leaves a picture of the screen it stopped on. */
    @org.junit.Rule
    public org.junit.rules.TestWatcher failed = new org.junit.rules.TestWatcher() {
        @Override
        protected void failed(Throwable e, org.junit.runner.Description d) {
            host.shot();
        }
    };

    /** The ids of these photos (indexes into photos). */
    protected java.util.HashSet<String> ids(int... which) {
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (int i : which) ids.add(id(photos.get(i)));
        return ids;
    }

    /** The device loses its network. */
    protected void offline() {
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The photos the app lists under the tag, read through its DBManager. */
    protected java.util.Set<String> inTag(String tagId) {
        final java.util.Set<String> ids = new java.util.HashSet<>();
        new com.galvero.managers.DBManager().getPhotosIdsFrom(tagId, new com.galvero.managers.DBManager.OnPhotoHashesCompleted() {
            @Override
            public void onSuccess(ArrayList<String> found) {
                ids.addAll(found);
            }

            @Override
            public void onFailure(com.galvero.model.PMError error) {
                throw new AssertionError("no photos of " + tagId);
            }
        });
        host.settle();
        return ids;
    }

    /** The id the app gave the imported photo. */
    @SuppressWarnings("unchecked")
    protected String id(File photo) {
        for (java.util.Map.Entry<String, Object> e : ((java.util.Map<String, Object>) db("photos")).entrySet()) {
            if (photo.getPath().equals(((java.util.Map<String, Object>) ((java.util.Map<String, Object>) e.getValue()).get("data")).get("internalId"))) return e.getKey();
        }
        throw new AssertionError("not imported: " + photo);
    }

    /** The id of the tag with this name. */
    @SuppressWarnings("unchecked")
    protected String tagId(String name) {
        for (java.util.Map.Entry<String, Object> e : ((java.util.Map<String, Object>) db("tags")).entrySet()) {
            if (name.equals(((java.util.Map<String, Object>) ((java.util.Map<String, Object>) e.getValue()).get("data")).get("name"))) return e.getKey();
        }
        throw new AssertionError("no tag " + name);
    }

    /** The value stored at this path under the user (e.g. "tags/_trash_/photos"), read through the database. */
    protected Object db(String path) {
        final Object[] value = {this};
        FirebaseDatabase.getInstance().getReference().child(path.replaceFirst("^(\\w+)", "$1/" + FirebaseAuth.getInstance().getCurrentUser().getUid()))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot s) {
                        value[0] = s.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError e) {
                    }
                });
        host.settle();
        if (value[0] == this) throw new AssertionError("no answer for " + path);
        return value[0];
    }
}
