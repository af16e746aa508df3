/*
 * Drives each contact guide screen through MainActivity's options menu after TestSupport signs in
 * against an AspServer. It checks the rendered guide text, the contact values the server supplied,
 * and what touching a contact starts. The open helper selects a menu item and commits the fragment
 * swap at once, so the view in R.id.frame can be read. gesture replays touch events through that
 * view's root, and assertStarted consumes the intents Robolectric recorded, in the order they were
 * started. setUp and tearDown start and stop one server per test.
 */
package com.dranevel.assplus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AspServer;

/** The seven contact guides, opened from the menu once signed in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    /**
     * Started in setUp for each test and stopped in tearDown, so no test shares a server with
     * another.
     */
    private AspServer server;
    /**
     * Robolectric application whose shadow records started intents and, in the skype: fallback
     * case, resolves activities against registered filters.
     */
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ACTION_CALL needs CALL_PHONE, so it is granted on the shadow application before sign-in;
        // permission checks for it then pass whenever a contact is called.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        server = TestSupport.startServer(app);
        activity = TestSupport.signedInMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachGuideShowsItsTextAndTheServersContacts() {
        // menu item, text view, text, then each contact view with the value from aspserver.properties
        Object[][] guides = {
                {R.id.menu_guide_plateau, R.id.plateaudetails, R.string.text_guide_ass,
                        R.id.textNomPhone, "0199000110", R.id.textNomPhone2, "0199000111",
                        R.id.textNomEmail, "urgence@example.org"},
                {R.id.menu_guide_admin, R.id.admindetails, R.string.text_guide_admin,
                        R.id.textNom, "Administration", R.id.textNomEmail, "administration@example.org",
                        R.id.textNomPhone, "0199000150", R.id.textNomPhone2, "0199000151",
                        R.id.textNom2, "Secrétariat", R.id.textNom2Email, "secretariat@example.org",
                        R.id.textNom2Phone, "0199000152", R.id.textNom2Phone2, "0199000153"},
                {R.id.menu_guide_com, R.id.comdetails, R.string.text_guide_com,
                        R.id.textAdhesion, "Service communication", R.id.textNomEmail, "communication@example.org",
                        R.id.textNomPhone, "0199000120", R.id.text2Adhesion, "Relations adhérents",
                        R.id.textNomEmail2, "adherents@example.org", R.id.textNomPhone2, "0199000121"},
                {R.id.menu_guide_cot, R.id.cotidetails, R.string.text_guide_cot,
                        R.id.textCotisation, "Service cotisations",
                        R.id.textInfoCotiEmail, "cotisations@example.org", R.id.textInfoCotiPhone, "0199000130"},
                {R.id.menu_guide_dir, R.id.dirdetails, R.string.text_guide_dir,
                        R.id.textNom, "Direction", R.id.textNomEmail, "direction@example.org",
                        R.id.textNomPhone, "0199000160", R.id.textNomPhone2, "0199000161"},
                {R.id.menu_guide_sante, R.id.santedetails, R.string.text_guide_sante,
                        R.id.textCotisation, "Service santé", R.id.textInfoSanteEmail, "sante@example.org",
                        R.id.textInfoSantePhone2, "0199000140"},
                {R.id.menu_guide_tech, R.id.techdetails, R.string.text_guide_tech,
                        R.id.textNom, "Assistance technique", R.id.textNomEmail, "technique@example.org",
                        R.id.textNomPhone, "0199000180", R.id.textNomPhone2, "0199000181"}};
        // Each row is read by position: index 0 is the menu id, 1 the text view id, 2 the string
        // resource id, then id/value pairs. The plateau row has 9 entries, so its pairs sit at
        // 3-4, 5-6 and 7-8.
        for (Object[] guide : guides) {
            View view = open((Integer) guide[0]);
            // The expected text is the resource passed through HtmlCompat.fromHtml in legacy mode
            // and turned back into a String. A TextView holding rendered HTML returns the rendered
            // characters, not the raw markup.
            String shown = HtmlCompat.fromHtml(activity.getString((Integer) guide[2]),
                    HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
            assertEquals(shown, text(view, (Integer) guide[1]));
            // Steps by two from index 3, so guide[i] is always a view id and guide[i + 1] the
            // value expected in it.
            for (int i = 3; i < guide.length; i += 2) {
                assertEquals(guide[i + 1], text(view, (Integer) guide[i]));
            }
        }
    }

    @Test
    public void touchingAContactCallsMailsOrOpensSkype() {
        View plateau = open(R.id.menu_guide_plateau);
        touch(plateau, R.id.textNomPhone);
        // checkActivities is still off here, so Robolectric records every intent without resolving
        // it; the call, the mailto and the skype: view all count as started.
        assertStarted(Intent.ACTION_CALL, "tel:0199000110");
        touch(plateau, R.id.textNomEmail);
        // The mail intent carries a subject in EXTRA_SUBJECT, checked word for word.
        Intent mail = assertStarted(Intent.ACTION_SENDTO, "mailto:urgence@example.org");
        assertEquals("Dupont: Demande d'information", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        View dir = open(R.id.menu_guide_dir);
        touch(dir, R.id.textNomPhone2);
        // The second phone of the direction guide goes out as a skype: view URI while intents are
        // not being resolved.
        assertStarted(Intent.ACTION_VIEW, "skype:0199000161?call");
        // Without Skype on the phone, the number is called the usual way.
        shadowOf(app).checkActivities(true);
        // Once checkActivities is on, startActivity fails for intents that nothing resolves.
        // Registering only a dialer that accepts ACTION_CALL with tel: data makes the skype:
        // intent fail and the call intent succeed.
        ComponentName dialer = new ComponentName("test.dialer", "test.dialer.Call");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        // Implicit intents only match filters that list CATEGORY_DEFAULT, so without this line the
        // call intent would not resolve either.
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, call);
        // The same contact, touched again, now yields the tel: call for 0199000161.
        touch(dir, R.id.textNomPhone2);
        assertStarted(Intent.ACTION_CALL, "tel:0199000161");
    }

    @Test
    public void onlyATapOnAContactCallsAndUpWithNothingStackedCloses() {
        View plateau = open(R.id.menu_guide_plateau);
        // Drops every intent recorded so far, so the assertNull below sees only what the cancelled
        // gesture started.
        shadowOf(app).clearNextStartedActivities();
        // the finger lands on the number and the screen scrolls away: no call
        gesture(plateau, R.id.textNomPhone, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A full down-then-up tap on another guide still calls, so the cancelled case differs only
        // by its gesture.
        touch(open(R.id.menu_guide_cot), R.id.textInfoCotiPhone);
        assertStarted(Intent.ACTION_CALL, "tel:0199000130");

        for (Fragment guide : new Fragment[]{new AdminGuideFragment(), new CotisationsGuideFragment()}) {
            // A fresh MainActivity built without TestSupport's sign-in. The fragment is committed
            // without addToBackStack, so nothing is stacked when up is pressed.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.getSupportFragmentManager().beginTransaction().replace(R.id.frame, guide).commitNow();
            // Makes the toolbar show its navigation button, which it holds as an ImageButton
            // child.
            main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Toolbar toolbar = main.findViewById(R.id.toolbar);
            // Clicks every ImageButton among the toolbar's direct children, which includes the up
            // button once home-as-up is enabled.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
            }
            // With an empty back stack, the up press has to finish the activity, because there is
            // no fragment to pop.
            assertTrue(main.isFinishing());
        }
    }

    private View open(int menuId) {
        // Selecting the menu item replaces the fragment in R.id.frame through a transaction.
        // executePendingTransactions runs it at once, so findFragmentById returns the new guide
        // rather than the previous one.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    private static String text(View view, int id) {
        // The id must name a TextView inside the given view; otherwise the cast or the lookup
        // fails.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int id) {
        // A down followed by an up at the same point is a tap, which is what makes a contact act.
        gesture(view, id, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** The events on the contact, passed on by the screen's root as a finger on it would be. */
    private static void gesture(View view, int id, int... actions) {
        // Runs pending main-looper work first, so layout and posted work are done before window
        // positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates for dispatchTouchEvent on the root are relative to that root. The code takes
        // the contact's window position minus the root's, plus 5 pixels to land inside it. For
        // example, a root at (0, 100) and a contact at (20, 340) give (25, 245).
        int[] root = new int[2], at = new int[2];
        view.getLocationInWindow(root);
        view.findViewById(id).getLocationInWindow(at);
        for (int action : actions) {
            // Each event has down time and event time 0 and no meta state. Every action uses the
            // same coordinates, so the finger never moves.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - root[0] + 5, at[1] - root[1] + 5, 0));
        }
    }

    private Intent assertStarted(String action, String data) {
        // getNextStartedActivity removes the oldest recorded intent, so successive calls check the
        // starts in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
        // Returned so a caller can inspect extras, as the mail subject check does.
        return intent;
    }
}
