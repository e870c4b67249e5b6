/*
 * Suspending Kotlin wrappers turn the facade's promise-returning lock operations into coroutine
 * calls. Each wrapper creates a CancellationTokenSource and passes its token into the operation,
 * either directly or through suspendCoroutineWithPromise's lambda. Most start the operation
 * through Async.switchToScheduler, with asyncScheduler given as both scheduler arguments, and then
 * suspend on the promise. Wrappers with a finally block wait, without being cancellable, for a
 * promise that has no result yet, so they do not return while the operation is still running.
 * executeCustomCommand, executeCustomCommandSigned, getCustomCommandDescriptors and
 * queryGroupInfos have no such block.
 */
@file:JvmName("CommandExecutionFacadeKTExtensionKt")
@file:JvmMultifileClass

package com.zallevo.mobile.kotlin

import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.tlcp.TlcpConnection

import net.dalsalix.mc.concurrent.asyncScheduler
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import com.zallevo.mobile.utils.Func
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import net.dalsalix.mc.concurrent.awaitPromise
import net.dalsalix.mc.tlcp.model.Command
import com.zallevo.mobile.model.GroupInfos
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand
import com.zallevo.mobile.concurrent.Promise
import com.zallevo.mobile.model.PublicStateInfo
import kotlinx.coroutines.suspendCancellableCoroutine
import net.dalsalix.mc.concurrent.register
import com.zallevo.mobile.model.FirmwarePackage
import com.zallevo.mobile.model.SyncLockCommandResult
import com.zallevo.mobile.utils.Action1

public suspend fun CommandExecutionFacade.executeCustomCommand(
    lock: TlcpConnection,
    asUnauthenticatedCommand: Boolean,
    manufacturerId: Int,
    customCommandId: Int,
    data: ByteArray
): CommandResult {
    // The token this operation receives and the source handed to suspendCoroutineWithPromise come
    // from this one source, created fresh for each call.
    val cancellationTokenSource = CancellationTokenSource()
    val scheduler = asyncScheduler
    // There is no finally block here, so nothing waits for the promise after the suspension ends,
    // unlike the wrappers further down.
    return suspendCoroutineWithPromise(
        Async.switchToScheduler(
            scheduler,
            scheduler
        ) {
            executeCustomCommandAsync(
                lock,
                asUnauthenticatedCommand,
                manufacturerId,
                customCommandId,
                data,
                cancellationTokenSource.token
            )
        },
        cancellationTokenSource
    )
}

/**
 * Follows the same path as executeCustomCommand but has no asUnauthenticatedCommand flag to
 * forward.
 */
public suspend fun CommandExecutionFacade.executeCustomCommandSigned(
    lock: TlcpConnection,
    manufacturerId: Int,
    customCommandId: Int,
    data: ByteArray
): CommandResult {
    val cancellationTokenSource = CancellationTokenSource()
    val scheduler = asyncScheduler
    return suspendCoroutineWithPromise(
        Async.switchToScheduler(
            scheduler,
            scheduler
        ) {
            executeCustomCommandSignedAsync(
                lock,
                manufacturerId,
                customCommandId,
                data,
                cancellationTokenSource.token
            )
        },
        cancellationTokenSource
    )
}

/**
 * Same as [CommandExecutionFacade.executeCustomCommandSimpleAsync]
 */
suspend fun CommandExecutionFacade.executeCustomCommandSimple(
        lock: TlcpConnection,
        asUnauthenticatedCommand: Boolean,
        manufacturerId: Int,
        customCommandId: Int,
        data: ByteArray?
): Void? {
    val cts = CancellationTokenSource()
    val scheduler = asyncScheduler
    // The labelled receiver makes the lambda call the facade's own executeCustomCommandSimpleAsync
    // rather than resolve against the lambda's context.
    val promise = Async.switchToScheduler(scheduler, scheduler, Func {
        return@Func this@executeCustomCommandSimple.executeCustomCommandSimpleAsync(
                lock,
                asUnauthenticatedCommand,
                manufacturerId,
                customCommandId,
                data,
                cts.token
        )
    })
    // The finally block runs both on a normal return and when suspendCoroutineWithPromise throws,
    // for example after the coroutine was cancelled.
    return try {
        suspendCoroutineWithPromise(promise, cts)
    } finally {
        if (promise.result == null) {
            // The promise has not completed yet: wait for it without being cancellable.
            withContext(NonCancellable) {
                // NonCancellable lets awaitPromise suspend even though the surrounding coroutine
                // may already be cancelled; without it the wait would throw CancellationException
                // at once.
                promise.awaitPromise()
            }
        }
    }
}

/**
 * Same as [CommandExecutionFacade.executeStandardCommandAsync]
 */
suspend fun CommandExecutionFacade.executeStandardCommand(
        lock: TlcpConnection,
        command: Command
): CommandResult {
    // Has the same structure as executeCustomCommandSimple, but forwards a ready-made Command
    // instead of manufacturer and command ids.
    val cts = CancellationTokenSource()
    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler, Func {
        return@Func this@executeStandardCommand.executeStandardCommandAsync(
                lock,
                command,
                cts.token
        )
    })
    return try {
        suspendCoroutineWithPromise(promise, cts)
    } finally {
        if (promise.result == null) {
            // The promise has not completed yet: wait for it without being cancellable.
            withContext(NonCancellable) {
                promise.awaitPromise()
            }
        }
    }
}

