/*
 * Checks DatabaseHandler after TestSupport.signIn has filled the local database from an AspServer.
 * It covers the stored user and asp data, the rule that only one user row exists, and alerts
 * loaded through MainActivity.loadEvents with their group, read and invalid flags. Each test's
 * handler is opened in setUp after sign-in and closed with the server in tearDown. The
 * notification view of events and alerts is built by EventFragment.loadEventList, as the events
 * tab would build it.
 */
package com.dranevel.assplus.activity.other;

import static com.dranevel.assplus.TestSupport.createServerEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.fragment.EventFragment;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.object.AlertData;
import com.dranevel.assplus.object.EventData;
import com.dranevel.assplus.object.UserData;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AspServer;

/** The local database after sign-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private AspServer server;
    private MainActivity activity;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).get();
        TestSupport.signIn(activity);
        db = new DatabaseHandler(activity);
    }

    @After
    public void tearDown() {
        db.close();
        server.stop();
    }

    @Test
    public void userAndAspDataFromTheServerAreReadBack() {
        UserData user = db.getUser();
        // All five fields are joined into one string, so a single assertion shows any field that
        // differs.
        assertEquals("Dupont Martin " + TestSupport.DEVICE + " A+ Claire Dupont,Lucas Dupont",
                user.getName() + " " + user.getFirstname() + " " + user.getImei() + " "
                        + user.gethlfGroupe() + " " + user.getSubscriber());
        assertEquals("0199000101 Service communication",
                db.getAspData().getUrgence1() + " " + db.getAspData().getNamecom1());
    }

    @Test
    public void oneUserIsKept() throws Exception {
        UserData user = db.getUser();
        user.setCity("Paris");
        // Adding the same user twice still leaves one row, as the update count of 1 shows.
        db.addUser(user);
        db.addUser(user);
        assertEquals(1, db.updateUser(user));
        assertEquals("Paris", db.getUser().getCity());
        // an answer that fails to parse keeps the stored user
        new LoadObject(activity).saveUserData(new JSONArray("[{\"account\":\"assplus\",\"user\":\"martin\"}]"));
        assertEquals("Paris", db.getUser().getCity());
        // an empty answer from the server leaves no user
        SaveData.saveUserData(db, new JSONArray());
        assertNull(db.getUser());
        assertEquals(0, db.updateUser(user));
    }

    @Test
    public void alertsFromLoadAllLastEventAreListed() {
        // Events are created on the server with the type and a creation time in dd-MM-yyyy
        // HH:mm:ss form, then pulled into the database by loadEvents.
        createServerEvent(activity, "AGRESSION", "01-03-2025 10:00:00");
        loadEvents();
        List<AlertData> alerts = db.getAllAlert();
        assertEquals(1, alerts.size());
        assertEquals("SOS AGRESSION", alerts.get(0).getEventDesc());
        assertEquals("1 rue de Rivoli, Paris", alerts.get(0).getAddress());
    }

    @Test
    public void alertsOfAGroupAndTheirReadAndInvalidFlags() {
        createServerEvent(activity, "AGRESSION", "01-03-2025 10:00:00");
        createServerEvent(activity, "CHUTE", "01-03-2025 11:00:00");
        loadEvents();
        List<AlertData> alerts = db.getAllAlert();
        // The ids are taken in the order getAllAlert returns them.
        int first = alerts.get(0).getEventID(), second = alerts.get(1).getEventID();
        // The group of the first alert contains only that alert, so the two alerts are in
        // different groups.
        List<AlertData> group = db.getAllAlertInGroup(alerts.get(0).getGroup());
        assertEquals(1, group.size());
        assertEquals(first, group.get(0).getEventID());

        // the events list: newest first, unread until seen, gone once invalidated
        db.setAlertToView(first);
        List<EventData> shown = eventList();
        // After sorting by creation date the second alert comes first; it is still unread (1)
        // while the one set to view shows 0.
        Collections.sort(shown, EventData.Comparators.DTCREATE);
        assertEquals(second + ":1 " + first + ":0", shown.get(0).getEventId() + ":" + shown.get(0).getIsnew()
                + " " + shown.get(1).getEventId() + ":" + shown.get(1).getIsnew());
        // An invalidated alert disappears from the merged list, while the other stays.
        db.invalidateAlert(second);
        shown = eventList();
        assertEquals(1, shown.size());
        assertEquals(first, shown.get(0).getEventId());
    }

    private List<EventData> eventList() {
        return new EventFragment().loadEventList(db.getAllEvent(), db.getAllAlert());
    }

    private void loadEvents() {
        boolean[] done = {false};
        // The callback only raises a flag; the wait below blocks until the events have been
        // fetched and stored.
        activity.loadEvents(result -> done[0] = true);
        TestSupport.waitFor(() -> done[0]);
    }
}
