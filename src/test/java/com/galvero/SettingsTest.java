/*
 * Drives the settings and profile screens of a signed-in email user through the host harness and
 * checks the results on screen and in Firebase. Every test begins with toSettings, which signs the
 * user in, marks the tutorial and backup-provider screens as seen, grants permissions, starts the
 * app and opens settings from the Home menu. Tests then click views by id, type values, press
 * edit_confirm, and read back three things: the fragment in the frame container, TextInputLayout
 * errors and the current FirebaseAuth user. Typing always comes before the confirm click, and
 * field errors are read only after it.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galvero.activities.HomeActivity;
import com.galvero.activities.LoginActivity;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;
import com.galvero.fragments.onboarding.ConnectFragment;
import com.galvero.fragments.settings.ConnectBackupProviderFragment;
import com.galvero.fragments.settings.ProfileFragment;
import com.galvero.fragments.settings.SettingsFragment;
import com.galvero.host.AppTest;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Settings and profile (H), for a user signed in with email and password. */
public class SettingsTest extends AppTest {

    /**
     * Shared setup. Without the two preference flags, start would stop on the tutorial or the
     * backup-provider screen instead of reaching HomeActivity. The final assertion fails early if
     * the settings menu item opened some other screen.
     */
    private void toSettings() {
        host.account("Ann", "ann@example.com", "secret1", true);
        GalveRoPreferences.setTutorialShown(host.app);
        GalveRoPreferences.setConnectDriveShown(host.app);
        host.grantAll();
        host.start();
        host.top(HomeActivity.class);
        host.menu(R.id.action_settings);
        assertTrue(screen() instanceof SettingsFragment);
    }

