package com.zallevo.mobile.kotlin

import com.zallevo.mobile.ble.BleLockCommunicator
import com.zallevo.mobile.tlcp.TlcpConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlin.io.use
import net.dalsalix.mc.concurrent.asPromise
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Executes a command on a lock via BLE and releases the connection after the command completes or an error occurs.
 *
 * @param commandFunc a suspendable block that will be executed asynchronously with the connection to the lock.
 * @return the return value of the [commandFunc] or an exception if getting the connection or the execution of the [commandFunc] resulted in an error
 */
suspend fun <TOut> BleLockCommunicator.executeCommand(bluetoothAddress: String, physicalLockId: String, commandFunc: suspend CoroutineScope.(TlcpConnection) -> TOut): TOut
        = coroutineScope {
    suspendCoroutineWithPromise { ct ->
        executeCommandAsync(bluetoothAddress, physicalLockId, { tlcpConnection ->
            async {
                // This inner scope is the one cancelled from the token, so cancellation stops the
                // command and its children without touching the outer scope.
                coroutineScope {
                    // Cancel the command's scope as soon as the token gets cancelled
                    ct.register { cancel(ct.message) }.use {
                        // A null connection throws here and fails the promise; use closes the
                        // token registration once the command returns or throws.
                        commandFunc(tlcpConnection!!)
                    }
                }
            }.asPromise()
        }, ct)
    }
}
