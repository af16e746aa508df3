/*
 * Tests ProfileFragment and PersonalFragment inside a signed-in MainActivity. openProfile starts
 * an AspServer, signs in, blanks the stored user's second phone and address, and opens the profile
 * tab. Most tests then edit fields, save, and check both the local copy through
 * TestSupport.localUser and the server's copy through reloadUserFromServer. The last test drives
 * the static text helpers, the date-entry mask and LoadObject.formatBirhtDate without going
 * through the screens. Names with accented letters are stored in entity-encoded form, while the
 * profile shows them decoded.
 */
package com.dranevel.assplus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.fragment.PersonalFragment;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.object.UserData;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AspServer;

/** The profile screen and PersonalFragment, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private AspServer server;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void profileShowsTheUserAndSavesEditedContacts() throws Exception {
        View view = openProfile();
        assertEquals("Dupont", text(view, R.id.user_name));
        assertEquals("Martin", text(view, R.id.user_firstname));
        assertEquals("15/03/1980", text(view, R.id.user_birthdate));
        assertEquals("martin.dupont@example.org", text(view, R.id.user_email));
        assertEquals("0612345678", text(view, R.id.user_phone));
        // The two fields blanked by openProfile show the placeholder text rather than an empty
        // string.
        assertEquals("Non renseigné", text(view, R.id.user_phone2));
        assertEquals("Non renseigné", text(view, R.id.user_address));
        assertEquals("Lyon", text(view, R.id.user_city));
        RecyclerView subscribers = view.findViewById(R.id.recycler_view_subscriber);
        // The RecyclerView is measured and laid out by hand at 1000 by 1000; until it is laid out,
        // findViewHolderForAdapterPosition has no holders to return.
        subscribers.measure(0, 0);
        subscribers.layout(0, 0, 1000, 1000);
        assertEquals(2, subscribers.getAdapter().getItemCount());
        assertEquals("Lucas Dupont", ((TextView) subscribers.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.subscriber_name)).getText().toString());

        EditText phone = view.findViewById(R.id.user_phone);
        EditText email = view.findViewById(R.id.user_email);
        // Fields start out read-only and become focusable only after the edit action is clicked,
        // which also shows the save action.
        assertFalse(phone.isFocusable());
        view.findViewById(R.id.actioneditaddress).performClick();
        assertTrue(phone.isFocusable() && email.isFocusable());
        assertEquals(View.VISIBLE, view.findViewById(R.id.actionsaveaddress).getVisibility());
        // Focus is taken before typing, and an address with nothing after the @ must set an error
        // on the field at once, before any save.
        assertTrue(email.requestFocus());
        email.setText("martin.dupont@");
        assertNotNull(email.getError());
        email.setText("m.dupont@example.org");
        assertTrue(phone.requestFocus());
        phone.setText("0611223344");
        // The save reaches the local user some time after the click, so the phone number is polled
        // until it changes.
        view.findViewById(R.id.actionsaveaddress).performClick();

        TestSupport.waitFor(() -> "0611223344".equals(TestSupport.localUser(activity).getPhoneNum()));
        assertEquals("m.dupont@example.org", TestSupport.localUser(activity).getEmail());
        // After saving, both fields are read-only again and the save action is INVISIBLE, keeping
        // its layout space, while the edit action shows.
        assertFalse(phone.isFocusable() || email.isFocusable());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.actionsaveaddress).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.actioneditaddress).getVisibility());
        UserData onServer = TestSupport.reloadUserFromServer(activity);
        assertEquals("0611223344", onServer.getPhoneNum());
        assertEquals("m.dupont@example.org", onServer.getEmail());
    }

    @Test
    public void personalScreenSavesTheNameAndKeepsTheSavedAddress() throws Exception {
        // A new address saved on the profile stays on the phone and shows again on the tab.
        View profile = openProfile();
        profile.findViewById(R.id.actioneditaddress).performClick();
        ((EditText) profile.findViewById(R.id.user_address)).setText("5 place Bellecour");
        profile.findViewById(R.id.actionsaveaddress).performClick();
        TestSupport.waitFor(() -> "5 place Bellecour".equals(TestSupport.localUser(activity).getAddress()));
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
        // Leaving the tab and coming back means the profile view is fetched again through
        // TestSupport.shown before the address is read.
        navigation.setSelectedItemId(R.id.navigation_sos);
        navigation.setSelectedItemId(R.id.navigation_profile);
        profile = TestSupport.shown(activity, ProfileFragment.class).getView();
        assertEquals("5 place Bellecour", text(profile, R.id.user_address));

        profile.findViewById(R.id.buttonProfilEdit).performClick();
        View view = TestSupport.shown(activity, PersonalFragment.class).getView();
        EditText name = view.findViewById(R.id.personal_name);
        assertEquals("Dupont", name.getText().toString());
        // A name with an accented letter is typed so that the encoded storage path is exercised.
        name.setText("Lefèvre");
        view.findViewById(R.id.buttonPersonalSave).performClick();

        // Both locally and on the server the name is kept as Lef&egrave;vre, while the profile
        // displays Lefèvre.
        TestSupport.waitFor(() -> "Lef&egrave;vre".equals(TestSupport.localUser(activity).getName()));
        assertEquals("Lefèvre", text(TestSupport.shown(activity, ProfileFragment.class).getView(), R.id.user_name));
        UserData onServer = TestSupport.reloadUserFromServer(activity);
        assertEquals("Lef&egrave;vre", onServer.getName());
        // The address saved earlier through the profile is still on the server after the
        // PersonalFragment save.
        assertEquals("5 place Bellecour", onServer.getAddress());
    }

    @Test
    public void cityEditsAndAClearedBirthDateAreSaved() throws Exception {
        View view = openProfile();
        view.findViewById(R.id.actioneditaddress).performClick();
        ((EditText) view.findViewById(R.id.user_city)).setText("Villeurbanne");
        ((EditText) view.findViewById(R.id.user_post_code)).setText("69100");
        view.findViewById(R.id.actionsaveaddress).performClick();
        TestSupport.waitFor(() -> "Villeurbanne".equals(TestSupport.localUser(activity).getCity()));
        assertEquals("69100", TestSupport.localUser(activity).getPostCode());

        view.findViewById(R.id.actioneditaddress).performClick();
        ((EditText) view.findViewById(R.id.user_birthdate)).setText("");
        view.findViewById(R.id.actionsaveaddress).performClick();
        TestSupport.waitFor(() -> "".equals(TestSupport.localUser(activity).getBirthday()));
        // The city from the first save is still on the server after the second one.
        assertEquals("Villeurbanne", TestSupport.reloadUserFromServer(activity).getCity());
    }

    @Test
    public void withoutAStoredUserTheProfileShowsPlaceholders() throws Exception {
        openProfile();
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
        // The profile tab is left before the user row is deleted, so reselecting it shows the
        // profile with an empty user table.
        navigation.setSelectedItemId(R.id.navigation_alerts);
        TestSupport.shown(activity, AlertsFragment.class);
        DatabaseHandler db = new DatabaseHandler(activity);
        db.deleteAllUser();
        db.close();
        navigation.setSelectedItemId(R.id.navigation_profile);
        View view = TestSupport.shown(activity, ProfileFragment.class).getView();
        assertEquals("Non disponible", text(view, R.id.user_name));
        // With no stored user, the name shows Non disponible and the edit action is hidden.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.actioneditaddress).getVisibility());
    }

    @Test
    public void textFormatsDateMaskAndBirthDates() throws Exception {
        String text = "Pénicilline à l'été; êûëè";
        // formatMsgs swaps each accented letter and the apostrophe for a named entity, for example
        // é to &eacute;, à to &agrave; and ' to &apost;.
        String coded = ProfileFragment.formatMsgs(text);
        assertEquals("P&eacute;nicilline &agrave; l&apost;&eacute;t&eacute;; &ecirc;&ucirc;&euml;&egrave;", coded);
        // The reverse also shows the remaining separators as ", ".
        assertEquals("Pénicilline à l'été,  êûëè", ProfileFragment.formatMsgsReverse(coded));
        // A null input gives null back instead of throwing.
        assertNull(ProfileFragment.formatMsgs(null));

        EditText date = new EditText(RuntimeEnvironment.getApplication());
        // DateInputMask is an inner class and needs a ProfileFragment instance; constructing it is
        // all the setup the text edits below need to be reformatted.
        new ProfileFragment().new DateInputMask(date);
        // Each pair is the digits typed and the text the mask must leave. Missing digits are
        // filled from DD/MM/YYYY. Day 31 in February 2001 becomes 28, day 29 in February 2012
        // stays, and month 13 with year 1850 becomes 12 and 1900.
        String[][] typed = {{"1", "1D/MM/YYYY"}, {"1203", "12/03/YYYY"}, {"12031990", "12/03/1990"},
                {"31022001", "28/02/2001"}, {"29022012", "29/02/2012"}, {"15131850", "15/12/1900"}};
        for (String[] t : typed) {
            date.setText(t[0]);
            // t[0] is the assertion message, so a failure names the input that caused it.
            assertEquals(t[0], t[1], date.getText().toString());
        }

        // Year-first dates with - or /, an already dd/MM/yyyy value and a two-digit year all give
        // 15/03/1980, so 80 is read as 1980.
        assertEquals("15/03/1980", LoadObject.formatBirhtDate("1980-03-15"));
        assertEquals("15/03/1980", LoadObject.formatBirhtDate("1980/03/15"));
        assertEquals("15/03/1980", LoadObject.formatBirhtDate("15/03/1980"));
        assertEquals("15/03/1980", LoadObject.formatBirhtDate("80-03-15"));
        // The literal pattern YYYY-MM-DD must yield today's date in dd/MM/yyyy form.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()),
                LoadObject.formatBirhtDate("YYYY-MM-DD"));
    }

    /** Signs in, empties two contact fields of the local user and opens the profile tab. */
    private View openProfile() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        // The controller is built but not yet set up, so the sign-in and the user edit below are
        // stored before the activity's lifecycle runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestSupport.signIn(controller.get());
        DatabaseHandler db = new DatabaseHandler(controller.get());
        UserData user = db.getUser();
        // Blanking these two fields gives the placeholder cases that the first test checks.
        user.setPhoneNum2("");
        user.setAddress("");
        db.updateUser(user);
        db.close();
        // A phone used by touch: cleared focus then goes to no other field.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() runs create, start and resume now that the session and the edited user are
        // stored.
        activity = controller.setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView))
                .setSelectedItemId(R.id.navigation_profile);
        return TestSupport.shown(activity, ProfileFragment.class).getView();
    }




    /**
     * Reads the shown text of the TextView or EditText with this id; an id missing from view makes
     * findViewById return null, so this throws.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
