/*
 * Binds three different EventData items into one EventHolder in turn, as a RecyclerView does when
 * it reuses a row, and checks that no view state from one item leaks into the next. A set-up
 * SettingsActivity supplies the context the adapter inflates its rows with.
 */
package com.dranevel.assplus.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.dranevel.assplus.activity.SettingsActivity;
import com.dranevel.assplus.object.EventData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rows of the notifications list, bound again and again as the list recycles them. */
@RunWith(RobolectricTestRunner.class)
public class EventAdapterTest {

    @Test
    public void aRecycledRowShowsEachItemAsItsOwn() {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        long now = System.currentTimeMillis() / 1000;
        // The last constructor argument carries a picture URL, which makes the row show its image
        // view.
        EventData photo = new EventData("351234567890123", "martin", "Message", "Photo du plateau", "reçu",
                now, now, 45.75, 4.85, "https://example.org/photo.jpg");
        // The description is a JSON object, and the row shows the address field from it instead of
        // the raw text.
        EventData event = new EventData("351234567890123", "martin", "depanneur",
                "{\"category\":4,\"desc\":\"Demande dépanneur\",\"address\":\"12 rue des Lilas\",\"status\":\"\"}",
                "Initialisé", now, now, 45.75, 4.85, "");
        // The description starts with a brace but is not a JSON object.
        EventData braces = new EventData("351234567890123", "martin", "chute", "{urgent} chute dans l'escalier",
                "reçu", now, now, 45.75, 4.85, "");
        EventAdapter adapter = new EventAdapter(activity, new ArrayList<>(Arrays.asList(photo, event, braces)), null, null);
        // A plain FrameLayout serves as parent, and view type 0 is used for every position.
        EventAdapter.EventHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.image.getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals("12 rue des Lilas", row.address.getText().toString());
        // The image is hidden again for an item without a picture, so the previous bind's
        // visibility is reset.
        assertEquals(View.INVISIBLE, row.image.getVisibility());
        // a description that only starts like JSON is a message
        adapter.onBindViewHolder(row, 2);
        assertEquals("{urgent} chute dans l'escalier", row.address.getText().toString());
    }
}
