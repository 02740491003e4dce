/*
 * Checks SnappyRESTClient's store lookup, store search and two-step mobile login against the test
 * backend. Each request takes a success and an error callback, and both write into atomic holders.
 * The test thread then blocks in waitFor until the expected holder is filled, and only then
 * asserts. A callback for the branch that must not happen throws AssertionError, so a wrong
 * outcome fails the test instead of leaving the wait to time out.
 */
package io.dalvimex.snappy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import io.dalvimex.snappy.BackendTestCase;
import io.dalvimex.snappy.client.main.activity.system_tab.StoreSearchCriteria;
import io.dalvimex.snappy.client.model.ErrorREST;
import io.dalvimex.snappy.client.model.store.StoreREST;
import io.dalvimex.snappy.client.model.store.StoreSearch;
import io.dalvimex.snappy.client.model.user.UserREST;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The backend stand-in answers through the app's own REST client. */
public class SnappyRESTClientTest extends BackendTestCase {

    @Test
    public void fetchesAStoreAndReportsAnUnknownOneAs404() {
        // The holder stays null until the success callback fires, and waitFor's condition relies
        // on that.
        AtomicReference<StoreREST> store = new AtomicReference<>();
        SnappyRESTClient.getStore(app, true, "s1", store::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> store.get() != null);
        assertEquals("s1", store.get().getStoreId());
        assertFalse(store.get().getName().isEmpty());

        AtomicReference<ErrorREST> error = new AtomicReference<>();
        // Success would mean the unknown id was found, so that callback fails the test; only the
        // error path may fill the holder.
        SnappyRESTClient.getStore(app, true, "no-such-store", s -> {
            throw new AssertionError("found");
        }, error::set);
        waitFor(() -> error.get() != null);
        assertEquals(404, error.get().statusCode);
    }

    @Test
    public void searchesStoresByTextAndPages() {
        StoreSearchCriteria criteria = new StoreSearchCriteria();
        criteria.setQueryString("pizza");
        StoreSearch search = new StoreSearch(app);
        search.setSearch(criteria);
        // Asks for results 1 to 10; the backend has a single match ("s2"), so one store comes
        // back.
        search.from = 1;
        search.to = 10;
        AtomicReference<StoreREST[]> stores = new AtomicReference<>();
        // Starts at -1, which is also getHeaderIntValue's fallback here, so a missing
        // Response-Size header shows as -1 rather than 0.
        AtomicInteger total = new AtomicInteger(-1);
        SnappyRESTClient.searchForStore(app, search, (result, headers, status) -> {
            total.set(SnappyRESTClient.getHeaderIntValue(headers, "Response-Size", -1));
            stores.set(result);
        }, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> stores.get() != null);
        assertEquals(1, stores.get().length);
        assertEquals("s2", stores.get()[0].getStoreId());
        assertEquals(1, total.get());
    }

    @Test
    public void mobileLoginTakesOnlyTheCodeTheBackendSent() {
        String mobile = "4165550123";
        AtomicReference<Object> sent = new AtomicReference<>();
        // Success stores true and an error stores the ErrorREST, so either outcome ends the wait;
        // whether a code was really sent is checked through smsSentTo just below.
        SnappyRESTClient.loginWithMobile(app, mobile, null, v -> sent.set(true), sent::set);
        waitFor(() -> sent.get() != null);
        String code = backend.smsSentTo(mobile);
        assertNotNull(code);

        AtomicReference<ErrorREST> refused = new AtomicReference<>();
        // Picks a code that is sure to differ from the one sent: "1111" if the real code is
        // "0000", otherwise "0000".
        SnappyRESTClient.loginWithMobileAndVerificationCode(app, mobile, code.equals("0000") ? "1111" : "0000",
                u -> {
                    throw new AssertionError("logged in");
                }, refused::set);
        waitFor(() -> refused.get() != null);
        assertEquals(400, refused.get().statusCode);

        AtomicReference<UserREST> user = new AtomicReference<>();
        // The code the backend sent must log the user in, with the account bound to this number
        // and carrying an access token.
        SnappyRESTClient.loginWithMobileAndVerificationCode(app, mobile, code, user::set, e -> {
            throw new AssertionError(e.getMessage());
        });
        waitFor(() -> user.get() != null);
        assertEquals(mobile, user.get().getTelephone());
        assertNotNull(user.get().getAccessToken());
    }
}