    /**
     * Returns the fragment now in the top activity's frame container, or null if there is none.
     * Tests compare its class to tell which settings screen is showing.
     */
    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The person taps the field (it takes the focus) and types. */
    private void type(int id, String text) {
        EditText field = (EditText) host.view(id);
        // Focus comes before the text, the same order a real tap and type would produce. The new
        // text replaces the whole content, so an empty string clears the field.
        field.requestFocus();
        field.setText(text);
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * Returns null when the layout shows no error. This lets assertNull prove that an earlier
     * error was cleared.
     */
    private String error(int layout) {
        CharSequence e = ((TextInputLayout) host.view(layout)).getError();
        return e == null ? null : e.toString();
    }

    private String string(int id) {
        // Assertions compare against resource strings instead of literals, so they follow the
        // app's current wording.
        return host.app.getString(id);
    }

    @Test
    public void cameraModeOpensHomeOnTheCamera() {
        toSettings();
        // Toggling the switch must be saved in preferences at once, before the app is left and
        // started again.
        host.click(R.id.switch_camera_mode);
        assertTrue(GalveRoPreferences.isOpeningCameraMode(host.app));
        while (host.top() != null) host.back(); // out of the app
        // A fresh start from the launcher lets the saved preference choose Home's first page; page
        // 0 of the pager is the camera.
        host.start();
        assertEquals(0, ((ViewPager) host.view(R.id.pager)).getCurrentItem());

        // without the camera permission it opens on the gallery
        while (host.top() != null) host.back();
        // With the camera permission denied and the prompt answered with a refusal, Home falls
        // back to page 1, the gallery.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
        host.start();
        host.answerPermissions(false);
        assertEquals(1, ((ViewPager) host.view(R.id.pager)).getCurrentItem());
    }

    @Test
    public void editName() {
        toSettings();
        host.click(R.id.user_profile);
        host.click(R.id.input_name);
        assertEquals("Ann", text(R.id.input_name));
        // An empty name is rejected, and the error appears under input_layout_name.
        type(R.id.input_name, "");
        host.click(R.id.edit_confirm);
        assertEquals(string(R.string.error_name_required), error(R.id.input_layout_name));

        type(R.id.input_name, "Bob Lee!"); // letters, digits and spaces only
        host.click(R.id.edit_confirm);
        assertTrue(screen() instanceof ProfileFragment);
        // The saved name is "Bob Lee", not "Bob Lee!", so the character outside the allowed set is
        // dropped, not refused. The next assertions show the same value in the confirmation text
        // and in the Firebase display name.
        assertEquals("Bob Lee", text(R.id.input_name));
        assertTrue(host.texts().contains(string(R.string.field_name_modified)));
        assertEquals("Bob Lee", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void editEmail() {
        // A second account is created before toSettings so that its address is the one rejected
        // below as already in use.
        host.account("Bo", "bo@example.com", "secret2", false);
        toSettings();
        host.click(R.id.user_profile);
        host.click(R.id.input_email);
        // The email editor reuses the input_name field and input_layout_name for its single field.
        // That is why the address is typed there even though input_email was tapped.
        type(R.id.input_name, "");
        host.click(R.id.edit_confirm);
        assertEquals(string(R.string.error_email_required), error(R.id.input_layout_name));
        // "me@" passes the required check but has no domain part, so it fails format validation.
        type(R.id.input_name, "me@");
        host.click(R.id.edit_confirm);
        assertEquals(string(R.string.error_email_invalid), error(R.id.input_layout_name));
        type(R.id.input_name, "bo@example.com");
        host.click(R.id.edit_confirm);
        assertEquals(string(R.string.error_email_in_use), error(R.id.input_layout_name));

        type(R.id.input_name, "ann@mail.example");
        host.click(R.id.edit_confirm);
        // A successful change returns to the profile, and the new address shows in input_email as
        // well as on the Firebase user.
        assertTrue(screen() instanceof ProfileFragment);
        assertEquals("ann@mail.example", text(R.id.input_email));
        assertEquals("ann@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void editPassword() {
        toSettings();
        host.click(R.id.user_profile);
        host.click(R.id.input_password);
        // Confirming with nothing typed gives the required error first, before any length or match
        // check.
        host.click(R.id.edit_confirm);
        assertEquals(string(R.string.error_password_required), error(R.id.input_layout_password));
        // The two fields match, yet a three-character password is rejected as not valid; the
        // eight-character one below passes that check.
        type(R.id.input_password, "abc");
        type(R.id.input_confirm_password, "abc");
        host.click(R.id.edit_confirm);
        assertEquals(string(R.string.error_password_not_valid), error(R.id.input_layout_password));
        type(R.id.input_password, "secret22");
        type(R.id.input_confirm_password, "secret23");
        host.click(R.id.edit_confirm);
        // A mismatch is reported on the confirmation field's layout. The password layout's error
        // from the previous attempt is cleared in the same pass.
        assertEquals(string(R.string.error_password_not_match), error(R.id.input_layout_confirm_password));
        assertNull(error(R.id.input_layout_password)); // the corrected length's error is gone

        type(R.id.input_confirm_password, "secret22");
        host.click(R.id.edit_confirm);
        assertTrue(screen() instanceof ProfileFragment);
        // Signing out and in again with the new password proves the change reached the auth
        // service, not just the screen. isSuccessful is read straight after the call, without
        // settling.
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret22").isSuccessful());
    }

    @Test
    public void feedbackAndLegalPages() {
        toSettings();
        host.click(R.id.send_us_feedback);
        // host.outside records intents sent out of the app; its last entry is the one just fired.
        Intent mail = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@mailhost.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.2"));
        shadowOf(host.top()).receiveResult(mail, Activity.RESULT_CANCELED, null); // the mail app closes
        host.settle();
        // The sent message is expected even though the mail app returned RESULT_CANCELED.
        assertTrue(host.texts().contains(string(R.string.message_email_sent)));
        host.click(R.id.privacy_policy);
        assertEquals(GalveroConstants.URL_PRIVACY_POLICY, host.outside.get(host.outside.size() - 1).getDataString());
        host.click(R.id.terms_of_use);
        Intent tos = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, tos.getAction());
        assertEquals(GalveroConstants.URL_TERMS_OF_USE, tos.getDataString());
    }

    @Test
    public void logOutAndSignInAgain() {
        toSettings();
        host.click(R.id.log_out);
        // Dismissing the confirmation with the negative button keeps both the user and the
        // settings screen.
        host.click(android.R.id.button2); // No
        assertTrue(screen() instanceof SettingsFragment);
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);

        host.click(R.id.log_out);
        host.click(android.R.id.button1); // Yes
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After a confirmed log-out, only the login activity is left on the stack, showing the
        // connect screen.
        assertEquals(1, host.stack.size());
        host.top(LoginActivity.class);
        assertTrue(screen() instanceof ConnectFragment);

        host.click(R.id.btn_login);
        type(R.id.email, "ann@example.com");
        type(R.id.password, "secret1");
        host.click(R.id.email_sign_in_button);
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertTrue(screen() instanceof ConnectBackupProviderFragment); // preferences were cleared
    }

    /** The keyboard is told that the address field takes an e-mail address (8). */
    @Test
    public void editEmailFieldTakesAnAddress() {
        toSettings();
        host.click(R.id.user_profile);
        host.click(R.id.input_email);
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills EditorInfo with the input type the keyboard would receive
        // from this field.
        host.view(R.id.input_name).onCreateInputConnection(info);
        // Masking keeps only the class and variation bits, so flags such as no-suggestions cannot
        // break the comparison.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                info.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
    }

    /** Signed in long ago, the person confirms the current-password prompt left empty: a wrong password (9). */
    @Test
    public void emptyCurrentPasswordIsAWrongOne() throws Exception {
        toSettings();
        // Reflection sets FirebaseAuth's private sign-in time to 0, so the sign-in counts as old
        // and sensitive edits first ask for the current password.
        java.lang.reflect.Field signIn = FirebaseAuth.class.getDeclaredField("mSignInTime");
        signIn.setAccessible(true);
        signIn.setLong(FirebaseAuth.getInstance(), 0L);
        host.click(R.id.user_profile);
        host.click(R.id.input_password);
        type(R.id.input_password, "secret22");
        type(R.id.input_confirm_password, "secret22");
        confirmWithEmptyPassword();

        // The up button goes back to the profile, where the email edit must meet the same prompt.
        host.menu(android.R.id.home);
        assertTrue(screen() instanceof ProfileFragment);
        host.click(R.id.input_email);
        type(R.id.input_name, "ann@mail.example");
        confirmWithEmptyPassword();
    }

    private void confirmWithEmptyPassword() {
        // Confirm opens the password prompt; its positive button, pressed with the field empty,
        // leads to the credential error dialog; dismissing that must leave no dialog showing.
        host.click(R.id.edit_confirm);
        assertTrue(host.texts().contains(string(R.string.title_confirm_password)));
        host.click(android.R.id.button1);
        assertTrue(host.texts().contains(string(R.string.title_error_credential)));
        host.click(android.R.id.button1);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing()); // the waiting one too
    }
}
