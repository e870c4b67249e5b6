/*
 * Runs the suspend extensions on the service factory end to end against StandInBackend,
 * StandInLock and StandInCard under Robolectric: finding and triggering a lock over BLE,
 * cancelling a BLE command while it runs, answering an HCE reader, and taking and syncing a card.
 * setUp starts the backend, builds the factory through TestSupport and logs in, so every test
 * starts signed in; tearDown closes the backend. Work posted to the paused main looper only moves
 * while a test idles it.
 */
package com.zallevo.mobile.kotlin

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.nfc.tech.IsoDep
import android.os.Looper.getMainLooper
import com.zallevo.mobile.TapkeyServiceFactory
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.model.PublicStateInfo
import com.zallevo.mobile.tlcp.TlcpConnection
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import net.dalsalix.mc.concurrent.asPromise
import net.dalsalix.mc.concurrent.createDefaultTapkeyCoroutineScope
import net.dalsalix.mc.nfc.AndroidIsoDepConnection
import net.dalsalix.mc.nfc.TapkeyHceConnectionHandler
import net.dalsalix.mc.utils.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInBackend
import standin.StandInBleLock
import standin.StandInCard
import standin.StandInCardBackend
import standin.StandInHceReader
import standin.StandInLock
import standin.StandInNfcTag
import standin.StandInSettings
import testutil.TestSupport

/** The lock-side suspend extensions against the stand-in lock (BLE, HCE) and card, logged in as alice. */
@RunWith(RobolectricTestRunner::class)
class LockExtensionsTest {

    /**
     * Passed as the user id to the card manager calls.
     */
    private val alice = "user-alice"
    private lateinit var backend: StandInBackend
    private lateinit var settings: StandInSettings.Lock
    private lateinit var factory: TapkeyServiceFactory

    @Before
    fun setUp() {
        backend = StandInBackend(StandInSettings.load()).start()
        // The first lock in the loaded settings; each test builds its own StandInLock from it.
        settings = backend.settings.locks[0]
        // TokenRefresher gets no tokens here, so any refresh request fails.
        factory = TestSupport.factoryBuilder(backend.baseUri).setTokenRefreshHandler(TestSupport.TokenRefresher()).build()
        pumped { factory.userManager.logIn("alice-token-1") }
    }

    @After
    fun tearDown() = backend.close()

    /** Bluetooth on and permitted, and the lock in reach and advertising. */
    private fun lockInReach(lock: StandInLock): StandInBleLock {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        return StandInBleLock.install(app, lock)
    }

    @Test
    fun discoversTheLockThenTriggersItOverBle() {
        val lock = StandInLock(settings)
        val bleLock = lockInReach(lock)

        // The foreground scan runs only around discoverLock; advertising is then turned off, so
        // the command below relies on the address already found.
        val scan = factory.bleLockScanner.startForegroundScan()
        val found = pumped { factory.bleLockScanner.discoverLock(settings.physicalLockId, 10000) }
        scan.close()
        bleLock.setAdvertising(false)
        assertEquals(settings.bluetoothAddress, found.bluetoothAddress)

        val result = pumped {
            // The block receives the open connection, and triggerLock sends the trigger over it.
            factory.bleLockCommunicator.executeCommand(found.bluetoothAddress, settings.physicalLockId) {
                factory.commandExecutionFacade.triggerLock(it)
            }
        }
        assertEquals(CommandResult.CommandResultCode.Ok, result.commandResultCode)
        // The lock counts exactly one trigger, so the command reached it once.
        assertEquals(1, lock.triggerCount)
    }

    @Test
    fun cancellingARunningCommandClosesTheLinkAndEndsTheCoroutineAsCancelled() {
        lockInReach(StandInLock(settings)).setAdvertising(false)
        var running = false
        val job = createDefaultTapkeyCoroutineScope().launch {
            factory.bleLockCommunicator.executeCommand(settings.bluetoothAddress, settings.physicalLockId) {
                running = true
                // Suspends until cancelled, so the command stays running.
                awaitCancellation()
            }
        }
        // Pumps the looper until the block has started, so the cancel hits a running command and
        // not the connect.
        while (!running) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))

        job.cancel()
        // Whatever the cancellation posts to the main looper runs here, and would throw here.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))

        // isCancelled holds as soon as cancel is called; isCompleted shows the coroutine actually
        // finished.
        assertTrue(job.isCancelled && job.isCompleted)
        val device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!
            .adapter.getRemoteDevice(settings.bluetoothAddress)
        // The last GATT client opened to the lock's address must be closed after cancellation.
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun hceHandlerRunsTheSuspendCommandOnTheReadersSession() {
        val states = mutableListOf<PublicStateInfo>()
        // Typed as a suspend function so that the extension, not the Java member taking a Func1, is chosen.
        val command: suspend (TlcpConnection) -> Unit = { states.add(factory.commandExecutionFacade.queryPublicState(it)) }
        val handler = factory.hceConnectionHandlerFactory.create(command)
        // Each APDU runs on an unconfined coroutine and comes back as a Promise, the shape the
        // reader takes.
        val reader = StandInHceReader({ apdu: ByteArray ->
            CoroutineScope(Dispatchers.Unconfined).async { handler.transceive(apdu) }.asPromise()
        }, StandInLock(settings))

        // The reader's result must be 2, and the command must have run exactly once, as
        // states.single below checks.
        assertEquals(2, TestSupport.await(reader.readAsync(TapkeyHceConnectionHandler.AID)))
        // The settings hold the lock id in Base64, so it is decoded before comparing with the id
        // read through HCE.
        assertArrayEquals(Base64.decode(settings.physicalLockId), states.single().publicState.id)
    }

    @Test
    @Config(shadows = [StandInNfcTag.IsoDepPassThrough::class, StandInNfcTag.BasicTagTechnologyPassThrough::class])
    fun takesTheCardThenSyncsIt() {
        val uid = byteArrayOf(4, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36)
        // Built over the running backend, so the ownership a card is given can be read back from
        // it.
        val cardBackend = StandInCardBackend(backend)
        val card = StandInCard(uid)
        val isoDep = AndroidIsoDepConnection(IsoDep.get(card.tap()))
        val progress = mutableListOf<Float>()

        // Each progress value the callback reports goes into the list; the last one must be 1 once
        // the call succeeds.
        pumped { factory.cardManager.takeCardOwnership(alice, "owner-1", uid, isoDep) { progress.add(it) } }
        assertEquals("owner-1", cardBackend.getOwner(uid))
        assertEquals(1f, progress.last(), 0f)

        progress.clear()
        pumped { factory.cardManager.syncCard(alice, uid, isoDep) { progress.add(it) } }
        // A sync writes a master file to the card, so it is no longer all zero.
        assertFalse(card.masterFile.all { it == 0.toByte() })
        assertEquals(1f, progress.last(), 0f)
    }
}
