/*
 * The first test drives the notifications tab end to end in a signed-in MainActivity backed by an
 * AspServer. A server alert and a local event are listed, searched, opened, swiped away,
 * cancelled, deleted and undone. The bottom navigation badge follows the unread count, and the
 * server records the read state. The other tests call the parts directly: loadEventList merging
 * events with alerts, EventAdapter's filter, and findIcon. The private helpers build AlertData and
 * EventData with only the fields these tests read.
 */
package com.dranevel.assplus.fragment;

import static com.dranevel.assplus.TestSupport.createServerEvent;
import static com.dranevel.assplus.TestSupport.serverEvents;
import static com.dranevel.assplus.activity.fragment.AlertsFragmentTest.swipeLeft;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.activity.other.SaveEvent;
import com.dranevel.assplus.adapter.EventAdapter;
import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.EventData;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.AspServer;

@RunWith(RobolectricTestRunner.class)
public class EventFragmentTest {

    @Test
    public void notificationsAreListedReadSearchedDeletedAndUndone() throws Exception {
        AspServer server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        try {
            MainActivity a = TestSupport.signedInMain();
            // The alert is created an hour (3600000 ms) in the past, so the local event saved next
            // is newer and sorts first.
            createServerEvent(a, "AGRESSION", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000)));
            // A local event saved through SaveEvent, with category 4, shown alongside the server
            // alert.
            new SaveEvent(a).saveEventLocal(new JSONObject().put("desc", "Demande de rdv médical").put("address", "2 rue de Rivoli")
                    .put("status", "Initialisé").put("type", "medical").put("lat", 48.85).put("lon", 2.35).put("category", 4));
            BottomNavigationView navigation = a.findViewById(R.id.bottomNavigationView);
            navigation.setSelectedItemId(R.id.navigation_notify);
            TestSupport.waitFor(() -> a.findViewById(R.id.recycler_view_device) != null);
            RecyclerView list = a.findViewById(R.id.recycler_view_device);
            // The wait is for two items and a bound holder at position 1, because
            // findViewHolderForAdapterPosition returns null until the row is laid out.
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
            // newest first: the local event of now before the alert of an hour ago
            assertEquals("Demande de rdv médical", rowText(list, 0));
            assertEquals("SOS AGRESSION", rowText(list, 1));
            // Both items are unread, so the badge counts 2.
            assertEquals(2, navigation.getBadge(R.id.navigation_notify).getNumber());

