/*
 * Covers two facade calls whose effects reach past a single command. Offline sync delivers queued
 * push packages to the lock, then passes the lock's completed records on to the backend in the
 * background. waitForTagLost resolves only once the BLE link drops. Background work is driven by
 * pumping or stepping the Robolectric main looper.
 */
package net.dalsalix.mc.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;

import java.util.List;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Base64;

import org.junit.Test;

/** Offline sync of push records and waiting for the lock to go. */
public class LockSyncTest extends LockCommandTestBase {

    @Test
    public void offlineSyncPushesRecordsOutAndCompletedOnesOnToTheBackend() throws Exception {
        InternalKeyManager keys = (InternalKeyManager) factory.getKeyManager();
        String lockId = settings.physicalLockId;
        // The record the lock already holds as completed; it should come back as the first
        // pass-through upload at the end.
        byte[] completed = Base64.decode(settings.pushRecords.get(0));
        // Queues one pass-through record for the lock at the backend and pulls it into the key
        // manager, so exactly one push package waits before the sync.
        backend.addPushPackage(lockId, CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.PassThrough, new byte[] {1, 2, 3})));
        await(keys.updatePushPackagesByLockAsync(lockId, CancellationTokens.None));
        assertEquals(1, keys.getPushPackages(lockId).size());

        // syncLockOfflineAsync resolves with the result code itself, not with a CommandResult.
        assertEquals(CommandResult.CommandResultCode.Ok, onLock(c -> facade.syncLockOfflineAsync(c, CancellationTokens.None)));

        assertArrayEquals(new byte[] {1, 2, 3}, lock.receivedRecords.get(0));
        List<?> left = keys.getPushPackages(lockId);
        // Delivered packages are dropped; the store may answer with null or with an empty list.
        assertTrue(left == null || left.isEmpty());
        assertTrue(settings.pushRecords.isEmpty());
        // The upload to the backend finishes after the command has resolved, so the looper is
        // pumped until it shows up.
        pumpUntil(() -> !backend.getPassThroughUploads().isEmpty());
        assertArrayEquals(completed, backend.getPassThroughUploads().get(0).records.get(0));
    }

    @Test
    public void waitForTagLostResolvesOnceTheLinkIsGone() throws Exception {
        Promise<Void> waiting = factory.getBleLockCommunicator().executeCommandAsync(settings.bluetoothAddress,
                settings.physicalLockId, c -> facade.waitForTagLost(c, CancellationTokens.None), CancellationTokens.None);
        // The facade probes the lock without pause: run its tasks one at a time, a bounded number of them.
        for (int i = 0; i < 3000; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        // Checked while the link is still up, after the bounded number of steps.
        assertNull(waiting.getResult());

        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(settings.bluetoothAddress);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Disconnects the latest GATT connection opened for the lock's address.
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(settings.bluetoothAddress);

        assertNull(await(waiting));
    }
}
