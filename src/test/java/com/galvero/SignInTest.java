/*
 * Tests the launcher path from LoginActivity's onboarding fragments to HomeActivity: routing,
 * email sign-in and sign-up, password reset, Google and Facebook sign-in, and the tutorial. Each
 * test prepares accounts or the answers of the external sign-in screens through host, starts the
 * app, clicks by id, and asserts on the fragment in the frame container, the texts on screen and
 * the snackbar. It also checks the FirebaseAuth user and the user node read back through
 * DBManager. Routing on start is: no user leads to Connect; a user without the tutorial flag leads
 * to Tutorial; without the drive flag, to ConnectBackupProvider; with both flags, to Home.
 * snackbar advances the main looper after reading the message, so a message never carries over
 * into the next read.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.galvero.activities.HomeActivity;
import com.galvero.activities.LoginActivity;
import com.galvero.backup.DropboxProvider;
import com.galvero.data.GalveRoPreferences;
import com.galvero.fragments.onboarding.ConnectFragment;
import com.galvero.fragments.onboarding.LoginFragment;
import com.galvero.fragments.onboarding.TutorialFragment;
import com.galvero.fragments.settings.ConnectBackupProviderFragment;
import com.galvero.host.AppTest;
import com.galvero.host.SignInScreens;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;

import java.time.Duration;

/** Start, sign-up, sign-in and onboarding (J1-J7), from the launcher on. */
public class SignInTest extends AppTest {

    // ---- J1 start and routing

