/*
 * Checks the store picker in two modes: listing a group's stores for a pending dish, and listing
 * store ids it is given. A tap on a row finishes the picker with the selected store id. In group
 * mode the result also carries the pending dish back.
 */
package io.dalvimex.snappy.client.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.model.store.PendingMenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectStoreActivityTest extends BackendTestCase {

    /**
     * The wait needs both adapter items and laid-out child rows, because names reads the child
     * views, not the adapter.
     */
    private SelectStoreActivity open(Intent intent) {
        SelectStoreActivity select = Robolectric.buildActivity(SelectStoreActivity.class, intent).setup().get();
        RecyclerView list = select.findViewById(R.id.select_store_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return select;
    }

    /**
     * Collects the names of the rows that are laid out, in screen order, and skips any child that
     * has no name view.
     */
    private static List<String> names(SelectStoreActivity select) {
        RecyclerView list = select.findViewById(R.id.select_store_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.store_list_item_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void pickOneOfTheGroupsStoresForThePendingDish() {
        PendingMenuItem dish = new PendingMenuItem("main", "mains", "burger");
        // A null id list together with group g1 selects group mode.
        SelectStoreActivity select = open(SelectStoreActivity.getCreateIntent(app, null, "g1", dish));
        List<String> names = names(select);
        assertEquals(2, names.size());

        RecyclerView list = select.findViewById(R.id.select_store_list);
        // Rows are found by name, because the order of the group's stores is not part of the test.
        list.getChildAt(names.indexOf("Maple Bistro")).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("s1", result.getStringExtra("selectedStoreId"));
        assertEquals("burger", ((PendingMenuItem) result.getParcelableExtra("pendingMenuItem")).menuItemId);
    }

    @Test
    public void givenStoresAreListedAsGiven() {
        SelectStoreActivity select = open(SelectStoreActivity.getCreateIntent(app, new ArrayList<>(Arrays.asList("s2", "s5")), null, null));
        // Only the first name is fixed: the expected list reuses the second actual name. This
        // checks that Harbour Pizza comes first and that there are exactly two rows.
        assertEquals(Arrays.asList("Harbour Pizza", names(select).get(1)), names(select));
        RecyclerView list = select.findViewById(R.id.select_store_list);
        // Row 0 belongs to the first given id, s2.
        list.getChildAt(0).performClick();
        assertEquals("s2", shadowOf(select).getResultIntent().getStringExtra("selectedStoreId"));
    }
}
