package io.dalvimex.snappy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import io.dalvimex.snappy.backend.BackendServer;
import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.model.user.UserREST;
import io.dalvimex.snappy.util.SnappyRESTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
}
