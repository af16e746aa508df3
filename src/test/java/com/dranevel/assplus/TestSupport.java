package com.dranevel.assplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dranevel.assplus.activity.other.AppConfig;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.SessionManager;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.settings.PreferenceHelper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.AspServer;

/** Starts the stand-in server for a test and signs the seed user in, as the app does. */
public final class TestSupport {

    public static final String ACCOUNT = "assplus";
    public static final String USER = "martin";
    public static final String PASSWORD = "motdepasse";
    public static final String DEVICE = "351234567890123";

    private TestSupport() {
    }

    /** A stand-in server on a free loopback port, which the app's settings point at. */
    public static AspServer startServer(Context context) throws Exception {
        AspServer server = new AspServer(0, Paths.get("stubs/aspserver.properties"));
        server.start();
        String host = "http://localhost:" + server.getPort();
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
        PreferenceHelper.getInstance(activity).userLogin(new LoggedInUser(ACCOUNT, USER, PASSWORD, DEVICE));
        final boolean[] done = {false};
        com.dranevel.assplus.network.Connected.userLogin(activity, ACCOUNT, USER, PASSWORD, DEVICE, result -> done[0] = true);
        waitFor(() -> done[0]);
        new SessionManager(activity).createLoginSession(USER, ACCOUNT, true);
        LoadObject loadObject = new LoadObject(activity);
        loadObject.loadData("aspData", "");
        loadObject.loadData("userData", DEVICE);
        DatabaseHandler db = new DatabaseHandler(activity);
        waitFor(() -> db.getUser() != null && db.getAspData() != null);
        db.close();
    }

    /** Runs the main looper until the condition holds; the network answers on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }
}
