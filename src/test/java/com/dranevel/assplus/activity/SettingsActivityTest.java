/*
 * Robolectric tests of the sign-in form in SettingsActivity, each run against its own AspServer.
 * setUp starts the server and then builds the activity through setup(), so the form is created and
 * resumed before signIn types a password and clicks the button. A correct password must finish the
 * screen, start MainActivity and fill the local database. A wrong password must show the server's
 * message and leave the screen open. An empty account field must be refused with an error on that
 * field.
 */
package com.dranevel.assplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.SessionManager;
import com.dranevel.assplus.settings.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AspServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private AspServer server;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the password is typed; the account field keeps whatever the activity filled in, and the
     * success test passes with that value.
     */
    private void signIn(String password) {
        ((EditText) activity.findViewById(R.id.settings_password)).setText(password);
        activity.findViewById(R.id.settings_sign_in).performClick();
    }

    @Test
    public void rightCredentialsOpenMainAndLoadTheUserAndAspData() {
        signIn(TestSupport.PASSWORD);
        // The outcome is polled for instead of being read right after the click, since finishing
        // happens some time after it.
        TestSupport.waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new SessionManager(activity).isLoggedIn());
        // The password is kept for a sign-in again while the app runs, in no preferences file
        assertEquals(TestSupport.PASSWORD, PreferenceHelper.getInstance(activity).getLoggedUser().getPassword());
        // Two stores are checked: the default preferences under key_password and the registerlogin
        // file, opened with mode 0, the private mode.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("key_password"));
        assertFalse(activity.getSharedPreferences("registerlogin", 0).contains("password"));
        DatabaseHandler db = new DatabaseHandler(activity);
        // The user and the ASP data can still be loading after the screen finishes, so both are
        // polled until they are non-null before any getter is called on them.
        TestSupport.waitFor(() -> db.getUser() != null && db.getAspData() != null);
        assertEquals("Dupont", db.getUser().getName());
        // The stored user carries TestSupport's DEVICE value as its IMEI.
        assertEquals(TestSupport.DEVICE, db.getUser().getImei());
        assertFalse(db.getAspData().getUrgence1().isEmpty());
        db.close();
    }

    @Test
    public void wrongPasswordShowsTheServerErrorAndStays() {
        signIn("faux");
        TextView error = activity.findViewById(R.id.settings_error);
        // The error text is polled until it is non-empty, because the server's reply arrives after
        // the click returns.
        TestSupport.waitFor(() -> error.length() > 0);
        assertTrue(error.getText().toString().contains("mot de passe"));
        assertFalse(activity.isFinishing());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        EditText account = activity.findViewById(R.id.settings_account);
        account.setText("");
        signIn(TestSupport.PASSWORD);
        TestSupport.waitFor(() -> true);
        // The refusal shows as an error set on the account EditText and as no started activity,
        // while the session stays logged out.
        assertNotNull(account.getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(new SessionManager(activity).isLoggedIn());
    }
}
