package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

public class StoreHomeActivityTest extends BackendTestCase {

    /** Opens a store as a store link does: the tab screen loads it and starts its home. */
    private StoreHomeActivity openStore(String storeId) {
        Intent link = new Intent(app, SystemTabActivity.class);
        link.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, new ExternalLinkCommand(storeId));
        SystemTabActivity tabs = Robolectric.buildActivity(SystemTabActivity.class, link).setup().get();
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(tabs).getNextStartedActivity();
            if (next != null && StoreHomeActivity.class.getName().equals(next.getComponent().getClassName())) {
                started.set(next);
            }
            return started.get() != null;
        });
        StoreHomeActivity home = Robolectric.buildActivity(StoreHomeActivity.class, started.get()).setup().get();
        waitFor(() -> text(home, R.id.home_store_name).length() > 0);
        return home;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private LineupResultREST joinLineAsGuest(String storeId, int size) {
        LineupREST lineup = new LineupREST();
        lineup.storeId = storeId;
        lineup.name = "Guest";
        lineup.telephone = "4165550199";
        lineup.size = size;
        AtomicReference<LineupResultREST> result = new AtomicReference<>();
        SnappyRESTClient.addToLine(app, lineup, storeId, result::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void showsTheStoreAndTheLineSizesByTableCategory() {
        joinLineAsGuest("s1", 3);
        joinLineAsGuest("s1", 4);
        joinLineAsGuest("s1", 6);

        StoreHomeActivity home = openStore("s1");
        waitFor(() -> home.findViewById(R.id.line_size_container).getVisibility() == View.VISIBLE);

        assertEquals("Maple Bistro", text(home, R.id.home_store_name));
        assertEquals("100 King St W, Toronto", text(home, R.id.home_store_address));
        assertEquals("4.2", text(home, R.id.rating_number));
        assertEquals(home.getString(R.string.store_open), text(home, R.id.home_store_status));
        assertTrue(text(home, R.id.home_store_open_time).length() > 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_home_feedback_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_home_service_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.store_home_bottom_bar).getVisibility());
        assertEquals("1-2 guests", text(home, R.id.lineup_size1_label));
        assertEquals("0", text(home, R.id.lineup_size1));
        assertEquals("2", text(home, R.id.lineup_size2));
        assertEquals("1", text(home, R.id.lineup_size3));
    }
}
