/*
 * Checks that the application class named in the manifest is ClientApplication with a WeChat API
 * object, and that state survives a simulated process restart. The logged-in user, the chosen
 * store and its order are saved to preferences and read back by restartProcess. Clearing the user
 * before the restart keeps the app logged out afterwards.
 */
package io.dalvimex.snappy.client.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.user.UserREST;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class SessionRestoreTest extends BackendTestCase {

    @Test
    public void applicationFromManifestIsClientApplication() {
        assertTrue(app instanceof ClientApplication);
        assertNotNull(((ClientApplication) app).getWXApi());
    }

    @Test
    public void loggedInUserStoreAndOrderSurviveARestart() throws Exception {
        UserREST user = logIn("4165550100");
        AtomicReference<StoreREST> store = new AtomicReference<>();
        SnappySingleton.getInstance().getStoreFromStoreId(app, true, "s1", store::set);
        waitFor(() -> store.get() != null);
        AtomicReference<Boolean> ready = new AtomicReference<>();
        // setStore reports through a callback once the store is applied, so the test waits for it
        // before saving.
        SnappySingleton.getInstance().setStore(app, store.get(), ready::set);
        waitFor(() -> ready.get() != null);
        // Persisting to preferences explicitly here is what restartProcess later restores from.
        SnappySingleton.save(app);

        restartProcess();

        assertEquals(user.getId(), SnappySingleton.getUser().getId());
        assertEquals(user.getAccessToken(), SnappySingleton.getUser().getAccessToken());
        assertEquals("s1", SnappySingleton.getStore().getStoreId());
        // The order is not set by the test; it comes back as part of the saved store state.
        assertNotNull(SnappySingleton.getOrder());
    }

    @Test
    public void loggedOutUserStaysLoggedOutAfterARestart() throws Exception {
        logIn("4165550101");
        // Setting a null user is how the app logs out.
        SnappySingleton.getInstance().setUser(app, null);

        restartProcess();

        assertNull(SnappySingleton.getUser());
    }
}
