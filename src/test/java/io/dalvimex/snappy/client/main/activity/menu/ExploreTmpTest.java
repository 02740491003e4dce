package io.dalvimex.snappy.client.main.activity.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

public class ExploreTmpTest extends BackendTestCase {

    static Intent next(Activity a, Class<?> c) {
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            Intent n = shadowOf(a).getNextStartedActivity();
            if (n != null && c.getName().equals(n.getComponent().getClassName())) started.set(n);
            return started.get() != null;
        });
        return started.get();
    }

    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.getVisibility() != View.VISIBLE ? " [hidden]" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() {
        Intent link = new Intent(app, SystemTabActivity.class);
        link.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, new ExternalLinkCommand("s1"));
        SystemTabActivity tabs = Robolectric.buildActivity(SystemTabActivity.class, link).setup().get();
        StoreHomeActivity home = Robolectric.buildActivity(StoreHomeActivity.class, next(tabs, StoreHomeActivity.class)).setup().get();
        waitFor(() -> ((TextView) home.findViewById(R.id.home_store_name)).getText().length() > 0);
        home.findViewById(R.id.store_home_menu_button).performClick();
        Intent mi = next(home, StoreMenuActivity.class);
        System.out.println("INTENT " + mi.getExtras());
        StoreMenuActivity menu = Robolectric.buildActivity(StoreMenuActivity.class, mi).setup().get();
        waitFor(() -> menu.findViewById(R.id.menu_group_tabs) != null && ((TabLayout) menu.findViewById(R.id.menu_group_tabs)).getTabCount() > 0);
        waitFor(() -> menu.findViewById(R.id.menu_group_rv) != null);
        dump(menu.getWindow().getDecorView(), "");
    }
}
