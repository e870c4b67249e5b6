package com.zallevo.mobile.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

/**
 * Opens a lock over BLE and runs a function on its TLCP connection.
 */
public interface BleLockCommunicator {

    /**
     * Connects to the lock at the given address, checks that it is the lock with the given physical
     * lock id, runs the command function and closes the connection when its promise has settled,
     * whatever the outcome.
     */
    <T> Promise<T> executeCommandAsync(String bluetoothAddress,
                                       String physicalLockId,
                                       Func1<TlcpConnection, Promise<T>, ? extends Exception> commandFunc,
                                       CancellationToken cancellationToken);
}
