/*
 * Drives the SOS screen of MainActivity under Robolectric against an AspServer started through
 * TestSupport. Before each test the phone is readied, the SMS log is cleared and a user is signed
 * in. Each test calls open() to set up the activity and take the root view of the fragment in
 * R.id.frame. It then presses a card and follows what results: SweetAlertDialogs, database rows,
 * the order_state preferences, sent SMS and started intents. Work-order progress is driven by
 * changing the status on the server, then idling the main looper for AppConfig.ALERT_DELAY_CHECK
 * so the screen's periodic poll runs. Replies arrive on other threads, so checks go through
 * TestSupport.waitFor.
 */
package com.dranevel.assplus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.AspServer;

/** The SOS home screen, signed in against the stand-in, with a location, a ready SIM and the permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class SosFragmentTest {

    /**
     * A new server is started in setUp and stopped in tearDown, so no work order or event carries
     * over between tests.
     */
    private AspServer server;
    private Application app;
    /**
     * Built but not set up in setUp, so a test can change the database, connectivity or server
     * before open() creates the views.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Assigned only by open(); it stays null until a test calls it.
     */
    private View screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.readyPhone(app);
        // The sent list is static and shared by every test, so it is cleared here; otherwise an
        // earlier test's SMS would break the exact list compared in the first test and the
        // emptiness check in the second.
        TestSupport.AllSmsManager.sent.clear();
        server = TestSupport.startServer(app);
        controller = Robolectric.buildActivity(MainActivity.class);
        // Signing in on the unstarted activity stores the user and settings before the SOS
        // fragment reads them in open().
        TestSupport.signIn(controller.get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sosRequestGoesToTheServerThenTheSmsAndTheCall() {
        DatabaseHandler db = new DatabaseHandler(app);
        UserData user = db.getUser();
        // The contract list decides which cards are enabled: per the asserts below, agression and
        // chute stay enabled while malaise and accident are disabled, even though chute is not
        // named in the list.
        user.setSosType("Agression,Autre");
        db.updateUser(user);
        open();
        assertFalse(screen.findViewById(R.id.malaiseButton).isEnabled());
        assertFalse(screen.findViewById(R.id.accidentButton).isEnabled());
        assertTrue(screen.findViewById(R.id.chuteButton).isEnabled());
        assertTrue(screen.findViewById(R.id.agressionButton).isEnabled());
        // An enabled card's label is white and a disabled one's is gray1.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.txt_agression)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.gray1), ((TextView) screen.findViewById(R.id.txt_maladie)).getCurrentTextColor());
        screen.findViewById(R.id.agressionButton).performClick();
        // The SMS prompt is captured now but confirmed only after the event is checked, so the
        // server round trip is verified before any SMS goes out.
        SweetAlertDialog smsPrompt = dialog("Envoyer message sms?");

        // The event reaches the server with the geocoder's address; the app lists it back.
        AlertData[] created = {null};
        TestSupport.waitFor(() -> {
            // The loop keeps the last alert listed; the one-element array lets the lambda write a
            // result the test can read.
            for (AlertData alert : db.getAllAlert()) created[0] = alert;
            return created[0] != null;
        });
        assertEquals(TestSupport.ADDRESS, created[0].getAddress());
        assertEquals(1, created[0].getType());
        // The progress card appears as soon as the request is created, before any status poll has
        // run.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressCard).getVisibility());
        // Work-order status 1 is shown as step 3 of 5.
        pollStep(created[0].getEventID(), 1, "Étape 3 sur 5 : En traitement - Demande : AGRESSION");

        // Confirming sends one SMS per number, in that order, with the text built from the stored
        // user's name and the fixed location.
        smsPrompt.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        String text = "SOS AGRESSION : Martin Dupont demande une assistance. Position : "
                + "http://maps.google.com/maps?q=45.75,4.85&t=m&z=16";
        assertEquals(Arrays.asList("0199000101 " + text, "0199000102 " + text), TestSupport.AllSmsManager.sent);
        // The call goes to the first of the two numbers.
        dialog("Appeler l'assistance?").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0199000101", call.getDataString());
        dialog("Demande envoyée");
        db.close();
    }

    @Test
    public void withoutNetworkARefusedRequestIsRecordedAsCancelled() {
        // A null active network info makes the device report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        screen.findViewById(R.id.chuteButton).performClick();
        // Choosing cancel on the no-connection dialog refuses the request instead of retrying.
        dialog("Aucune connexion disponible").getButton(SweetAlertDialog.BUTTON_CANCEL).performClick();
        dialog("Demande annulée");
        EventData[] saved = {null};
        TestSupport.waitFor(() -> {
            // A new handler is opened and closed on each poll, so each check reads what the other
            // threads have written by then.
            DatabaseHandler db = new DatabaseHandler(app);
            for (EventData event : db.getAllEvent()) saved[0] = event;
            db.close();
            return saved[0] != null;
        });
        assertEquals("Demande annulée sans connexion, sms ou appel", saved[0].getEventDesc());
        assertEquals("annulée", saved[0].getEventStatus());
        assertEquals("chute", saved[0].getEventType());
        assertEquals(TestSupport.ADDRESS, saved[0].getAddress());
        // A refused request records an event but sends no SMS.
        assertTrue(TestSupport.AllSmsManager.sent.isEmpty());
    }

    @Test
    public void anOpenWorkOrderIsShownAndFollowedUntilItCloses() throws Exception {
        // The work order is created directly through LoadObject before the screen opens, so open()
        // finds an existing demande to offer.
        HashMap<String, String> params = new HashMap<>();
        params.put("page_cmd", "fn_events");
        params.put("cmd", "create_event_data");
        params.put("alarm_type", "MALADIE");
        params.put("lat", "45.75");
        params.put("lon", "4.85");
        int[] key = {0};
        new LoadObject(controller.get()).updateObjectData(params, new VolleyCallBack() {
            @Override
            public void onSuccess(Object result) {
                // All non-digits are removed from the reply, so a reply such as {"id":42} gives
                // 42; this relies on the reply holding no digits besides the id.
                key[0] = Integer.parseInt(result.toString().replaceAll("\\D", ""));
            }

            @Override
            public void onError(String message) {
            }
        });
        TestSupport.waitFor(() -> key[0] > 0);
        open();
        dialog("Demande existante").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressCard).getVisibility());
        // Before any poll, a freshly created order shows as step 2, Enregistrée.
        assertStep("Étape 2 sur 5 : Enregistrée - Demande : MALADIE");
        // The assistance centre moves the work order on: statuses 2 and 3 are steps 4 and 5.
        pollStep(key[0], 2, "Étape 4 sur 5 : Intervention - Demande : MALADIE");
        pollStep(key[0], 3, "Étape 5 sur 5 : Terminée - Demande : MALADIE");
        // Any other status ends the demande: the card goes and the tracked event is cleared.
        pollStep(key[0], 4, "Aucune demande en cours");
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressCard).getVisibility());
        // The default of -1 tells a missing key apart from the 0 written when tracking is cleared.
        assertEquals(0, app.getSharedPreferences("order_state", Context.MODE_PRIVATE).getInt("eventId", -1));

        // A second request on the same screen is followed again.
        screen.findViewById(R.id.chuteButton).performClick();
        dialog("Envoyer message sms?");
        int[] second = {0};
        // The assignment inside the lambda captures the id the screen now tracks, read from
        // order_state, once it is set.
        TestSupport.waitFor(() -> (second[0] = app.getSharedPreferences("order_state", Context.MODE_PRIVATE)
                .getInt("eventId", 0)) > 0);
        pollStep(second[0], 1, "Étape 3 sur 5 : En traitement - Demande : CHUTE");

        // Leaving the screen ends the polling: a later status reaches it no more.
        ((BottomNavigationView) controller.get().findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_alerts);
        // Status 4 would clear the tracked event if polling were still running.
        server.setWorkOrderStatus(second[0], 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.ALERT_DELAY_CHECK));
        pause();
        // The id is still stored, which shows the poll stopped when the tab changed.
        assertEquals(second[0], app.getSharedPreferences("order_state", Context.MODE_PRIVATE).getInt("eventId", 0));
    }

    @Test
    public void aServerReplyThatIsNotJsonIsReported() throws Exception {
        // A server that answers plain text; first the session has expired, so the sign-in's answer
        // is the text, then the event's is.
        boolean[] expired = {true};
        // Port 0 lets the system pick a free port on the loopback interface.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A session_check request gets the HTML text while expired is set; every other request
            // gets the plain error text.
            byte[] reply = (expired[0] && form.contains("session_check") ? "<!DOCTYPE html>" : "Erreur interne").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        plain.start();
        String host = "http://localhost:" + plain.getAddress().getPort();
        // The static URL and the host preference both point at this server, so requests made
        // through either setting reach it.
        AppConfig.URL_SERVER = host;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_host_name", host).commit();
        try {
            open();
            String failed = "Problème de communication avec le serveur";
            screen.findViewById(R.id.chuteButton).performClick();
            TestSupport.waitFor(() -> ShadowToast.showedToast(failed));
            // Resetting the toasts makes the second wait see only a toast from the second press.
            ShadowToast.reset();
            expired[0] = false;
            pause(); // a second press within a second is ignored
            screen.findViewById(R.id.chuteButton).performClick();
            TestSupport.waitFor(() -> ShadowToast.showedToast(failed));
        } finally {
            // A delay of 0 stops the server at once, even if an assertion failed.
            plain.stop(0);
        }
    }

    @Test
    public void withoutAStoredUserEveryCardIsDisabled() {
        DatabaseHandler db = new DatabaseHandler(app);
        db.deleteAllUser();
        db.close();
        open();
        assertFalse(screen.findViewById(R.id.chuteButton).isEnabled());
        assertFalse(screen.findViewById(R.id.agressionButton).isEnabled());
    }

    @Test
    public void checkContratMatchesTheContractList() {
        // Matching ignores case and treats some types as equivalent: chute matches a list with
        // Autre, autre matches CHUTE, and maladie and malaise match each other.
        assertTrue(SosFragment.checkContrat("accident", "Accident,Autre"));
        assertTrue(SosFragment.checkContrat("chute", "Accident,Autre"));
        assertTrue(SosFragment.checkContrat("autre", "CHUTE"));
        assertTrue(SosFragment.checkContrat("maladie", "Malaise"));
        assertTrue(SosFragment.checkContrat("malaise", "agression,maladie"));
        assertFalse(SosFragment.checkContrat("maladie", "Accident,Autre"));
        // An empty list matches nothing, and a type not listed is refused even when every other
        // type is listed.
        assertFalse(SosFragment.checkContrat("agression", ""));
        assertFalse(SosFragment.checkContrat("incendie", "Agression,Maladie,Accident,Chute"));
        // Entries are not trimmed (documented in checkContrat).
        assertFalse(SosFragment.checkContrat("chute", "accident, chute"));
    }

    /** Lets a second of real time pass, for the answers on other threads, then runs the looper. */
    private static void pause() throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() {
        // setup() creates, starts and resumes the activity; pending fragment transactions are run
        // so that the SOS fragment and its view exist before the lookup.
        MainActivity activity = controller.setup().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        screen = activity.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    /** Moves the work order on, lets the status poll (every ALERT_DELAY_CHECK) run, checks the step shown. */
    private void pollStep(int eventId, int status, String shown) {
        // The status is changed on the server first, so the next poll tick reads the new value.
        server.setWorkOrderStatus(eventId, status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.ALERT_DELAY_CHECK));
        assertStep(shown);
    }

    private void assertStep(String status) {
        View progress = screen.findViewById(R.id.sos_order_progress);
        // The step is read from the content description of the progress view, not from a text
        // field, and polled until it matches.
        TestSupport.waitFor(() -> status.contentEquals(progress.getContentDescription()));
    }

    private static SweetAlertDialog dialog(String title) {
        // The wait looks only at the latest dialog, so it needs a SweetAlertDialog with that exact
        // title that is currently showing; older dialogs are ignored.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && title.equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText())
                && ShadowDialog.getLatestDialog().isShowing());
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }
}
