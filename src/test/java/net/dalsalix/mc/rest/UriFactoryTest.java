/*
 * Pins the exact URIs UriFactory builds from a base URI and an optional tenant. With tenant "wma"
 * each path carries t=wma as the first query parameter; with a null tenant it is left out and the
 * other parameters lead. Lock ids given in standard Base64 appear in paths and queries in URL-safe
 * form with '-' and '_' and without the padding.
 */
package net.dalsalix.mc.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriFactoryTest {

    private static final String BASE = "http://127.0.0.1:8080";
    /** Standard Base64 with '+' and '/', sent URL-safe. */
    private static final String LOCK = "+/8AAQ==";

    @Test
    public void buildsEachPathWithTheTenantFirst() {
        UriFactory uris = new UriFactory(BASE, "wma");

        // The fixed "$" path segment comes out percent-encoded as %24.
        assertEquals(BASE + "/api/v1/Mobiles/m1/Keys/%24/Request?t=wma&maxProtocolVersion=255&expand=grant",
                uris.getRequestKeyUri("m1", 255));
        assertEquals(BASE + "/api/v1/Mobiles/m1/Locks/-_8AAQ/Rcl?t=wma&lastRcl=7", uris.getRefreshRclUri("m1", LOCK, 7L));
        // An id that already holds %20 passes through as it is, not encoded again to %2520.
        assertEquals(BASE + "/api/v1/Mobiles/m1/Notifications/n%201?t=wma&completed=true",
                uris.getDeleteNotificationUri("m1", "n%201", true));
        assertEquals(BASE + "/api/v1/Firmwares/fw1/package?t=wma&tlcpLockId=-_8AAQ", uris.getDownloadFirmwareUri(LOCK, "fw1"));
        // A null lock id gives the same %24 segment as the key request.
        assertEquals(BASE + "/api/v1/Owners/o1/PhysicalLocks/%24/Bind?t=wma&force=false&pv=3",
                uris.getLockBindUri("o1", null, false, 3));
        assertEquals(BASE + "/api/v1/Auth/Auth/UserInfo?t=wma", uris.getUserInfoUri(false));
        assertEquals(BASE + "/api/v1", uris.getBaseApiUriPath());
    }

    @Test
    public void leavesTheTenantOutWhenNoneIsSet() {
        UriFactory uris = new UriFactory(BASE, null);

        assertEquals(BASE + "/api/v1/Users/u1/Mobiles/m1", uris.getUpdateMobileUri("u1", "m1"));
        assertEquals(BASE + "/api/v1/Direct/LockSync/Synchronize?pv=2&hint=h", uris.getLockSyncUri("h", 2));
    }
}
