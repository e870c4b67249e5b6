/*
 * Runs BleLockCommunicator end to end over Robolectric's Bluetooth shadows, against the lock that
 * BleLockScannerImplTest installs at ADDRESS. executeCommandAsync connects, compares the lock's
 * physical id with the requested one, and only on a match passes the TLCP connection to the
 * caller's function. Whether the command succeeds or the ids differ, the last GATT link must end
 * disconnected and closed.
 */
package net.dalsalix.mc.ble;

import static net.dalsalix.mc.ble.BleLockScannerImplTest.ADDRESS;
import static net.dalsalix.mc.ble.BleLockScannerImplTest.LOCK_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;

import java.io.IOException;

import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.utils.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BleLockCommunicatorImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BleLockCommunicator communicator;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // Advertising is switched off: the communicator gets the address directly, and these tests
        // show that the command works with the address alone.
        BleLockScannerImplTest.setUpPhoneAndLock(app, LOCK_ID).setAdvertising(false);
        communicator = TestSupport.factoryBuilder("http://127.0.0.1:9").build().getBleLockCommunicator();
        device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
    }

    /** The link of the last connection: given up (disconnected and closed) once the command is done. */
    private void assertLinkClosed() {
        // Each connect creates a new BluetoothGatt on the shadow device, so the last one in the
        // list belongs to this test's command.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void opensTheLockOverBleAndReadsItsPublicState() throws Exception {
        PublicState state = await(communicator.executeCommandAsync(ADDRESS, LOCK_ID,
                tlcp -> Async.PromiseFromResult(tlcp.getSession().getPublicState()), CancellationTokens.None));

        assertEquals(LOCK_ID, Base64.encodeToString(state.getId()));
        assertEquals(32, state.getProtocolVersion());
        assertLinkClosed();
    }

    @Test
    public void refusesALockWithAnotherPhysicalLockId() throws Exception {
        try {
            // The requested id differs from the installed LOCK_ID, so the command function must
            // never run. The failure arrives as an IOException that names both ids.
            await(communicator.executeCommandAsync(ADDRESS, "BAARIjNF",
                    tlcp -> {
                        throw new AssertionError("must not run on another lock");
                    }, CancellationTokens.None));
            fail();
        } catch (IOException e) {
            assertEquals("Connected to lock BAARIjNE instead of BAARIjNF.", e.getMessage());
        }
        // The link is released even when the ids differ.
        assertLinkClosed();
    }
}
