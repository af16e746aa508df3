/*
 * Checks the health screen and its spinner form after TestSupport signs in and setUp selects the
 * health menu item. It covers the values shown from the local user record, inline edits of the
 * personal and allergy blocks, and saves made through SanteFragment. Each save is confirmed both
 * in the local database and by reloading the user from the server. Tests change the stored
 * UserData through store before taking the fragment's view, and use TestSupport.waitFor to poll
 * until a save reaches the database. The last two tests cover an empty user table and leaving the
 * form before the server replies.
 */
package com.dranevel.assplus.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.object.UserData;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.AspServer;

/** The health screen and its SanteFragment form, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HealthFragmentTest {

    /**
     * Started per test in setUp and stopped in tearDown.
     */
    private AspServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        activity = TestSupport.signedInMain();
        // Every test starts with the health menu item selected, and reaches the fragment through
        // TestSupport.shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_health));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void healthShowsTheUserAndSavesEachBlock() {
        // born tomorrow in 1980: this year's birthday is still to come
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        UserData me = TestSupport.localUser(activity);
        // The format takes tomorrow's day and month, each two digits, with the year fixed at 1980;
        // for 5 March that gives 05/03/1980.
        me.setBirthday(String.format("%1$td/%1$tm/1980", tomorrow));
        store(me);
        Fragment health = TestSupport.shown(activity, HealthFragment.class);
        View view = health.getView();
        assertEquals("A+", text(view, R.id.info_perso_groupe));
        assertEquals("72", text(view, R.id.info_perso_poids));
        assertEquals("178", text(view, R.id.info_perso_taille));
        assertEquals("22.7", text(view, R.id.info_perso_IMC));
        // The expected age is tomorrow's year minus 1981, since the birthday is still to come: on
        // 10 June 2030 that is 49. Using tomorrow's year keeps this right on 31 December, when the
        // birthday is 1 January and has already passed this year.
        assertEquals("" + (tomorrow.get(Calendar.YEAR) - 1981), text(view, R.id.info_perso_age));
        assertEquals("Pollen, Pénicilline", text(view, R.id.info_patho_divers));
        // the user leaves the app a moment and comes back to the same screen
        FragmentManager fm = activity.getSupportFragmentManager();
        // Capping the lifecycle at STARTED takes the fragment through onPause, and raising it to
        // RESUMED brings it back. The visibility check makes sure resuming does not hide the
        // values already shown.
        fm.beginTransaction().setMaxLifecycle(health, Lifecycle.State.STARTED).commitNow();
        fm.beginTransaction().setMaxLifecycle(health, Lifecycle.State.RESUMED).commitNow();
        assertEquals(View.VISIBLE, view.findViewById(R.id.info_perso_poids).getVisibility());

        view.findViewById(R.id.actioneditinfo).performClick();
        // The edit action opens the personal block's edit layout, prefilled with the stored
        // weight.
        assertEquals(View.VISIBLE, view.findViewById(R.id.edit_layout_info_perso).getVisibility());
        EditText poids = view.findViewById(R.id.edit_perso_poids);
        assertEquals("72", poids.getText().toString());
        poids.setText("80");
        view.findViewById(R.id.actionsaveinfo).performClick();
        // The save completes asynchronously, so the test polls the local record before checking
        // the screen.
        TestSupport.waitFor(() -> "80".equals(TestSupport.localUser(activity).gethlfPoids()));
        assertEquals("80", text(view, R.id.info_perso_poids));

        view.findViewById(R.id.actioneditallergie).performClick();
        EditText allergie = view.findViewById(R.id.edit_patho_divers);
        assertEquals("Pollen, Pénicilline", allergie.getText().toString());
        allergie.setText("Arachide, Pénicilline");
        view.findViewById(R.id.actionsaveallergie).performClick();
        // The local record keeps the é as the HTML entity &eacute;, while the screen shows it
        // decoded.
        TestSupport.waitFor(() -> "Arachide, P&eacute;nicilline".equals(TestSupport.localUser(activity).gethlfAllergie()));
        assertEquals("Arachide, Pénicilline", text(view, R.id.info_patho_divers));

        // Reloading from the server shows that the saves were sent and not only stored locally.
        // The untouched blood group survives the weight update.
        UserData onServer = TestSupport.reloadUserFromServer(activity);
        assertEquals("80", onServer.gethlfPoids());
        assertEquals("A+", onServer.gethlfGroupe());
        assertEquals("Arachide, P&eacute;nicilline", onServer.gethlfAllergie());
    }

    @Test
    public void santeFormSavesItsSpinnersAndReturnsToHealth() {
        // The edit button swaps the health screen for SanteFragment.
        TestSupport.shown(activity, HealthFragment.class).getView().findViewById(R.id.buttonSanteEdit).performClick();
        View form = TestSupport.shown(activity, SanteFragment.class).getView();
        Spinner groupe = form.findViewById(R.id.spinnerGroupe);
        Spinner poids = form.findViewById(R.id.spinnerPoids);
        Spinner taille = form.findViewById(R.id.spinnerTaille);
        // The spinners start on the stored values.
        assertEquals("A+", groupe.getSelectedItem());
        assertEquals("72", poids.getSelectedItem());
        assertEquals("178", taille.getSelectedItem());
        select(groupe, "O-");
        select(poids, "65");
        select(taille, "170");
        form.findViewById(R.id.buttonSanteSend).performClick();

        // Waits for the SweetAlertDialog that follows the send. Its confirm button leads back to
        // HealthFragment.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        View view = TestSupport.shown(activity, HealthFragment.class).getView();
        assertEquals("O-", text(view, R.id.info_perso_groupe));
        assertEquals("65", text(view, R.id.info_perso_poids));
        assertEquals("170", text(view, R.id.info_perso_taille));
        UserData onServer = TestSupport.reloadUserFromServer(activity);
        assertEquals("O-", onServer.gethlfGroupe());
        assertEquals("65", onServer.gethlfPoids());
        assertEquals("170", onServer.gethlfTaille());
    }

    @Test
    public void healthWithNoBirthdayNorHealthDataOpensItsEdit() {
        UserData me = TestSupport.localUser(activity);
        // Empty strings mark the missing data here; the edit layout must open all the same.
        me.setBirthday("");
        me.sethlfIMC("");
        me.sethlfPoids("");
        me.sethlfTaille("");
        store(me);
        View view = TestSupport.shown(activity, HealthFragment.class).getView();
        view.findViewById(R.id.actioneditinfo).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.edit_layout_info_perso).getVisibility());
    }

    @Test
    public void withNoUserStoredNothingIsEditedNorSent() {
        DatabaseHandler db = new DatabaseHandler(activity);
        // With the user table emptied, the screen hides the personal edit action, and a send from
        // the form yields only the error toast.
        db.deleteAllUser();
        db.close();
        View view = TestSupport.shown(activity, HealthFragment.class).getView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.actioneditinfo).getVisibility());
        view.findViewById(R.id.buttonSanteEdit).performClick();
        View form = TestSupport.shown(activity, SanteFragment.class).getView();
        select(form.findViewById(R.id.spinnerGroupe), "O-");
        form.findViewById(R.id.buttonSanteSend).performClick();
        assertEquals("Problème de mise à jour.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void santeFormMayBeLeftBeforeTheReply() {
        TestSupport.shown(activity, HealthFragment.class).getView().findViewById(R.id.buttonSanteEdit).performClick();
        View form = TestSupport.shown(activity, SanteFragment.class).getView();
        select(form.findViewById(R.id.spinnerGroupe), "O-");
        form.findViewById(R.id.buttonSanteSend).performClick();
        // back to the health screen once the session is checked, before the save's reply
        TestSupport.waitFor(() -> "Connexion réussie.".equals(ShadowToast.getTextOfLatestToast()));
        // Pops SanteFragment at once. The poll that follows shows the save still reaches the local
        // record after the form is gone.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TestSupport.waitFor(() -> "O-".equals(TestSupport.localUser(activity).gethlfGroupe()));
    }

    private void store(UserData user) {
        // Opens a handle for a single update and closes it again, so no connection is left open.
        DatabaseHandler db = new DatabaseHandler(activity);
        db.updateUser(user);
        db.close();
    }

    @SuppressWarnings("unchecked")
    private static void select(Spinner spinner, String value) {
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(value));
    }




    /**
     * The id must name a TextView inside the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
