package io.dalvimex.snappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the backend stand-in: a fresh backend on a free
 * port for each test, snappy.server pointed at it, and a fresh SnappySingleton (Robolectric keeps
 * static state between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty("snappy.server", backend.getBaseUrl());
        BackendServer.setPaymentsSucceed(false);
        app = RuntimeEnvironment.getApplication();
        resetSingleton();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("snappy.server");
    }

    /** Drops the in-memory session, as a new process would, and restores it from preferences. */
    protected void restartProcess() throws Exception {
        resetSingleton();
        SnappySingleton.getInstance().init(app);
    }

    private static void resetSingleton() throws Exception {
        Field instance = SnappySingleton.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Logs in by mobile with the code the backend "sent by SMS", as the login screens do. */
    protected UserREST logIn(String mobile) {
        AtomicReference<Object> sent = new AtomicReference<>();
        SnappyRESTClient.loginWithMobile(app, mobile, null, v -> sent.set(true), sent::set);
        waitFor(() -> sent.get() != null);
        AtomicReference<UserREST> user = new AtomicReference<>();
        SnappyRESTClient.loginWithMobileAndVerificationCode(app, mobile, backend.smsSentTo(mobile), user::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> user.get() != null);
        SnappySingleton.getInstance().setUser(app, user.get());
        return user.get();
    }

    /** Runs the main looper until the condition holds (callbacks of network calls arrive there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Lets animations, scrolls and delayed posts run to their end. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one starts that is of the given class. */
    protected static Intent started(Activity from, Class<?> type) {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            // Others are passed over (a splash), also intents without a component (a permission request).
            if (next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                found.set(next);
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The next activity the given one started for a result, asserting its class and request code. */
    protected static Intent started(Activity from, Class<?> to, int requestCode) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        assertEquals(to.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;

    /** Presses a button of the dialog on top (androidx or framework AlertDialog), waiting for it if none shows yet. */
    protected static void press(int which) {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
