package com.zallevo.mobile.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Map;

/**
 * Discovers locks nearby over BLE. Locks are keyed by their physical lock id and drop out when no
 * longer seen.
 */
public interface BleLockScanner {

    /**
     * Scans while the returned registration is open.
     */
    ObserverRegistration startForegroundScan();

    boolean isLockNearby(String physicalLockId);

    /**
     * @return the lock, or null if it has not been discovered.
     */
    BleLock getLock(String physicalLockId);

    /**
     * Emits the locks nearby, keyed by physical lock id, whenever they change.
     */
    Observable<Map<String, BleLock>> getLocksChangedObservable();

    /**
     * Resolves to the lock once it has been discovered.
     */
    Promise<BleLock> discoverLockAsync(String physicalLockId, Integer timeoutMs, CancellationToken cancellationToken);
}