            // the search box finds the alert; a tap opens it, marks it read and tells the server "vu"
            SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
            search.setQuery("sos", false);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
            assertEquals("SOS AGRESSION", rowText(list, 0));
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The dialog opened by the tap takes the alert's type as its title.
            assertEquals("AGRESSION", ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
            // Opening the alert makes the server's events answer contain a timevalide of 0.
            TestSupport.waitFor(() -> serverEvents(a).contains("\"timevalide\":0"));
            assertEquals(1, navigation.getBadge(R.id.navigation_notify).getNumber());
            search.setQuery("", false);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
            // Opening the local event as well leaves nothing unread, and the badge is removed
            // rather than set to 0.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertNull(navigation.getBadge(R.id.navigation_notify));

            // after a cancel, the undo has nothing to bring back
            swipeLeft(list, 0);
            ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
            long cancelled = System.currentTimeMillis();
            // More than 300 ms of real time is let pass after the cancel before the snackbar's
            // undo is pressed.
            TestSupport.waitFor(() -> System.currentTimeMillis() > cancelled + 300);
            a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            assertEquals(2, list.getAdapter().getItemCount());

            swipeLeft(list, 0);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("Demande de confirmation", ((TextView) confirm.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
            // Confirming removes the row from the list and the event from the database; the wait
            // requires both.
            confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            DatabaseHandler db = new DatabaseHandler(a);
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1 && db.getAllEvent().isEmpty());

            // the undo brings the notification back, on the phone too
            a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
            assertEquals("Demande de rdv médical", rowText(list, 0));
            assertEquals(1, db.getAllEvent().size());
            db.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void loadEventListKeepsTheEventsAndAddsTheOpenAlerts() {
        EventData local = new EventData();
        // Passed in a mutable list, so the size check below shows that loadEventList builds a new
        // list and leaves this one as it was.
        List<EventData> events = new ArrayList<>(Arrays.asList(local));
        AlertData inProgress = alert(8, "Panne", false, 1);
        inProgress.setJobName("Equipe 2");
        AlertData other = alert(10, "SOS MALADIE", false, 3);
        other.setNotes("Clôture demandée");
        List<EventData> list = new EventFragment().loadEventList(events,
                Arrays.asList(alert(7, "SOS CHUTE", false, 0), inProgress, alert(9, "SOS MALAISE", true, 0), other, alert(11, "SOS", false, 0)));
        assertEquals(1, events.size());
        assertEquals(5, list.size());
        // An alert described as just SOS gets an empty type.
        assertEquals("", list.get(4).getEventType());
        // The local event is kept as the same object, at the head of the list.
        assertSame(local, list.get(0));
        EventData sos = list.get(1);
        // SOS CHUTE becomes type CHUTE; work status 0 shows as Enregistrée; creation time is the
        // gps time, and isnew is 1, like the timevalide every helper alert carries.
        assertEquals(Arrays.asList(7, "CHUTE", "Enregistrée", 1700000000L, 1),
                Arrays.asList(sos.getEventId(), sos.getEventType(), sos.getEventStatus(), sos.getCreationTime(), sos.getIsnew()));
        // A description without the SOS prefix gives type message; work status 1 reads En cours de
        // traitement, followed by the job name on a new line.
        assertEquals(Arrays.asList("message", "En cours de traitement\nEquipe 2"),
                Arrays.asList(list.get(2).getEventType(), list.get(2).getEventStatus()));
        // For work status 3 the alert's notes are shown as its status.
        assertEquals(Arrays.asList(10, "Clôture demandée"), Arrays.asList(list.get(3).getEventId(), list.get(3).getEventStatus()));
    }

    @Test
    public void searchMatchesANumberAgainstTheDateAndWordsAgainstTheText() {
        // The first description holds no 12 but the day is 12; the second holds 12 in its text but
        // falls on day 5.
        EventData march12 = event("Rendez-vous confirmé", 12, 8);
        EventData march5 = event("SOS chute 12", 5, 9);
        List<EventData> shown = new ArrayList<>(Arrays.asList(march12, march5));
        EventAdapter adapter = new EventAdapter(RuntimeEnvironment.getApplication(), shown, null, null);
        filter(adapter, "12");
        // A numeric query is matched against the date only, so the second event's 12 in its text
        // does not count.
        assertEquals(Arrays.asList(march12), shown);
        filter(adapter, "SOS");
        assertEquals(Arrays.asList(march5), shown);
        // An empty query brings back both items in their first order; the filter rewrites the list
        // the adapter was given.
        filter(adapter, "");
        assertEquals(Arrays.asList(march12, march5), shown);
    }

    @Test
    public void eachEventTypeGetsItsOwnIcon() {
        EventAdapter adapter = new EventAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(), null, null);
        assertEquals(R.drawable.ic_agression, adapter.findIcon("AGRESSION"));
        // Icon choice ignores case: malaise shares the maladie icon and Autre shares the chute
        // icon.
        assertEquals(R.drawable.ic_maladie, adapter.findIcon("malaise"));
        assertEquals(R.drawable.ic_chute, adapter.findIcon("Autre"));
        assertEquals(R.drawable.panne_voiture, adapter.findIcon("depanneur"));
        // A type that only begins with Message still gets the message icon.
        assertEquals(R.drawable.ic_message, adapter.findIcon("Message du centre"));
    }

    /**
     * Every helper alert gets the same gps time and a timevalide of 1; only the id, description,
     * validity and work status differ.
     */
    private static AlertData alert(int id, String desc, boolean valid, int workStatus) {
        AlertData a = new AlertData();
        a.setEventID(id);
        a.setEventDesc(desc);
        a.setValidity(valid);
        a.setWorkStatus(workStatus);
        a.set_dt_gps(1700000000L);
        a.setTimevalide(1);
        return a;
    }

    private static EventData event(String desc, int day, int hour) {
        EventData e = new EventData();
        e.setEventDesc(desc);
        // The creation time is in seconds in the default time zone, on the given day of one fixed
        // month at the given hour.
        e.setCreationTime(new GregorianCalendar(2025, Calendar.MARCH, day, hour, 0).getTimeInMillis() / 1000);
        return e;
    }

    private static void filter(EventAdapter adapter, String query) {
        boolean[] done = {false};
        // Filtering finishes asynchronously; the listener raises the flag that the wait below
        // blocks on.
        adapter.getFilter().filter(query, count -> done[0] = true);
        TestSupport.waitFor(() -> done[0]);
    }

    private static String rowText(RecyclerView list, int position) {
        // The address view holds what a row shows as its main text: the JSON address for JSON
        // descriptions, otherwise the description.
        return ((EventAdapter.EventHolder) list.findViewHolderForAdapterPosition(position)).address.getText().toString();
    }
}
