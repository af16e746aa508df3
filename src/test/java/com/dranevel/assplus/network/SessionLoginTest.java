/*
 * Checks SessionLogin's failure answers against a SettingsActivity, with an AppConfig whose first
 * argument is empty.
 */
package com.dranevel.assplus.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dranevel.assplus.activity.SettingsActivity;
import com.dranevel.assplus.activity.other.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The blocking sign-in and session check, when no server host has been saved yet. */
@RunWith(RobolectricTestRunner.class)
public class SessionLoginTest {

    /**
     * JUnit makes a new instance for each test, so each test builds its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @Test
    public void aFailedSignInClosesItsDialogAndAnswersAnError() {
        AppConfig conf = new AppConfig("", "assplus", "martin", "motdepasse", "351234567890123");
        String error = new SessionLogin().SessionLogin(activity, conf, new SessionManager(activity));
        // Runs the main-looper work queued during sign-in before checking that the dialog is no
        // longer showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("inconue", error);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedSessionCheckIsNoValidSession() {
        assertFalse(new SessionLogin().checkSession(activity));
    }
}
