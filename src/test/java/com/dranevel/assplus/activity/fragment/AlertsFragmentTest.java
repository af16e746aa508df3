package com.dranevel.assplus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dranevel.assplus.R;
import com.dranevel.assplus.TestSupport;
import com.dranevel.assplus.activity.MainActivity;
import com.dranevel.assplus.activity.other.DatabaseHandler;
import com.dranevel.assplus.network.LoadObject;
import com.dranevel.assplus.network.VolleyCallBack;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AspServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    private AspServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        TestSupport.signIn(c.get());
        activity = c.setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alertsAreListedRefreshedOpenedOnTheMapAndDeletedBySwipe() throws Exception {
        createServerEvent(activity, "AGRESSION", "01-03-2025 10:00:00");
        createServerEvent(activity, "CHUTE", "01-03-2025 11:00:00");
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_alerts);
        TestSupport.waitFor(() -> activity.findViewById(R.id.swipe_container) != null);
        TextView header = activity.findViewById(R.id.header);
        assertEquals("Aucune Alerte", header.getText().toString());

        // the first pull downloads the alerts into the database, the list shows them on the next
        pull();
        DatabaseHandler db = new DatabaseHandler(activity);
        TestSupport.waitFor(() -> db.getAllAlert().size() == 2);
        pull();
        RecyclerView list = activity.findViewById(R.id.recycler_view_device);
        assertEquals("Liste des Alertes (2)", header.getText().toString());
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MapFragment);
        assertEquals("SOS CHUTE", ((TextView) activity.findViewById(R.id.map_description)).getText().toString());
        assertEquals("2025-03-01 11:00:00", ((TextView) activity.findViewById(R.id.map_date)).getText().toString());
        assertEquals("Position : 48.85, 2.35", ((TextView) activity.findViewById(R.id.map_position)).getText().toString());

        activity.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView back = activity.findViewById(R.id.recycler_view_device);
        TestSupport.waitFor(() -> back.findViewHolderForAdapterPosition(0) != null);
        swipeLeft(back, 0);
        TestSupport.waitFor(() -> back.getAdapter().getItemCount() == 1);
        String left = serverEvents(activity);
        assertFalse(left.contains("SOS AGRESSION"));
        assertTrue(left.contains("SOS CHUTE"));

        // an alert the server no longer holds: the deletion is reported as failed
        activity.updateAlertServer("delete", 2);
        TestSupport.waitFor(() -> !serverEvents(activity).contains("SOS CHUTE"));
        swipeLeft(back, 0);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        pull();
        assertEquals("Aucune Alerte", ((TextView) activity.findViewById(R.id.header)).getText().toString());
    }

    /** Pull-to-refresh: the listener the gesture ends in (its spinner animation needs drawing). */
    private void pull() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
    }

    /** Drags a finger across the view, as the user does to swipe a row or pull to refresh. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void swipeLeft(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, list.getWidth() - 5, y, 5, y);
    }

    /** Posts an SOS event to the server as SosFragment does. */
    public static void createServerEvent(Activity a, String type, String timestamp) {
        HashMap<String, String> p = new HashMap<>();
        p.put("page_cmd", "fn_events");
        p.put("cmd", "create_event_data");
        p.put("device_id", TestSupport.DEVICE);
        p.put("lat", "48.85");
        p.put("lon", "2.35");
        p.put("alarm_type", type);
        p.put("timestamp", timestamp);
        p.put("address", "1 rue de Rivoli, Paris");
        String[] answer = {null};
        new LoadObject(a).updateObjectData(p, new VolleyCallBack() {
            public void onSuccess(Object result) { answer[0] = result.toString(); }
            public void onError(String message) { answer[0] = message; }
        });
        TestSupport.waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("\"key\""));
    }

    /** The account's events on the server, as the app loads them. */
    public static String serverEvents(Activity a) {
        String[] answer = {null};
        new LoadObject(a).loadEventData("load_all_last_event", new VolleyCallBack() {
            public void onSuccess(Object result) { answer[0] = result.toString(); }
            public void onError(String message) { }
        });
        TestSupport.waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
