/*
 * Exposes the scanner's async lock discovery as a suspend call that returns the BleLock.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.ble.BleLockScanner
import com.zallevo.mobile.model.BleLock
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

suspend fun BleLockScanner.discoverLock(physicalLockId: String, timeoutMs: Int?) : BleLock {
    // The helper supplies the cancellation token, and a null timeout is passed on unchanged.
    return suspendCoroutineWithPromise { cancellationToken ->
        discoverLockAsync(physicalLockId, timeoutMs, cancellationToken)
    }
}
