/*
 * Checks the screens that place requests by phone, booking page or SMS: medical appointment,
 * teleconsultation, tele-appointment and tow truck. Each test opens a screen through
 * MainActivity's options menu, presses its buttons and checks three traces. These are intents
 * recorded by the shadow application, SMS captured by the shadow SmsManager or
 * TestSupport.AllSmsManager, and EventData rows that awaitEvent polls for in the local database.
 * setNumbers and direct DatabaseHandler edits change the stored AspData or UserData before a
 * screen reads them, which drives the no-URL, plus-sign and missing-number cases.
 */
package com.dranevel.assplus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.object.AspData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import stubs.AspServer;

/** Medical appointment, teleconsultation and tow-truck screens, signed in against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestScreensTest {

    /**
     * Fixed head of the booking query, built from the stored user. Each test appends the tel value
     * and the type, such as 0612345678&type=1 for the medical booking.
     */
    private static final String USER_QUERY = "nom=Dupont&prenom=Martin&email=martin.dupont@example.org&tel=";
    private AspServer server;
    private Application app;
    private MainActivity activity;
    /**
     * Shadow of the default SmsManager. It is cleared in setUp, so a null last message means
     * nothing was sent in this test.
     */
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.readyPhone(app);
        sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        // Static list holding each sent message as destination, a space, then the text. It is
        // cleared so only this test's sends are checked.
        TestSupport.AllSmsManager.sent.clear();
        server = TestSupport.startServer(app);
        activity = TestSupport.signedInMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void medicalBooksOnlineCallsOrSendsTheAppointmentSms() {
        View medical = open(R.id.menu_medical);
        medical.findViewById(R.id.buttonMedicalrdv).performClick();
        // The medical booking sends the phone number and type=1; the teleconsultation test expects
        // the user name and type=0.
        assertStarted(Intent.ACTION_VIEW, "https://rdv.example.org/consultation?" + USER_QUERY + "0612345678&type=1");
        awaitEvent("Demande de rdv médical via plateforme");
        medical.findViewById(R.id.buttonMedicalCall).performClick();
        assertStarted(Intent.ACTION_CALL, "tel:0199000101");
        // Calls go to 0199000101 and SMS requests to 0199000102, and each of them logs an event
        // whose status is checked here.
        assertEquals("Appel initialisé", awaitEvent("Demande de rdv médical par appel").getEventStatus());

        medical.findViewById(R.id.buttonMedicalsms).performClick();
        View form = shown().getView();
        form.findViewById(R.id.buttonSmsSend).performClick();
        // With an empty subject the form only shows this dialog; the null check shows that no SMS
        // left.
        assertDialog("Vous devrez saisir l'objet du rendez-vous.");
        assertNull(sms.getLastSentTextMessageParams());
        ((TextView) form.findViewById(R.id.textInputObjet)).setText("Fièvre");
        ((TextView) form.findViewById(R.id.textInputDaterdv)).setText("02/06/2030 10:00");
        form.findViewById(R.id.buttonSmsSend).performClick();
        String text = "Demande de rendez-vous médical pour Martin Dupont. Raison: Fièvre, "
                + "Lieu demandé: Domicile, Date souhaitée: 02/06/2030 10:00";
        assertSms("0199000102", text);
        // The event's address field ends with the full SMS text.
        assertTrue(awaitEvent("Demande de rdv médical par sms").getAddress().endsWith(text));

        // Without a booking URL the screen says the function is coming and opens nothing.
        DatabaseHandler db = new DatabaseHandler(app);
        // Clears the booking URL and writes the record back, so the next open reads an empty URL.
        AspData asp = db.getAspData();
        asp.setURLConsultation("");
        db.addAspData(asp);
        db.close();
        open(R.id.menu_medical).findViewById(R.id.buttonMedicalrdv).performClick();
        assertDialog("Cette fonction sera bientôt disponible.");
        // Both intents started earlier were consumed by assertStarted, so null here means the
        // button started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void teleconsultationAndTeleAppointmentDoWhatTheirCodeSays() {
        open(R.id.menu_consultation).findViewById(R.id.buttonConnect).performClick();
        // The teleconsultation page gets the account's user name as "tel".
        assertStarted(Intent.ACTION_VIEW, "https://rdv.example.org/consultation?" + USER_QUERY + "martin&type=0");
        awaitEvent("Demande de rdv médical téléconsultation");

        View rdv = open(R.id.menu_tele_rdv);
        // The welcome line begins with the user's full name, directly followed by the rdv_welcome
        // string.
        assertTrue(((TextView) rdv.findViewById(R.id.textName)).getText().toString()
                .startsWith("Martin Dupont" + activity.getString(R.string.rdv_welcome)));
        Spinner patients = rdv.findViewById(R.id.spinnerName);
        // Three names are offered. Position 2 is the one selected in
        // requestsGoOnlyToTheEmergencyNumbersStored.
        assertEquals(3, patients.getCount());
        assertEquals("Lucas Dupont", patients.getItemAtPosition(2));
        rdv.findViewById(R.id.buttonSmsSend).performClick();
        assertDialog("Vous devrez saisir l'objet du rendez-vous.");
        assertNull(sms.getLastSentTextMessageParams());
        ((TextView) rdv.findViewById(R.id.textInputObjet)).setText("Toux");
        ((TextView) rdv.findViewById(R.id.textInputDaterdv)).setText("02/06/2030 10:00");
        rdv.findViewById(R.id.buttonSmsSend).performClick();
        assertTrue(awaitEvent("Demande de rdv médical par sms").getAddress()
                .endsWith("Carte de crédit, date souhaitée 02/06/2030 10:00"));
        assertEquals("0199000102", sms.getLastSentTextMessageParams().getDestinationAddress());
        // One pair of receivers, for both numbers, records the sent report on the request's event.
        assertEquals(1, smsSentReceivers());
        // An ordered SMS_SENT broadcast delivers a sent report with result RESULT_OK. The receiver
        // turns that code into the event status checked next.
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        assertEquals("Message Envoyé", awaitEvent("Demande de rdv médical par sms").getEventStatus());
        // OK on the success dialog goes back to the screen before, in the app.
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Confirming shows ConsultationFragment in the frame while the activity stays open.
        assertEquals(ConsultationFragment.class, shown().getClass());
        assertFalse(activity.isFinishing());
        // Leaving the screen unregisters its SMS_SENT receivers, so none remain.
        assertEquals(0, smsSentReceivers());
    }

    @Test
    public void towTruckCallsOrSendsTheRequestWithTheMapLink() {
        View depanneur = open(R.id.menu_depanneur);
        depanneur.findViewById(R.id.buttonDepanneurCall).performClick();
        assertStarted(Intent.ACTION_CALL, "tel:0199000101");
        assertEquals("Appel initialisé", awaitEvent("Demande dépanneur par appel").getEventStatus());

        depanneur.findViewById(R.id.buttonDepanneursms).performClick();
        View form = shown().getView();
        form.findViewById(R.id.buttonDepanSend).performClick();
        // The tow-truck form refuses to send until the fault is described.
        assertDialog("Vous devrez d'écrire l'anomalie.");
        assertNull(sms.getLastSentTextMessageParams());
        ((TextView) form.findViewById(R.id.textInputObjetDepan)).setText("Pneu crevé");
        form.findViewById(R.id.buttonDepanSend).performClick();
        // The text carries a map query for the position, followed by the reason.
        assertSms("0199000102", "SOS Demande de dépanneur : Martin Dupont demande une assistance. Position : "
                + "http://maps.google.com/maps?q=45.75,4.85&t=m&z=16 Raison: Pneu crevé");
        awaitEvent("Demande de rdv dépannage via sms");
    }

    @Test
    public void bookingSiteGetsAPhoneNumberWithItsPlus() {
        DatabaseHandler db = new DatabaseHandler(app);
        UserData user = db.getUser();
        user.setPhoneNum("+33612345678");
        db.updateUser(user);
        db.close();
        open(R.id.menu_medical).findViewById(R.id.buttonMedicalrdv).performClick();
        // In a URL query a bare + reads as a space, so the number has to arrive percent-encoded as
        // %2B.
        assertStarted(Intent.ACTION_VIEW, "https://rdv.example.org/consultation?" + USER_QUERY + "%2B33612345678&type=1");
    }

    @Test
    public void requestsGoOnlyToTheEmergencyNumbersStored() {
        // The first emergency number is blank and the second is set, so both requests below must
        // go only to the second.
        setNumbers("", "0199000102");
        View form = open(R.id.menu_depanneur);
        form.findViewById(R.id.buttonDepanneursms).performClick();
        form = shown().getView();
        ((TextView) form.findViewById(R.id.textInputObjetDepan)).setText("Pneu crevé");
        form.findViewById(R.id.buttonDepanSend).performClick();
        View rdv = open(R.id.menu_tele_rdv);
        ((Spinner) rdv.findViewById(R.id.spinnerName)).setSelection(2);
        ((TextView) rdv.findViewById(R.id.textInputObjet)).setText("Toux");
        ((TextView) rdv.findViewById(R.id.textInputDaterdv)).setText("02/06/2030 10:00");
        // The tow-truck SMS and the tele-appointment SMS both land in AllSmsManager.sent.
        rdv.findViewById(R.id.buttonSmsSend).performClick();
        StringBuilder texts = new StringBuilder();
        for (String sent : TestSupport.AllSmsManager.sent) {
            // Each entry is destination, space, text. 0199000102 plus the space is 11 characters,
            // so substring(11) keeps only the message text.
            assertTrue(sent, sent.startsWith("0199000102 "));
            texts.append(sent.substring(11));
        }
        // The chosen subscriber is the one the appointment is for.
        assertTrue(texts.toString(), texts.toString().contains("médical pour Lucas Dupont. Raison: Toux"));

        // With no number at all the screen says so.
        setNumbers("", "");
        open(R.id.menu_depanneur).findViewById(R.id.buttonDepanneursms).performClick();
        form = shown().getView();
        ((TextView) form.findViewById(R.id.textInputObjetDepan)).setText("Pneu crevé");
        form.findViewById(R.id.buttonDepanSend).performClick();
        // With both numbers blank, the send ends in this toast instead of an SMS.
        assertEquals("Veuillez entrer un numéro de téléphone valide", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes both emergency numbers into the stored AspData through addAspData.
     */
    private void setNumbers(String first, String second) {
        DatabaseHandler db = new DatabaseHandler(app);
        AspData asp = db.getAspData();
        asp.setUrgence1(first);
        asp.setUrgence2(second);
        db.addAspData(asp);
        db.close();
    }

    private int smsSentReceivers() {
        // Counts the receivers registered for SMS_SENT on the shadow application. The count is 1
        // while a tele-appointment waits for its report and 0 once the screen is left.
        return shadowOf(app).getReceiversForIntent(new Intent("SMS_SENT")).size();
    }

    private View open(int menuId) {
        // Returns the view of whatever fragment fills R.id.frame after the menu selection.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        return shown().getView();
    }

    private Fragment shown() {
        // Runs the pending replace, so the frame holds the new fragment before it is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private void assertStarted(String action, String data) {
        // Consumes the oldest recorded intent, so successive calls check the starts in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private static void assertDialog(String content) {
        // The latest dialog must be a SweetAlertDialog; its content text is compared.
        assertEquals(content, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    private void assertSms(String to, String text) {
        // Only the most recent SMS is checked.
        assertEquals(to, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text, sms.getLastSentTextMessageParams().getText());
    }

    private EventData awaitEvent(String desc) {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // carries the match out of the poll.
        EventData[] found = {null};
        TestSupport.waitFor(() -> {
            DatabaseHandler db = new DatabaseHandler(app);
            // Scans every event on each poll and keeps the last one with this description. The
            // handle is closed before the lambda returns.
            for (EventData event : db.getAllEvent()) {
                if (desc.equals(event.getEventDesc())) found[0] = event;
            }
            db.close();
            return found[0] != null;
        });
        return found[0];
    }
}
