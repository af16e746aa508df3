/*
 * Robolectric tests of how MainActivity routes at start and switches screens. Without a sign-in,
 * creating the activity must start SettingsActivity and finish itself. After TestSupport signs in
 * against an AspServer, the R.id.frame container must hold SosFragment, and each bottom-navigation
 * tab and options-menu item must put its expected fragment there. Logout must lead back to
 * SettingsActivity. The server field exists only so tearDown can stop it, and it stays null in the
 * test that never starts one.
 */
package com.dranevel.assplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.fragment.AlertsFragment;
import com.dranevel.assplus.activity.fragment.ProfileFragment;
import com.dranevel.assplus.activity.fragment.SosFragment;
import com.dranevel.assplus.fragment.AdminGuideFragment;
import com.dranevel.assplus.fragment.ComGuideFragment;
import com.dranevel.assplus.fragment.ConsultationFragment;
import com.dranevel.assplus.fragment.CotisationsGuideFragment;
import com.dranevel.assplus.fragment.DepanneurFragment;
import com.dranevel.assplus.fragment.DirGuideFragment;
import com.dranevel.assplus.fragment.EventFragment;
import com.dranevel.assplus.fragment.HealthFragment;
import com.dranevel.assplus.fragment.MedicalFragment;
import com.dranevel.assplus.fragment.PlateauGuideFragment;
import com.dranevel.assplus.fragment.SanteGuideFragment;
import com.dranevel.assplus.fragment.TechGuideFragment;
import com.dranevel.assplus.fragment.TeleRdvFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.AspServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AspServer server;

    @After
    public void tearDown() {
        // The first test never starts a server, so the field is null then and must be checked
        // before stop.
        if (server != null) server.stop();
    }

    @Test
    public void startWithoutSignInOpensTheSignInScreen() {
        // Only the create step runs, so the redirect and the finishing checked below must both
        // come from onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // getNextStartedActivity returns the intent the application recorded as started, or null
        // if none was started, in which case the next line throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInStartShowsSosHomeAndEveryScreenOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the signed-in activity is built, so it
        // starts with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = TestSupport.startServer(app);
        MainActivity activity = TestSupport.signedInMain();
        // Right after sign-in the container must hold SosFragment as the home screen.
        assertTrue(shownFragment(activity) instanceof SosFragment);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationView);
        // The notify item is checked for presence first, so a missing item fails here rather than
        // as a wrong fragment inside the loop.
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_notify));

        // Each row pairs a menu id with the fragment class it must show; the last row is
        // navigation_sos, which leaves the home tab selected before the options items run.
        Object[][] tabs = {
                {R.id.navigation_notify, EventFragment.class},
                {R.id.navigation_alerts, AlertsFragment.class},
                {R.id.navigation_profile, ProfileFragment.class},
                {R.id.navigation_sos, SosFragment.class}};
        for (Object[] tab : tabs) {
            // setSelectedItemId goes through the navigation view's selection handling, as a tap
            // would, rather than calling the activity directly.
            navigation.setSelectedItemId((Integer) tab[0]);
            assertEquals(tab[1], shownFragment(activity).getClass());
        }
        Object[][] items = {
                {R.id.menu_health, HealthFragment.class},
                {R.id.menu_medical, MedicalFragment.class},
                {R.id.menu_consultation, ConsultationFragment.class},
                {R.id.menu_tele_rdv, TeleRdvFragment.class},
                {R.id.menu_depanneur, DepanneurFragment.class},
                {R.id.menu_guide_plateau, PlateauGuideFragment.class},
                {R.id.menu_guide_admin, AdminGuideFragment.class},
                {R.id.menu_guide_com, ComGuideFragment.class},
                {R.id.menu_guide_cot, CotisationsGuideFragment.class},
                {R.id.menu_guide_dir, DirGuideFragment.class},
                {R.id.menu_guide_sante, SanteGuideFragment.class},
                {R.id.menu_guide_tech, TechGuideFragment.class}};
        for (Object[] item : items) {
            // A RoboMenuItem carries only the id, so no menu has to be inflated or opened for
            // onOptionsItemSelected to dispatch on it.
            activity.onOptionsItemSelected(new RoboMenuItem((Integer) item[0]));
            assertEquals(item[1], shownFragment(activity).getClass());
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Returns the fragment in R.id.frame after forcing queued transactions through; without
     * executePendingTransactions, the commit from the last selection could still be pending and
     * the previous fragment would come back.
     */
    private static Fragment shownFragment(MainActivity activity) {
        TestSupport.waitFor(() -> true);
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }
}
