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
        org.robolectric.shadows.ShadowLog.stream = System.out; //DBG
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        host.grantAll();
        for (int i = 0; i < count; i++) photos.add(host.photo("Camera", "p" + i, 1500000000000L + i * 60000L));
        host.start();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> cls) {
        Fragment f = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag(cls.toString());
        if (f == null || !f.isResumed()) throw new AssertionError(cls.getSimpleName() + " not shown: " + host.texts());
        return (T) f;
    }

    /** Whether the image view shows this photo (its middle pixel's colour, as decoded from the file). */
    protected static boolean shows(ImageView view, File photo) {
        Drawable d = view.getDrawable();
        if (d == null) return false;
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(b));
        Bitmap f = BitmapFactory.decodeFile(photo.getPath());
        int a = b.getPixel(4, 4), e = f.getPixel(f.getWidth() / 2, f.getHeight() / 2);
        int diff = 0;
        for (int s = 0; s < 24; s += 8) diff += Math.abs(((a >> s) & 0xff) - ((e >> s) & 0xff));
        return diff < 24;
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
