/*
 * Robolectric tests for the prompts shown at start. The update prompt depends on a remote-config
 * properties file whose path is passed through the `galvero.remoteconfig` system property. The
 * rate-us prompt depends on the launch count and the "later" timestamp kept in
 * `GalveRoPreferences`. `leave` pops every screen so that each `host.start()` counts as a fresh
 * launch.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galvero.data.GalveRoPreferences;
import com.galvero.host.AppTest;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The prompts the app shows on its start: a newer version (J10) and rate us (J11). */
public class LaunchPromptsTest extends AppTest {

    @After
    public void noRemoteConfig() {
        // Clears the property so later tests read no remote config.
        System.clearProperty("galvero.remoteconfig");
    }

    // ---- J10 update prompt

    @Test
    public void updatePromptForNewerVersion() throws IOException {
        // These tests treat 33 as the installed code: 34 prompts and 33 does not.
        remoteVersion(34);
        host.start();
        assertTrue(host.texts().contains("Update available"));
        host.click(android.R.id.button1); // "Update"
        Intent store = host.outside.get(host.outside.size() - 1);
        assertEquals("market://details?id=com.galvero", store.getDataString());
    }

    @Test
    public void noUpdatePromptForSameVersion() throws IOException {
        remoteVersion(33);
        host.start();
        // With no prompt, the start screen shows its login text.
        assertTrue(host.texts().contains("Log in"));
        assertNull(host.dialog());
    }

    // ---- J11 rate us

    @Test
    public void rateUsOnFourthLaunch() {
        // Launches 1 to 3 do not ask, and the fourth does.
        for (int launch = 1; launch <= 3; launch++) {
            assertFalse(launchAsksRating());
            leave();
        }
        assertTrue(launchAsksRating());
        host.click(android.R.id.button3); // "Later"
        assertTrue(GalveRoPreferences.getTimeRateUsLater(host.app) > 0);
        assertNull(host.dialog());
    }

    @Test
    public void rateUsLaterWaitsTwoWeeksAndNoThanksStops() {
        for (int launch = 1; launch <= 4; launch++) {
            // Four counted launches put the next start past the threshold, leaving only the
            // "later" time to decide.
            GalveRoPreferences.incrementLaunchCount(host.app);
        }
        long day = 24L * 3600 * 1000;
        // 13 days ago is under two weeks, so there is no prompt; 15 days ago prompts.
        GalveRoPreferences.setTimeRateUsLater(host.app, System.currentTimeMillis() - 13 * day);
        assertFalse(launchAsksRating());
        leave();
        GalveRoPreferences.setTimeRateUsLater(host.app, System.currentTimeMillis() - 15 * day);
        assertTrue(launchAsksRating());
        host.click(android.R.id.button2); // "No, thanks"
        leave();
        assertFalse(launchAsksRating());
        // 4 increments plus the 13-day and 15-day launches make 6. The launch after "No, thanks"
        // adds nothing.
        assertEquals(6, GalveRoPreferences.getLaunchCount(host.app)); // no longer counted
    }

    // ---- helpers

    private void remoteVersion(long versionCode) throws IOException {
        // The temp file is removed when the JVM exits, and the property holds its path.
        File config = File.createTempFile("remoteconfig", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("android_latest_app_version_code=" + versionCode + "\n");
        }
        System.setProperty("galvero.remoteconfig", config.getPath());
    }

    private boolean launchAsksRating() {
        host.start();
        return host.texts().contains("Rate GalveRo");
    }

    private void leave() {
        while (host.top() != null) host.back();
    }
}
