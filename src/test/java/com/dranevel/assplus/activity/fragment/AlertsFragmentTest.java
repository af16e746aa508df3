/*
 * Runs one long scenario on the alerts tab of a signed-in MainActivity. Two events are created on
 * an AspServer, pulled into the local DatabaseHandler and listed. One is then removed by a left
 * swipe, the other is opened on MapFragment, and deleting an alert the server no longer holds is
 * shown to fail with a dialog. Each step relies on the database, list and server contents left by
 * the step before, so the order cannot change. pull fires the refresh listener by reflection,
 * while swipeLeft builds a drag from touch events it feeds to the RecyclerView.
 */
package com.dranevel.assplus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AspServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    private AspServer server;
    private MainActivity activity;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void alertsAreListedRefreshedOpenedOnTheMapAndDeletedBySwipe() throws Exception {
        server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        activity = TestSupport.signedInMain();
        // The later checks rely on AGRESSION sitting at list position 0 and CHUTE after it.
        TestSupport.createServerEvent(activity, "AGRESSION", "01-03-2025 10:00:00");
        TestSupport.createServerEvent(activity, "CHUTE", "01-03-2025 11:00:00");
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_alerts);
        // The alerts layout is polled for before any of its views are looked up.
        TestSupport.waitFor(() -> activity.findViewById(R.id.swipe_container) != null);
        TextView header = activity.findViewById(R.id.header);

        // one pull downloads the alerts into the database, the screen's reload lists them
        pull();
        DatabaseHandler db = new DatabaseHandler(activity);
        // The download lands in the database some time after the pull, so the stored count is
        // awaited first.
        TestSupport.waitFor(() -> db.getAllAlert().size() == 2);
        // Advances the main looper by ten seconds, running any task posted with a delay up to that
        // long before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        RecyclerView list = activity.findViewById(R.id.recycler_view_device);
        // The header shows the alert count in parentheses, so with two stored alerts it must read
        // (2).
        TestSupport.waitFor(() -> "Liste des Alertes (2)".contentEquals(header.getText()));
        // A bound holder at position 1 shows that both rows were laid out, which the long press
        // and the swipe below need.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // a long press reloads the list: it still shows both alerts
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(2, list.getAdapter().getItemCount());
        db.close();

        // Swiping row 0 must remove AGRESSION both from the list and from the server's event dump
        // read below.
        swipeLeft(list, 0);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        String left = TestSupport.serverEvents(activity);
        assertFalse(left.contains("SOS AGRESSION"));
        assertTrue(left.contains("SOS CHUTE"));

        // Clicking the remaining row opens MapFragment, whose description and position text must
        // come from the CHUTE event.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MapFragment);
        assertEquals("SOS CHUTE", ((TextView) activity.findViewById(R.id.map_description)).getText().toString());
        assertEquals("Position : 48.85, 2.35", ((TextView) activity.findViewById(R.id.map_position)).getText().toString());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The list is looked up again after the pop, so the swipe below targets the view now
        // shown.
        RecyclerView back = activity.findViewById(R.id.recycler_view_device);

        // an alert the server no longer holds: the deletion is reported as failed
        activity.updateAlertServer("delete", 2);
        TestSupport.waitFor(() -> !TestSupport.serverEvents(activity).contains("SOS CHUTE"));
        swipeLeft(back, 0);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Problème de suppression de la ligne.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the phone keeps it until a pull downloads the server's list, the next pull shows that
        pull();
        TestSupport.waitFor(() -> db.getAllAlert().isEmpty());
        // The header is asserted with no wait after this second pull, so the refresh must update
        // it within the listener call itself.
        pull();
        assertEquals("Aucune Alerte", ((TextView) activity.findViewById(R.id.header)).getText().toString());
    }

    /** Pull-to-refresh: the listener the gesture ends in (its spinner animation needs drawing). */
    private void pull() throws Exception {
        // The listener sits in a private field, so this lookup depends on the library's internal
        // name and throws NoSuchFieldException if that name changes.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
    }

    /** Drags a finger from the right edge of the row to the left edge. */
    public static void swipeLeft(RecyclerView list, int position) {
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The drag runs along the row's vertical centre, from 5 px inside the right edge of the
        // list to 5 px inside its left edge.
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0));
        // Ten moves 20 ms apart, each a tenth of w - 10; for a 1000 px list, x goes 995, 896, 797
        // and on down to 5 at i = 10.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w - 5 - (w - 10) * i / 10, y, 0));
        // The finger lifts at x = 5 at 220 ms, and two seconds of looper time then run any
        // main-thread work the swipe posted.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