    @Test
    public void firstStartShowsConnect() {
        // With no account prepared, the first start shows the connect screen with its four
        // choices, and nobody is signed in.
        host.start();
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(screen() instanceof ConnectFragment);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList(
                "Continue with Facebook", "Continue with Google", "Sign up", "Log in")));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signedInUserGoesOnByPreferences() {
        host.account("Ann", "ann@mail.example", "secret1", true);
        host.start();
        // A signed-in user with neither preference set sees the tutorial first.
        assertTrue(screen() instanceof TutorialFragment);
        assertEquals("none", userNode().cloudProvider); // created on the first signed-in start
        // Leaving the app makes the next start a fresh launch that routes by preferences again.
        leave();

        // The tutorial flag alone moves the start on to the cloud-provider screen.
        GalveRoPreferences.setTutorialShown(host.app);
        host.start();
        assertTrue(screen() instanceof ConnectBackupProviderFragment);
        leave();

        // A Dropbox user on a new start of the process: GalveRo.onCreate picks the provider.
        User db = new User();
        // The provider value "db" in the user node is what the later assertion ties to
        // DropboxProvider.
        db.cloudProvider = "db";
        db.cloudId = "dbid:ann";
        // The write's outcome is checked only through its effect, so its callback does nothing.
        // Settling lets the write finish before onCreate reads the node.
        new DBManager().createUser(db, ignore());
        host.settle();
        GalveRoPreferences.setConnectDriveShown(host.app);
        host.app.onCreate();
        // With both flags set, this start goes straight to HomeActivity.
        host.start();
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(GalveRo.getBackupProviderInstance() instanceof DropboxProvider);
        assertTrue(GalveRo.hashThumbnails != null);
    }

    // ---- J2 sign in

    @Test
    public void signInWithEmail() {
        // An account created with false exists but is not signed in: the start shows Connect, and
        // a later wrong password leaves getCurrentUser null.
        host.account("Ann", "ann@mail.example", "secret1", false);
        host.start();
        host.click(R.id.btn_login);
        type(R.id.email, "ann@mail.example");
        type(R.id.password, "secret1");
        host.click(R.id.email_sign_in_button);
        assertEquals("ann@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(screen() instanceof TutorialFragment);
        // No progress dialog may remain once sign-in has finished.
        assertNull(host.dialog());
    }

    @Test
    public void signInRefusesBadInput() {
        host.account("Ann", "ann@mail.example", "secret1", false);
        host.start();
        host.click(R.id.btn_login);
        type(R.id.email, "abc");
        type(R.id.password, "secret1");
        host.click(R.id.email_sign_in_button);
        assertTrue(host.texts().contains("Enter a valid e-mail address"));
        assertNull(snackbar()); // nothing was sent: the service would have answered
        type(R.id.email, "ann@mail.example");
        // With the address now valid, an empty password gets the required error, still before any
        // request.
        type(R.id.password, "");
        host.click(R.id.email_sign_in_button);
        assertTrue(host.texts().contains("Password is required"));
        type(R.id.password, "wrong99");
        host.click(R.id.email_sign_in_button);
        // A well-formed but wrong password does reach the service, and its answer shows as a
        // snackbar; the user stays on the login form.
        assertEquals("Wrong e-mail or password", snackbar());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(screen() instanceof LoginFragment);
    }

    // ---- J3 create an account

    @Test
    public void createAccount() {
        host.start();
        host.click(R.id.btn_register);
        type(R.id.name, "Ann");
        type(R.id.email, "ann@mail.example");
        type(R.id.password, "secret1");
        type(R.id.confirm_password, "secret1");
        // Registering signs the new user in with name and email, creates a user node whose
        // provider is "none", and opens the tutorial.
        host.click(R.id.email_sign_up_button);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("ann@mail.example", user.getEmail());
        assertEquals("Ann", user.getDisplayName());
        assertEquals("none", userNode().cloudProvider);
        assertTrue(screen() instanceof TutorialFragment);
    }

    @Test
    public void createAccountRefusesBadInput() {
        // The existing account makes its address the one the service rejects as in use at the end
        // of this test.
        host.account("Ann", "ann@mail.example", "secret1", false);
        host.start();
        host.click(R.id.btn_register);
        type(R.id.email, "bob@mail.example");
        type(R.id.password, "secret1");
        type(R.id.confirm_password, "secret1");
        // Errors appear one per attempt: missing name, then a five-character password, then a
        // mismatch. The null snackbar shows that none of these reached the service.
        host.click(R.id.email_sign_up_button);
        assertTrue(host.texts().contains("Name is required"));
        type(R.id.name, "Bob");
        type(R.id.password, "12345");
        host.click(R.id.email_sign_up_button);
        assertTrue(host.texts().contains("The password must have at least 6 characters"));
        type(R.id.password, "secret1");
        // The confirmation differs from the password only in case, so the match check is
        // case-sensitive.
        type(R.id.confirm_password, "Secret1");
        host.click(R.id.email_sign_up_button);
        assertTrue(host.texts().contains("Passwords do not match"));
        assertNull(snackbar());
        type(R.id.email, "ann@mail.example");
        type(R.id.confirm_password, "secret1");
        host.click(R.id.email_sign_up_button);
        assertTrue(host.texts().contains("This e-mail is already in use"));
        host.click(android.R.id.button1); // "Log in"
        assertTrue(screen() instanceof LoginFragment);
        // The "Log in" choice opens the login form with the address from the sign-up form already
        // filled in.
        assertEquals("ann@mail.example", ((EditText) host.view(R.id.email)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        type(R.id.password, "secret1");
        host.click(R.id.email_sign_in_button);
        assertEquals("Ann", FirebaseAuth.getInstance().getCurrentUser().getDisplayName()); // not "Bob"
    }

    // ---- J4 forgot password

    @Test
    public void forgotPassword() {
        host.account("Ann", "ann@mail.example", "secret1", false);
        host.start();
        host.click(R.id.btn_login);
        host.click(R.id.forgot_password);
        // The reset form uses the same email field and email_sign_in_button ids as the login form.
        type(R.id.email, "abc");
        host.click(R.id.email_sign_in_button);
        assertTrue(host.texts().contains("Enter a valid e-mail address"));
        type(R.id.email, "bob@mail.example");
        host.click(R.id.email_sign_in_button);
        // A well-formed address clears the field error. An unknown one then gets the service's
        // answer as a snackbar.
        assertFalse(host.texts().contains("Enter a valid e-mail address"));
        assertEquals("No account was found with this e-mail", snackbar());
        type(R.id.email, "ann@mail.example");
        host.click(R.id.email_sign_in_button);
        assertEquals("We have sent you an e-mail to reset your password", snackbar());
        // After a successful reset request, the app returns to the login form with no dialog left
        // open.
        assertTrue(screen() instanceof LoginFragment); // back to the login form
        assertNull(host.dialog());
    }

    // ---- J5 Google, J6 Facebook

    @Test
    public void googleSignIn() {
        // host.answer registers what the Google sign-in screen returns, so the click completes
        // with this account. The first provider of the Firebase user must be google.com.
        host.answer(SignInScreens.GOOGLE, SignInScreens.google("Ann Lee", "ann@gmail.example"));
        host.start();
        host.click(R.id.btn_connect_google);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("google.com", user.getProviders().get(0));
        assertEquals("ann@gmail.example", user.getEmail());
        assertEquals("Ann Lee", user.getDisplayName());
        assertEquals("none", userNode().cloudProvider);
        assertTrue(screen() instanceof TutorialFragment);
        assertNull(host.dialog());
    }

    @Test
    public void googleCancelledSaysSignInFailed() {
        // A cancelled Google sign-in shows a failure snackbar, leaves nobody signed in and stays
        // on Connect.
        host.answer(SignInScreens.GOOGLE, SignInScreens.googleCancelled());
        host.start();
        host.click(R.id.btn_connect_google);
        assertEquals("Sign-in failed. Please try again", snackbar());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(host.dialog());
        assertTrue(screen() instanceof ConnectFragment);
    }

    @Test
    public void facebookSignIn() {
        // The Facebook token must carry the given user id and the email permission. Firebase then
        // lists facebook.com as the first provider.
        host.answer(SignInScreens.FACEBOOK, SignInScreens.facebook("4242"));
        host.start();
        host.click(R.id.btn_connect_facebook);
        assertEquals("4242", AccessToken.getCurrentAccessToken().getUserId());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("email"));
        assertEquals("facebook.com", FirebaseAuth.getInstance().getCurrentUser().getProviders().get(0));
        assertEquals("none", userNode().cloudProvider);
        assertTrue(screen() instanceof TutorialFragment);
        assertNull(host.dialog());
    }

    @Test
    public void facebookCancelledStaysQuietly() {
        // Unlike Google, a cancelled Facebook sign-in shows nothing at all.
        host.answer(SignInScreens.FACEBOOK, SignInScreens.facebookCancelled());
        host.start();
        host.click(R.id.btn_connect_facebook);
        assertNull(snackbar());
        assertNull(host.dialog());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(screen() instanceof ConnectFragment);
    }

    // ---- J7 tutorial

    @Test
    public void tutorial() {
        host.account("Ann", "ann@mail.example", "secret1", true);
        host.start();
        ViewPager pager = (ViewPager) host.view(R.id.pager);
        RadioGroup dots = (RadioGroup) host.view(R.id.radioGroup);
        TextView skip = (TextView) host.view(R.id.skip);
        // The tutorial pager has four pages, matched one-to-one with the titles below.
        assertEquals(4, pager.getAdapter().getCount());
        String[] titles = {"Swipe to sort", "Find any photo", "Tag as you shoot", "Back up and free up space"};
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page); // a swipe to the next page
            host.settle();
            // The checked radio dot follows the current page index.
            assertEquals(dots.getChildAt(page).getId(), dots.getCheckedRadioButtonId());
            assertTrue(host.texts().contains(titles[page]));
            // The skip control is visible only on the last page, index 3, where it reads "Got it".
            assertEquals(page == 3, skip.getVisibility() == View.VISIBLE);
        }
        assertEquals("Got it", skip.getText().toString());
        // The tutorial flag is set only when the skip control is tapped, not when the last page is
        // reached; the tap then opens the drive connection screen.
        assertFalse(GalveRoPreferences.isTutorialShown(host.app));
        host.click(R.id.skip);
        assertTrue(GalveRoPreferences.isTutorialShown(host.app));
        assertTrue(screen() instanceof ConnectBackupProviderFragment);
        assertTrue(host.texts().contains("Connect Google Drive"));
    }

    // ---- helpers
    private Fragment screen() {
        // Returns the fragment in the top activity's frame container, or null if none, as in
        // SettingsTest.
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Sets the text directly, without taking focus first.
     */
    private void type(int id, String text) {
        ((EditText) host.view(id)).setText(text);
    }

    /** The message of the snackbar on screen, if any; then time passes until it is gone. */
    private String snackbar() {
        // The message is null when the snackbar view is missing or hidden.
        TextView t = (TextView) host.top().findViewById(R.id.snackbar_text);
        String text = t == null || !t.isShown() ? null : t.getText().toString();
        // Four seconds on the main looper let the snackbar time out, so a later call cannot read
        // this old message; the text was captured before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        host.settle();
        return text;
    }

    /** Leaves the app with the back button. */
    private void leave() {
        while (host.top() != null) host.back();
    }

    /**
     * Reads the current user's node through DBManager. The result stays null if the read fails or
     * has not answered by the time settle returns.
     */
    private User userNode() {
        // A one-element array lets the anonymous callback store its result, since it may capture
        // only effectively final locals.
        final User[] node = new User[1];
        new DBManager().getUserPreferences(new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User user) {
                node[0] = user;
            }

            @Override
            public void onFailure(PMError error) {
            }
        });
        host.settle();
        return node[0];
    }

    /**
     * A no-op callback for writes whose effect is checked later by reading it back.
     */
    private static DBManager.OnUserCompleted ignore() {
        return new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User user) {
            }

            @Override
            public void onFailure(PMError error) {
            }
        };
    }
}
