/*
 * Exercises SaveEvent with the FixedGeocoder shadow in place. creatEventNew builds an event JSON
 * with the geocoded address and hands it to a callback. saveEventLocal writes a JSON to the
 * database and returns its row id. getAddresEvent reports an address through a callback. Setup
 * signs in first, so the device id and user are stored before events are built. DatabaseHandler
 * then reads back the status, the read flag and the deletion.
 */
package com.dranevel.assplus.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.object.EventData;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AspServer;

/** Events recorded on the phone, with the address of the geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class SaveEventTest {

    private AspServer server;
    private SaveEvent save;
    /**
     * Set in setUp to the same coordinates the other tests use; it is passed to every SaveEvent
     * call here.
     */
    private final Location here = new Location(LocationManager.GPS_PROVIDER);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        TestSupport.signIn(activity);
        save = new SaveEvent(activity);
        here.setLatitude(45.75);
        here.setLongitude(4.85);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedEventIsListedWithTheGeocoderAddress() throws Exception {
        JSONObject[] json = {null};
        // The callback may run on another thread, so the event is handed back through a
        // one-element array and waited for.
        save.creatEventNew(here, "chute", "Demande annulée", "annulée", event -> json[0] = event);
        TestSupport.waitFor(() -> json[0] != null);
        // The returned row id is the event id that getAllEvent reports below.
        long id = save.saveEventLocal(json[0]);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        List<EventData> events = db.getAllEvent();
        db.close();
        assertEquals(1, events.size());
        EventData event = events.get(0);
        assertEquals(id, event.getEventId());
        assertEquals(TestSupport.ADDRESS, event.getAddress());
        // The device id and user are not in the JSON; they come from the signed-in state.
        assertEquals(TestSupport.DEVICE + " " + TestSupport.USER + " chute annulée",
                event.getDeviceId() + " " + event.getUser() + " " + event.getEventType() + " " + event.getEventStatus());
    }

    @Test
    public void withoutAnAddressTheCallbackIsStillAnswered() {
        // An empty answer and a null answer from the geocoder both give an empty string, and the
        // callback is still called, so the wait in address() ends.
        TestSupport.FixedGeocoder.answer = Collections.emptyList();
        assertEquals("", address());
        TestSupport.FixedGeocoder.answer = null;
        assertEquals("", address());
    }

    @Test
    public void eventStatusReadFlagAndDeletion() throws Exception {
        JSONObject json = new JSONObject().put("address", TestSupport.ADDRESS).put("desc", "Demande de rdv")
                .put("lat", 45.75).put("lon", 4.85).put("status", "Initialisé").put("type", "medical");
        long id = save.saveEventLocal(json);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // An event saved locally starts with an isnew value of 30.
        assertEquals(30, db.getEventById(id).getIsnew());
        // One row is updated: the status becomes Envoyé and the last update time becomes 200,
        // while the address is kept.
        assertEquals(1, db.updateNewEvent(id, 200, "Envoyé"));
        EventData event = db.getEventById(id);
        assertEquals("Envoyé 200 " + TestSupport.ADDRESS, event.getEventStatus() + " " + event.getLastupdateTime() + " " + event.getAddress());
        db.setEventToView(id);
        event = db.getEventById(id);
        // Setting the event to view changes its status to lu and its isnew value to 0.
        assertEquals("lu 0", event.getEventStatus() + " " + event.getIsnew());
        assertTrue(db.deleteEvent(id));
        // A second delete finds no row and returns false.
        assertFalse(db.deleteEvent(id));
        // Reading a deleted id gives an event whose id is 0 rather than null.
        assertEquals(0, db.getEventById(id).getEventId());
        db.close();
    }

    private String address() {
        String[] found = {null};
        save.getAddresEvent(here, address -> found[0] = address);
        // Only null means no answer yet, so an empty address still ends the wait.
        TestSupport.waitFor(() -> found[0] != null);
        return found[0];
    }
}