/**
 * Gets an enumeration of the custom command descriptors supported by
 * the target lock.
 *
 * @param lock the connection to the lock for which to get the descriptors
 * @return the descriptors
 */
suspend fun CommandExecutionFacade.getCustomCommandDescriptors(lock: TlcpConnection): GetCustomCommandsDescriptorCommand.ResponseData =
    suspendCoroutineWithPromise { ct ->
        getCustomCommandDescriptorsAsync(lock, ct)
    }

/**
 * Queries the group infos from the lock.
 *
 * @param lock the connection to the lock for which to get the group infos
 * @return the group infos
 */
suspend fun CommandExecutionFacade.queryGroupInfos(lock: TlcpConnection): GroupInfos = suspendCoroutineWithPromise { ct ->
    queryGroupInfosAsync(lock, ct)
}

/**
 * Builds the continuation by hand instead of using suspendCoroutineWithPromise, so the path from
 * cancellation to the token is visible here.
 */
suspend fun CommandExecutionFacade.queryPublicState(
        lock: TlcpConnection
): PublicStateInfo {

    val cancellationTokenSource = CancellationTokenSource()

    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler,
            Func<Promise<PublicStateInfo>, RuntimeException> {
                this.queryPublicStateAsync(lock, cancellationTokenSource.token)
            })

    try {
        // If the coroutine is cancelled, invokeOnCancellation calls requestCancellation on the
        // source whose token the operation received, and the operation can then stop.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancellationTokenSource.requestCancellation() }

            promise.register(continuation)
        }
    } finally {
        // Wait for the underlying operation to finish, even if this coroutine was cancelled.
        if (promise.result == null) {
            withContext(NonCancellable) { promise.awaitPromise() }
        }
    }
}

/**
 * This suspending wrapper has two parameters, so the three-argument call below cannot resolve back
 * to it; it reaches the facade's own setLockTimeAsync, which takes a token.
 */
suspend fun CommandExecutionFacade.setLockTimeAsync(
        lock: TlcpConnection,
        timeOffset: Long
): CommandResult {

    val cancellationTokenSource = CancellationTokenSource()

    val scheduler = asyncScheduler
    val promise = Async.switchToScheduler(scheduler, scheduler,
            Func<Promise<CommandResult>, RuntimeException> {
                this.setLockTimeAsync(lock, timeOffset, cancellationTokenSource.token)
            })

    try {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancellationTokenSource.requestCancellation() }

            promise.register(continuation)
        }
    } finally {
        // Wait for the underlying operation to finish, even if this coroutine was cancelled.
        if (promise.result == null) {
            withContext(NonCancellable) { promise.awaitPromise() }
        }
    }
}

// Suspending wrappers that run each operation on the async scheduler and, if the
// operation has not finished yet, wait for its promise without being cancelled.

suspend fun CommandExecutionFacade.unbindLockOnline(
    lock: TlcpConnection,
    timeoutMillis: Int?,
    progress: ((Float) -> Unit)? = null
): SyncLockCommandResult {
    
    // Unlike the wrappers above, this one reads asyncScheduler twice inline instead of keeping it
    // in a local.
    val cts = CancellationTokenSource()
    
    val promise=
        Async.switchToScheduler(asyncScheduler, asyncScheduler, Func {
        // A null progress stays null. A non-null Kotlin callback is wrapped in an Action1 that
        // forwards each Float value unchanged.
        this@unbindLockOnline.unbindLockOnlineAsync(
            lock,
            timeoutMillis,
            progress?.let { callback -> Action1<Float, RuntimeException> { callback(it) } },
            cts.token)
    })

    // This is the same try/finally as above in compact form: the promise is awaited without
    // cancellation only when it has no result yet.
    try { return suspendCoroutineWithPromise(promise, cts) }
    finally { if (promise.result == null) withContext(NonCancellable) { promise.awaitPromise() } }
}

/**
 * firstChunkIdx is passed through unchanged, and a null progress sends null on to the facade.
 */
suspend fun CommandExecutionFacade.upgradeFirmware(
    lock: TlcpConnection,
    firmwarePackage: FirmwarePackage,
    firstChunkIdx: Int,
    progress: ((CommandExecutionFacade.FirmwareUpgradeProgress) -> Void?)? = null
): Void? {
    
    val cts = CancellationTokenSource()
    
    val promise=
        Async.switchToScheduler(asyncScheduler, asyncScheduler, Func {
        // These five arguments cannot match this four-parameter extension, so the call goes to the
        // facade's member upgradeFirmware. The progress callback is adapted to Action1 in the same
        // way as in unbindLockOnline.
        this@upgradeFirmware.upgradeFirmware(
            lock,
            firmwarePackage,
            firstChunkIdx,
            progress?.let { callback -> Action1<CommandExecutionFacade.FirmwareUpgradeProgress, RuntimeException> { callback(it) } },
            cts.token)
    })

    // This uses the same finally block as the other wrappers, so a cancelled caller still waits
    // for the upgrade operation to settle before the function exits.
    try { return suspendCoroutineWithPromise(promise, cts) }
    finally { if (promise.result == null) withContext(NonCancellable) { promise.awaitPromise() } }
}
