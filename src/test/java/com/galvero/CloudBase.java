package com.galvero;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.view.View;

import com.dropbox.core.android.AuthActivity;
import com.galvero.backup.DropboxClientFactory;
import com.galvero.cloud.CloudSignIn;
import com.galvero.cloud.DriveServer;
import com.galvero.cloud.DropboxServer;
import com.galvero.data.GalveRoPreferences;
import com.galvero.host.AppHost;
import com.galvero.host.AppTest;
import com.galvero.host.SignInScreens;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.model.ddbb.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in user whose cloud accounts live on the Dropbox and Drive stand-ins; the person picks
 * the account `email` on the Dropbox web page or Google's sign-in screen (host.answer).
 */
public abstract class CloudBase extends AppTest {
    static final String DB = "db", GD = "gd";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final DropboxServer dropbox = new DropboxServer();
    protected final DriveServer drive = new DriveServer();
    protected String email;

    @Before
    public void cloudUp() throws Exception {
        System.setProperty(DropboxClientFactory.URL_PROPERTY, dropbox.start(tmp.newFolder("dropbox")));
        System.setProperty("galvero.drive.url", drive.start(tmp.newFolder("drive")));
        CloudSignIn.setDriveServer(drive);
        host.answer("www.dropbox.com", request -> {   // the Dropbox sign-in page: the person allows access
            try {
                return new ActivityResult(Activity.RESULT_OK, CloudSignIn.dropboxRedirect(request, dropbox, email));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        host.answer(SignInScreens.GOOGLE, request -> {   // Google's sign-in screen: the person picks the account
            try {
                return new ActivityResult(Activity.RESULT_OK, CloudSignIn.googleSignInResult(host.app, drive, email));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        host.account("Ana", "ana@mail.example", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        host.grantAll().wifi(true);
    }

    @After
    public void cloudDown() {
        dropbox.stop();
        drive.stop();
        // what a new process starts without
        AppHost.setStatic(DropboxClientFactory.class, "sDbxClient", null);
        AuthActivity.result = null;
        GalveRo.setDriveService(null);
        CloudSignIn.setDriveServer(null);
    }

    /** On a connect screen: links the provider's account `as`. */
    void link(String provider, String as) {
        email = as;
        host.click(provider.equals(DB) ? R.id.btn_connect_dropbox : R.id.btn_connect_drive);
    }

    /** The app's start on a device with these gallery photos (DCIM/album/name.jpg), linked to the provider's account. */
    void startLinked(String provider, String as, String... albumAndNames) {
        for (int i = 0; i < albumAndNames.length; i += 2) host.photo(albumAndNames[i], albumAndNames[i + 1], 1000000L * (i + 1));
        host.start();
        link(provider, as);
    }

    /** The account's own id at the provider. */
    String accountId(String provider, String as) {
        return provider.equals(DB) ? DropboxServer.accountId(as) : drive.getUserId(as);
    }

    /** The files and folders the person sees in the cloud account, under the app's folder. */
    List<String> cloud(String provider, String as) throws Exception {
        List<String> out = new ArrayList<>();
        String uid = GalveRo.getFirebaseUser().getUid() + "/";
        String top = provider.equals(DB) ? "" : "GalveRo/";
        for (String p : provider.equals(DB) ? dropbox.paths(as) : drive.paths(as)) {
            if (p.startsWith(top + uid) && p.length() > (top + uid).length()) out.add(p.substring((top + uid).length()));
        }
        return out;
    }

    /** A backed-up photo's file name in the cloud: Dropbox keeps the extension, Drive names it by the hash. */
    static String file(String provider, Photo photo) {
        return provider.equals(DB) ? photo.data.hash + ".jpg" : photo.data.hash;
    }

    void menu(int id) {
        host.later(1000);   // a person's pace: the detail screen drops taps within 0.5 s of the last
        host.menu(id);
    }

    /** The person leaves the app and comes back to it: Home's start runs the services again. */
    void reopen() {
        host.leave();
        host.comeBack();
    }

    void settings() {
        menu(R.id.action_settings);
    }

    /** Taps the on-screen view showing this text (or its nearest clickable parent). */
    void tap(String text) {
        host.clickText(text);
    }

    /** From Home: opens the tag's grid of photos. */
    android.support.v7.widget.RecyclerView grid(String tagName) {
        tap(tagName);
        until(() -> find(host.top().getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class).getChildCount() > 0);
        return find(host.top().getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
    }

    /** From Home: opens the tag's grid and taps its first photo (the detail screen). */
    void openPhoto(String tagName) {
        grid(tagName).getChildAt(0).performClick();
        host.settle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) return (T) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T f = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Waits (up to a minute) for work the app does on its own threads. */
    void until(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle();
        }
    }

    String string(int id, Object... args) {
        return host.app.getString(id, args);
    }

    // ---- the library as the app's DBManager reads it ----

    User user() {
        final User[] out = {null};
        new DBManager().getUserPreferences(new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User u) {
                out[0] = u;
            }

            @Override
            public void onFailure(PMError e) {
            }
        });
        host.settle();
        return out[0];
    }

    List<Tag> tags() {
        final List<Tag> out = new ArrayList<>();
        new DBManager().getTagList(new DBManager.OnTagsCompleted() {
            @Override
            public void onSuccess(ArrayList<Tag> t) {
                out.addAll(t);
            }

            @Override
            public void onFailure(PMError e) {
            }
        });
        host.settle();
        return out;
    }

    Tag tag(String name) {
        for (Tag t : tags()) if (t.data.name.equals(name)) return t;
        return null;
    }

    /** Photos backed up (true) or not (false). */
    List<Photo> photos(boolean backedUp) {
        final List<Photo> out = new ArrayList<>();
        new DBManager().getUnBackedUpPhotos(backedUp, new DBManager.OnPhotosCompleted() {
            @Override
            public void onSuccess(ArrayList<Photo> p) {
                out.addAll(p);
            }

            @Override
            public void onFailure(PMError e) {
            }
        });
        host.settle();
        return out;
    }
}
