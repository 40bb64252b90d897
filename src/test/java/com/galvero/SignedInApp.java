package com.galvero;

import static org.junit.Assert.assertNotNull;

import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galvero.data.GalveRoPreferences;
import com.galvero.host.AppTest;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Tag;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A user who has signed in before (tutorial and cloud screens seen), and what the tests read and do. */
public abstract class SignedInApp extends AppTest {

    protected void signedIn() {
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
    }

    /** Signed in, every permission granted, the app launched; Home's library page lists the tags. */
    protected void home() {
        signedIn();
        host.grantAll();
        host.start();
    }

    /** Millis of the 10th of the month (1-12) at noon. */
    protected static long at(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.set(year, month - 1, 10, 12, 0, 0);
        return c.getTimeInMillis();
    }

    /** A photo taken with the position on (GPS tags in its EXIF). */
    protected File gpsPhoto(String album, String name, long modified, double lat, double lon) throws Exception {
        File f = host.photo(album, name, modified);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon < 0 ? "W" : "E");
        exif.saveAttributes();
        f.setLastModified(modified);
        return f;
    }

    private static String dms(double degrees) {
        long s = Math.round(Math.abs(degrees) * 3600 * 1000);
        return (s / 3600000) + "/1," + (s / 60000 % 60) + "/1," + (s % 60000) + "/1000";
    }

    /** The library list's row titled so. */
    protected View row(String title) {
        ViewGroup rows = (ViewGroup) host.view(R.id.tags_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.tag_title);
            if (t != null && title.equals(t.getText().toString())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + host.texts());
    }

    protected void tap(View v) {
        v.performClick();
        host.settle();
    }

    /** Types into a field and presses the keyboard's Done. */
    protected void typeDone(int id, String text) {
        EditText e = (EditText) host.view(id);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
    }

    protected void sortBy(int option) {
        host.menu(R.id.action_sort);
        host.click(option);
    }

    /** The user's tag of that name (not deleted), read with the app's DBManager; null if none. */
    protected Tag tag(String name) {
        final Tag[] found = new Tag[1];
        final boolean[] done = new boolean[1];
        new DBManager().getTagByName(name, new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag t) {
                found[0] = t;
                done[0] = true;
            }

            @Override
            public void onFailure(PMError e) {
                done[0] = true;
            }
        });
        host.settle();
        if (!done[0]) throw new AssertionError("tag read did not answer");
        return found[0];
    }

    /** Ids of the photos a tag holds now (moved-out entries are negative and dropped). */
    protected static List<String> photosOf(Tag t) {
        assertNotNull(t);
        return t.getPhotosInArray();
    }

    /** The value under /node/uid/rest of the database. */
    protected Object db(String node, String rest) {
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().child(node + "/" + uid + (rest.isEmpty() ? "" : "/" + rest))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot s) {
                        value[0] = s.getValue();
                        done[0] = true;
                    }

                    @Override
                    public void onCancelled(DatabaseError e) {
                        done[0] = true;
                    }
                });
        host.settle();
        if (!done[0]) throw new AssertionError("database read did not answer");
        return value[0];
    }

    /** The analytics events the app logged, as "Category / action". */
    protected static List<String> events() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("INF ->GalveRoLogger")) {
            if (l.msg.startsWith("Analytics event: ")) out.add(l.msg.substring(17));
        }
        return out;
    }
}
