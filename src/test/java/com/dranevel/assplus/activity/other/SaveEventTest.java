package com.dranevel.assplus.activity.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.object.EventData;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.AspServer;

/** Events recorded on the phone, with the address of the geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SaveEventTest.FixedGeocoder.class)
public class SaveEventTest {

    static final String ADDRESS = "12 rue des Lilas, 69003 Lyon";

    /** ShadowGeocoder answers per instance only; the app makes its own Geocoder. Null: the lookup fails. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            if (answer == null) throw new IOException("service indisponible");
            return answer;
        }
    }

    private AspServer server;
    private SaveEvent save;
    private final Location here = new Location(LocationManager.GPS_PROVIDER);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        TestSupport.signIn(activity);
        save = new SaveEvent(activity);
        here.setLatitude(45.75);
        here.setLongitude(4.85);
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, ADDRESS);
        FixedGeocoder.answer = Collections.singletonList(address);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savedEventIsListedWithTheGeocoderAddress() throws Exception {
        JSONObject[] json = {null};
        save.creatEventNew(here, "chute", "Demande annulée", "annulée", event -> json[0] = event);
        TestSupport.waitFor(() -> json[0] != null);
        long id = save.saveEventLocal(json[0]);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        List<EventData> events = db.getAllEvent();
        db.close();
        assertEquals(1, events.size());
        EventData event = events.get(0);
        assertEquals(id, event.getEventId());
        assertEquals(ADDRESS, event.getAddress());
        assertEquals(TestSupport.DEVICE + " " + TestSupport.USER + " chute annulée",
                event.getDeviceId() + " " + event.getUser() + " " + event.getEventType() + " " + event.getEventStatus());
    }

    @Test
    public void withoutAnAddressTheCallbackIsStillAnswered() {
        FixedGeocoder.answer = Collections.emptyList();
        assertEquals("", address());
        FixedGeocoder.answer = null;
        assertEquals("", address());
    }

    @Test
    public void eventStatusReadFlagAndDeletion() throws Exception {
        JSONObject json = new JSONObject().put("address", ADDRESS).put("desc", "Demande de rdv")
                .put("lat", 45.75).put("lon", 4.85).put("status", "Initialisé").put("type", "medical");
        long id = save.saveEventLocal(json);
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        assertEquals(30, db.getEventById(id).getIsnew());
        assertEquals(1, db.updateNewEvent(id, 200, "Envoyé"));
        EventData event = db.getEventById(id);
        assertEquals("Envoyé 200 " + ADDRESS, event.getEventStatus() + " " + event.getLastupdateTime() + " " + event.getAddress());
        db.setEventToView(id);
        event = db.getEventById(id);
        assertEquals("lu 0", event.getEventStatus() + " " + event.getIsnew());
        assertTrue(db.deleteEvent(id));
        assertFalse(db.deleteEvent(id));
        assertEquals(0, db.getEventById(id).getEventId());
        db.close();
    }

    private String address() {
        String[] found = {null};
        save.getAddresEvent(here, address -> found[0] = address);
        TestSupport.waitFor(() -> found[0] != null);
        return found[0];
    }
}
