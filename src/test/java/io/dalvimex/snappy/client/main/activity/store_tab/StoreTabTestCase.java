package io.dalvimex.snappy.client.main.activity.store_tab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.R;
import io.dalvimex.snappy.client.main.activity.system_tab.SystemTabActivity;
import io.dalvimex.snappy.client.model.ExternalLinkCommand;
import io.dalvimex.snappy.client.model.lineup.LineupREST;
import io.dalvimex.snappy.client.model.lineup.LineupResultREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** Opens stores as the app does and reads the screens of the store tab. */
public abstract class StoreTabTestCase extends BackendTestCase {

    /** Opens a store as a store link does: the tab screen loads it and starts its home. */
    protected StoreHomeActivity openStore(String storeId) {
        return openStore(new ExternalLinkCommand(storeId));
    }

    protected StoreHomeActivity openStore(ExternalLinkCommand command) {
        Intent link = new Intent(app, SystemTabActivity.class);
        link.putExtra(SystemTabActivity.INTENT_EXTERNAL_LINK_COMMAND_KEY, command);
        SystemTabActivity tabs = start(SystemTabActivity.class, link);
        StoreHomeActivity home = start(StoreHomeActivity.class, started(tabs, StoreHomeActivity.class));
        waitFor(() -> text(home, R.id.home_store_name).length() > 0 && !loading(home));
        return home;
    }

    /** Starts the activity a screen asked for, after checking its class and request code. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type, int requestCode) {
        T activity = start(type, started(from, type, requestCode));
        waitFor(() -> !loading(activity));
        return activity;
    }

    /** Hands a finished screen's result back to the one that started it. */
    protected static void returnResult(Activity from, Activity finished) {
        assertEquals(true, finished.isFinishing());
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** True while the screen shows its loading overlay (loading_view on top of snappy_view_root). */
    protected static boolean loading(Activity a) {
        ViewGroup root = a.findViewById(R.id.snappy_view_root);
        for (int i = 0; root != null && i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() == 1
                    && ((FrameLayout) child).getChildAt(0) instanceof FrameLayout
                    && ((FrameLayout) ((FrameLayout) child).getChildAt(0)).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Another party joins the line, as a guest with the app would. */
    protected LineupResultREST joinLineAsGuest(String storeId, int size) {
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
}
