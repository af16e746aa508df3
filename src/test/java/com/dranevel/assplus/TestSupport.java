package com.dranevel.assplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.network.SessionManager;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.UserData;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.AspServer;

/** Starts the stand-in server for a test and signs the seed user in, as the app does. */
public final class TestSupport {

    public static final String ACCOUNT = "assplus";
    public static final String USER = "martin";
    public static final String PASSWORD = "motdepasse";
    public static final String DEVICE = "351234567890123";

    private TestSupport() {
    }

    public static final String ADDRESS = "12 rue des Lilas, 69003 Lyon";

    /**
     * ShadowGeocoder answers per instance only, and the app makes its own Geocoder off the main
     * thread: this shadow answers every Geocoder (@Config(shadows = ...)). Null: the lookup fails.
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        public static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            // A null answer makes every lookup fail with an IOException.
            if (answer == null) throw new IOException("service indisponible");
            return answer;
        }
    }

    /**
     * The phone's SMS service for every test (robolectric.properties): ShadowSmsManager keeps only
     * the last SMS, this one keeps every one; the host has no service to split a text, this one
     * cuts it into parts of 70 characters.
     */
    @Implements(SmsManager.class)
    public static class AllSmsManager extends ShadowSmsManager {
        public static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String to, String centre, String text, PendingIntent sentPI, PendingIntent deliveredPI) {
            // Each message is recorded as "recipient text", in sending order.
            sent.add(to + " " + text);
            super.sendTextMessage(to, centre, text, sentPI, deliveredPI);
        }

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            // Parts of at most 70 characters: 150 characters give 70, 70 and 10, and an empty text
            // gives no parts.
            for (int i = 0; i < text.length(); i += 70) parts.add(text.substring(i, Math.min(text.length(), i + 70)));
            return parts;
        }

        /** A text sent in parts is kept too, as the one text the recipient's phone joins. */
        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String centre, ArrayList<String> parts,
                                                ArrayList<PendingIntent> sentPIs, ArrayList<PendingIntent> deliveredPIs) {
            super.sendMultipartTextMessage(to, centre, parts, sentPIs, deliveredPIs);
            // The joined text also goes through sendTextMessage above with no intents, so sent
            // gets the whole text and the last message of the parent shadow becomes the joined
            // text.
            sendTextMessage(to, centre, String.join("", parts), null, null);
        }
    }

    /** A stand-in server on a free loopback port, which the app's settings point at. */
    public static AspServer startServer(Context context) throws Exception {
        // The answer is static, so every Geocoder answers ADDRESS until a test sets it otherwise.
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, ADDRESS);
        FixedGeocoder.answer = Collections.singletonList(address);
        // Port 0 lets the server take a free port; getPort gives the real one only after start.
        AspServer server = new AspServer(0, Paths.get("stubs/aspserver.properties"));
        server.start();
        String host = "http://localhost:" + server.getPort();
        // The server URL and the host preference are both set to the same host.
        AppConfig.URL_SERVER = host;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_host_name", host)
                .putString("key_compte_name", ACCOUNT)
                .putString("key_user_name", USER)
                .putString("key_password", PASSWORD)
                .putString("key_deviceId", DEVICE)
                .commit();
        return server;
    }

    /** Signs in as SettingsActivity does and waits for the user and ASP data in the database. */
    public static void signIn(Activity activity) {
        // The credentials go to preferences before the sign-in request.
        PreferenceHelper.getInstance(activity).userLogin(new LoggedInUser(ACCOUNT, USER, PASSWORD, DEVICE));
        final boolean[] done = {false};
        // The reply is not checked; only its arrival is awaited.
        com.dranevel.assplus.network.Connected.userLogin(activity, ACCOUNT, USER, PASSWORD, DEVICE, result -> done[0] = true);
        waitFor(() -> done[0]);
        new SessionManager(activity).createLoginSession(USER, ACCOUNT, true);
        LoadObject loadObject = new LoadObject(activity);
        // aspData is loaded with an empty argument, userData with the device id.
        loadObject.loadData("aspData", "");
        loadObject.loadData("userData", DEVICE);
        DatabaseHandler db = new DatabaseHandler(activity);
        // The loads answer on other threads; the wait ends only once both rows are stored.
        waitFor(() -> db.getUser() != null && db.getAspData() != null);
        db.close();
    }

    /** MainActivity as the app starts it, once the seed user has signed in. */
    public static MainActivity signedInMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The sign-in runs on the activity before setup, so MainActivity is created already signed
        // in.
        signIn(controller.get());
        return controller.setup().get();
    }

    /** The phone of the request screens: a last known place, a ready SIM, call and SMS allowed. */
    public static void readyPhone(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.75);
        here.setLongitude(4.85);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** The screen shown in MainActivity's frame, checked to be of the given type. */
    public static Fragment shown(MainActivity activity, Class<?> type) {
        // One looper pass first, so fragment commits posted by the app are queued before
        // executePendingTransactions applies them.
        waitFor(() -> true);
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals(type, fragment.getClass());
        return fragment;
    }

    /** The user stored on the phone. */
    public static UserData localUser(Context context) {
        DatabaseHandler db = new DatabaseHandler(context);
        UserData user = db.getUser();
        db.close();
        return user;
    }

    /** The user as the server now sends it, loaded by the app's own path into the local DB. */
    public static UserData reloadUserFromServer(Context context) {
        DatabaseHandler db = new DatabaseHandler(context);
        // The old row is deleted first, so the wait below can end only when the new load arrives.
        db.deleteAllUser();
        new LoadObject(context).loadData("userData", DEVICE);
        waitFor(() -> db.getUser() != null);
        UserData user = db.getUser();
        db.close();
        return user;
    }

    /** Runs the main looper until the condition holds; the network answers on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // A limit of 15 s. Each round runs the main looper's tasks, then sleeps so the network
        // threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Posts an SOS event to the server as SosFragment does. */
    public static void createServerEvent(Activity a, String type, String timestamp) {
        // Keys and values alternate, so the array must keep an even length, or the loop below
        // reads past its end.
        String[] kv = {"page_cmd", "fn_events", "cmd", "create_event_data", "device_id", DEVICE, "lat", "48.85",
                "lon", "2.35", "alarm_type", type, "timestamp", timestamp, "address", "1 rue de Rivoli, Paris"};
        HashMap<String, String> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        String[] answer = {null};
        new LoadObject(a).updateObjectData(p, new VolleyCallBack() {
            public void onSuccess(Object result) { answer[0] = result.toString(); }
            public void onError(String message) { answer[0] = message; }
        });
        waitFor(() -> answer[0] != null);
        // Success means the reply holds a "key" field; on failure the reply itself is the
        // assertion message.
        assertTrue(answer[0], answer[0].contains("\"key\""));
    }

    /** The account's events on the server, as the app loads them. */
    public static String serverEvents(Activity a) {
        String[] answer = {null};
        new LoadObject(a).loadEventData("load_all_last_event", new VolleyCallBack() {
            public void onSuccess(Object result) { answer[0] = result.toString(); }
            // Errors are dropped, so a failing load ends in waitFor's timeout.
            public void onError(String message) { }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
