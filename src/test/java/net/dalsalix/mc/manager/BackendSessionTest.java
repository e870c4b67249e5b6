/*
 * Exercises log-in, log-out, token refresh and the retry after HTTP 429 through the
 * TapkeyServiceFactory's managers, against a StandInBackend started fresh for each test. The
 * TokenRefresher handed to the factory records which users were refreshed and which failed.
 * backend.getRequestLog lets the tests assert the exact sequence of HTTP calls.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.TestSupport.await;

import android.os.SystemClock;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.UserManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;
import standin.StandInSettings;
import testutil.TestSupport;

/** Log-in, token refresh and rate limiting through the factory's user manager against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendSessionTest {

    private static final String ALICE = "user-alice";

    private StandInBackend backend;
    private TestSupport.TokenRefresher refresher;
    private TapkeyServiceFactory factory;

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        // The refresher holds the token it hands out when the factory asks for a refresh; the
        // third test clears its tokens so that the refresh fails.
        refresher = new TestSupport.TokenRefresher("alice-token-2");
        factory = TestSupport.factoryBuilder(backend.getBaseUri()).setTokenRefreshHandler(refresher).build();
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void logsInListsAndLogsOut() throws Exception {
        UserManager users = factory.getUserManager();

        assertEquals(ALICE, await(users.logInAsync("alice-token-1", CancellationTokens.None)));
        assertEquals(Collections.singletonList(ALICE), users.getUsers());
        // Logging in registers exactly one mobile for ALICE on the backend.
        assertEquals(1, backend.getMobileIds(ALICE).size());

        await(users.logOutAsync(ALICE, CancellationTokens.None));
        assertTrue(users.getUsers().isEmpty());
    }

    @Test
    public void refusedTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        // Swapping in a token the backend refuses makes the next call get a 401.
        factory.getUserManager().updateAccessToken(ALICE, "alice-token-expired");

        assertEquals(1, await(factory.getUserGrantManager().fetchUserGrantsAsync(ALICE, CancellationTokens.None)).size());
        assertEquals(Collections.singletonList(ALICE), refresher.refreshed);
        assertTrue(refresher.failed.isEmpty());
        // The entries from index 2 onward follow the log-in's requests. There is one 401, then one
        // 200 after the refresh, so the call was retried exactly once.
        assertEquals(Arrays.asList("GET /api/v1/Users/user-alice/UserGrants 401", "GET /api/v1/Users/user-alice/UserGrants 200"),
                backend.getRequestLog().subList(2, 4));
    }

    @Test
    public void failedRefreshReachesOnRefreshFailed() throws Exception {
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        factory.getUserManager().updateAccessToken(ALICE, "alice-token-expired");
        // With no token left to hand out, the refresh fails, and the 401 surfaces as a
        // TkException.
        refresher.tokens.clear();

        try {
            await(factory.getUserGrantManager().fetchUserGrantsAsync(ALICE, CancellationTokens.None));
            fail();
        } catch (TkException e) {
            assertEquals("Unauthorized", e.getErrorCode());
        }
        // The failed refresh is reported for ALICE alone, and only once.
        assertEquals(Collections.singletonList(ALICE), refresher.failed);
    }

    @Test
    public void retriesAfterA429() throws Exception {
        // This test expects exactly one 429 before success, and a wait of at least 2000 ms between
        // the two.
        backend.throttle(1, 2);
        long start = SystemClock.uptimeMillis();

        assertEquals(ALICE, await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None)));
        // The uptime that elapsed must cover the retry delay before the second UserInfo call.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        assertEquals(Arrays.asList("GET /api/v1/Auth/Auth/UserInfo 429", "GET /api/v1/Auth/Auth/UserInfo 200"),
                backend.getRequestLog().subList(0, 2));
    }
}
