/*
 * Robolectric tests cover joining a store's line from the store home screen. startLineup opens the
 * lineup form and waits for its table categories to load. The form's result tells home whether a
 * lineup was needed. Home then shows either the lineup card or a seating toast. Each test first
 * puts a guest in line, so the wait state depends on which table category the user picks.
 */
package io.dalvimex.snappy.client.main.activity.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreTabTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LineupActivityTest extends StoreTabTestCase {

    private LineupActivity startLineup(StoreHomeActivity home) {
        // The line size row appears only after the store data loads, so the test waits before
        // clicking it.
        waitFor(() -> home.findViewById(R.id.line_size_container).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.line_size_container).performClick();
        LineupActivity lineup = follow(home, LineupActivity.class, 17);
        // The category spinner is filled from the backend; three entries means it has loaded.
        waitFor(() -> ((Spinner) lineup.findViewById(R.id.lineup_table_category)).getCount() == 3);
        return lineup;
    }

    @Test
    public void joinTheLineThenSeeAndLeaveIt() {
        // A guest already holds the first spot, so the user's code is S1-002.
        joinLineAsGuest("s1", 3);
        logIn("4165550130");
        StoreHomeActivity home = openStore("s1");
        LineupActivity lineup = startLineup(home);

        ((Spinner) lineup.findViewById(R.id.lineup_party_size)).setSelection(3);
        ((Spinner) lineup.findViewById(R.id.lineup_table_category)).setSelection(1);
        lineup.<android.widget.EditText>findViewById(R.id.lineup_name).setText("Bo Chen");
        // A short mobile number is marked and nothing is sent.
        lineup.<android.widget.EditText>findViewById(R.id.lineup_mobile).setText("41655501");
        lineup.findViewById(R.id.lineup_join).performClick();
        // The short number sets an error on the field and the form does not finish.
        assertNotNull(lineup.<android.widget.EditText>findViewById(R.id.lineup_mobile).getError());
        assertFalse(lineup.isFinishing());

        lineup.<android.widget.EditText>findViewById(R.id.lineup_mobile).setText("4165550130");
        lineup.findViewById(R.id.lineup_join).performClick();
        waitFor(lineup::isFinishing);
        // The form finishes with lineupNeeded set and, in the same step, starts the detail screen.
        assertTrue(shadowOf(lineup).getResultIntent().getBooleanExtra("lineupNeeded", false));
        Intent detailIntent = shadowOf(lineup).getNextStartedActivity();
        assertEquals(LineupDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        returnResult(home, lineup);
        waitFor(() -> home.findViewById(R.id.lineup_detail_container).getVisibility() == View.VISIBLE);
        assertEquals("S1-002", text(home, R.id.lineup_card_code));
        assertEquals("1", text(home, R.id.lineup_card_position));

        LineupDetailActivity detail = Robolectric.buildActivity(LineupDetailActivity.class, detailIntent).setup().get();
        assertEquals("S1-002", text(detail, R.id.lineup_code));
        assertEquals("1", text(detail, R.id.lineup_position));
        assertEquals("8 min", text(detail, R.id.lineup_wait_time));

        detail.findViewById(R.id.action_bar_delete).performClick();
        // Deleting asks for confirmation, and only OK removes the entry and finishes with
        // RESULT_OK.
        press(OK);
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // After a refresh the line size row shows again, because the user is no longer in line.
        home.onRefresh();
        waitFor(() -> home.findViewById(R.id.line_size_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noWaitForTheChosenTableSizeNeedsNoLineup() {
        joinLineAsGuest("s1", 6);
        logIn("4165550131");
        StoreHomeActivity home = openStore("s1");
        LineupActivity lineup = startLineup(home);

        ((Spinner) lineup.findViewById(R.id.lineup_table_category)).setSelection(0);
        lineup.<android.widget.EditText>findViewById(R.id.lineup_name).setText("Bo Chen");
        lineup.<android.widget.EditText>findViewById(R.id.lineup_mobile).setText("4165550131");
        lineup.findViewById(R.id.lineup_join).performClick();
        waitFor(lineup::isFinishing);
        // The default is true, so this only passes if the form actually put lineupNeeded=false in
        // its result.
        assertFalse(shadowOf(lineup).getResultIntent().getBooleanExtra("lineupNeeded", true));
        returnResult(home, lineup);
        assertEquals(home.getString(R.string.seating_available_for_size), lastToast());
    }
}
