/*
 * Exercises the managers' suspend extensions against a local StandInBackend, through a factory
 * built with a Kotlin TokenRefreshHandler and PushNotificationTokenProvider. setUp creates a fresh
 * backend and factory for each test. Each test first logs alice in, then makes one manager call
 * and checks the result or the backend's recorded state. Every suspend call goes through pumped,
 * which starts the coroutine on the test thread and advances Robolectric's paused main looper
 * until the call finishes. JUnit builds a new test instance per method, so the refresher's token
 * queue and logs also start fresh in each test.
 */
package com.zallevo.mobile.kotlin

import android.os.Looper.getMainLooper
import com.zallevo.mobile.TapkeyServiceFactory
import com.zallevo.mobile.error.TkException
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import net.dalsalix.mc.utils.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInBackend
import standin.StandInSettings
import testutil.TestSupport

/** Runs the suspend block on the test (main) thread, pumping the paused main looper until it completes. */
internal fun <T> pumped(block: suspend CoroutineScope.() -> T): T {
    // Dispatchers.Unconfined runs the block on this thread up to its first suspension. Its own
    // scope means any failure is kept in the Deferred and rethrown by await.
    val deferred = CoroutineScope(Dispatchers.Unconfined).async(block = block)
    // At most 3000 rounds of 10 ms looper time plus 2 ms real sleep. That is about 30 s of posted
    // time and 6 s of wall time. The sleep gives work on other threads, such as the
    // MockWebServer's, time to answer.
    for (i in 0 until 3000) {
        if (deferred.isCompleted) break
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
    // Fails with a message instead of letting runBlocking below wait forever.
    assertTrue("coroutine did not complete", deferred.isCompleted)
    // The Deferred is already complete here, so await returns at once. It either gives the value
    // or rethrows the block's exception, which is how TkException reaches the tests.
    return runBlocking { deferred.await() }
}

/** The backend managers' suspend extensions, with the builder given the Kotlin-side handler and provider. */
@RunWith(RobolectricTestRunner::class)
class ManagerExtensionsTest {

    /**
     * The user id that logIn with "alice-token-1" must return.
     */
    private val alice = "user-alice"

    /** Hands out its tokens in turn (suspending first), then fails. */
    private class Refresher(vararg tokens: String) : TokenRefreshHandler {
        /**
         * Consumed head first. With one token, only the first refresh succeeds.
         */
        val tokens = tokens.toMutableList()
        val refreshed = mutableListOf<String>()
        val failed = mutableListOf<String>()

        override suspend fun refreshAuthentication(userId: String): String {
            // Forces a real suspension, so the library's bridge to a suspending handler is
            // exercised rather than an immediate return.
            yield()
            refreshed.add(userId)
            // Once the queue is empty, the refresh throws. The second half of the refusal test
            // relies on this.
            return tokens.removeFirstOrNull() ?: throw IllegalStateException("No token for $userId.")
        }

        override fun onRefreshFailed(userId: String) {
            failed.add(userId)
        }
    }

    private lateinit var backend: StandInBackend
    private val refresher = Refresher("alice-token-2")
    private lateinit var factory: TapkeyServiceFactory

    @Before
    fun setUp() {
        backend = StandInBackend(StandInSettings.load()).start()
        factory = TestSupport.factoryBuilder(backend.baseUri)
            .setTokenRefreshHandler(refresher)
            .setPushNotificationTokenProvider(object : PushNotificationTokenProvider {
                // Yields before answering so the provider also suspends. The push test checks that
                // this exact string reaches the backend.
                override suspend fun registerForPushNotifications(): String {
                    yield()
                    return "push-from-kotlin"
                }
            })
            .build()
    }

    /**
     * Shuts the MockWebServer down after each test.
     */
    @After
    fun tearDown() = backend.close()

    private fun logIn() = assertEquals(alice, pumped { factory.userManager.logIn("alice-token-1") })

    @Test
    fun logsInAndOut() {
        logIn()
        assertEquals(listOf(alice), factory.userManager.users)

        pumped { factory.userManager.logOut(alice) }
        assertTrue(factory.userManager.users.isEmpty())
    }

    @Test
    fun refusedTokenIsRenewedByTheKotlinHandlerThenItsFailureReported() {
        logIn()
        // A token the backend refuses with 401, so the next call has to go through the refresher.
        factory.userManager.updateAccessToken(alice, "alice-token-expired")

        // Trace: the 401 leads to refreshAuthentication, which returns "alice-token-2". The
        // retried request then returns alice's single grant, and refreshed holds alice once.
        val grants = pumped { factory.userGrantManager.fetchUserGrants(alice) }
        assertEquals("grant-alice-front", grants.single().id)
        assertEquals(listOf(alice), refresher.refreshed)

        // Expired again, but the refresher's queue is now empty, so this refresh throws.
        factory.userManager.updateAccessToken(alice, "alice-token-expired")
        try {
            pumped { factory.userGrantManager.fetchUserGrants(alice) }
            fail()
        } catch (e: TkException) {
            // The code the backend's requireUser sends with its 401 refusal.
            assertEquals("Unauthorized", e.errorCode)
        }
        assertEquals(listOf(alice), refresher.failed)
    }

    @Test
    fun pollBringsTheNewKey() {
        logIn()
        // Queues a KeyChanged notification for each mobile of alice. This depends on logIn having
        // registered a mobile.
        backend.notifyKeyChanged(alice)

        pumped { factory.notificationManager.pollForNotifications() }
        // One key is expected. The backend issues one key for each of alice's unexpired grants on
        // a lock with a key.
        assertEquals(1, factory.keyManager.getLocalKeys(alice).size)
    }

    @Test
    fun downloadsTheFirmware() {
        logIn()
        val firmware = backend.settings.firmwares[0]
        // The backend's firmware content route refuses a request without a tlcpLockId query
        // parameter, so a real lock id is passed.
        val lockId = backend.settings.grants[0].physicalLockId

        val fw = pumped { factory.firmwareManager.downloadFirmwareContent(alice, lockId, firmware.id) }
        // The backend stores firmware data as Base64 and sends it decoded, so the bytes must match
        // the decoded settings value.
        assertArrayEquals(Base64.decode(firmware.data), fw.content.firmwareData)
    }

    @Test
    fun pushTokenComesFromTheKotlinProvider() {
        logIn()

        // With null given, the token has to come from the Kotlin provider.
        pumped { factory.pushNotificationManager.updateRegistrationToken(null) }
        // The mobile registered at login is alice's first.
        assertEquals("push-from-kotlin", backend.getPushToken(backend.getMobileIds(alice)[0]))
    }
}
