package io.dalvimex.snappy.client.main.activity.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.store.StoreREST;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

public class ExploreTmpTest extends BackendTestCase {

    void selectStore(String id) {
        AtomicReference<StoreREST> store = new AtomicReference<>();
        SnappySingleton.getInstance().getStoreFromStoreId(app, true, id, store::set);
        waitFor(() -> store.get() != null);
        AtomicReference<Boolean> ready = new AtomicReference<>();
        SnappySingleton.getInstance().setStore(app, store.get(), ready::set);
        waitFor(() -> ready.get() != null);
    }

    static void dump(View v, String indent) {
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + (v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " GONE" : " INVIS") + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void rewards() {
        logIn("4165550100");
        selectStore("s1");
        RewardsActivity a = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        dump(a.findViewById(io.dalvimex.snappy.R.id.snappy_view_root), "");
    }
}
