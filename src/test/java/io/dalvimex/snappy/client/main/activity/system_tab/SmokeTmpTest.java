package io.dalvimex.snappy.client.main.activity.system_tab;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTmpTest extends BackendTestCase {
    @Test
    public void smoke() {
        logIn("4165550100");
        SystemTabActivity a = Robolectric.buildActivity(SystemTabActivity.class).setup().get();
        waitFor(() -> true);
        for (int i = 0; i < 50; i++) waitFor(() -> true);
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) != null) System.out.println("STARTED " + next);
        View v = a.findViewById(R.id.system_search_no_results);
        System.out.println("noresults " + (v == null ? null : v.getVisibility()));
    }
}
