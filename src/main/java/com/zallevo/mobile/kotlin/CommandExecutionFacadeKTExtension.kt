@file:JvmName("CommandExecutionFacadeKTExtensionKt")
@file:JvmMultifileClass

package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.SyncLockCommandResult
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Action1
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import net.dalsalix.mc.tlcp.model.RebindCommand
import com.zallevo.mobile.model.CommandResult
import net.dalsalix.mc.model.AdminModeOperationType
import net.dalsalix.mc.model.CryptArtifacts
import net.dalsalix.mc.model.TkLockMode
import com.zallevo.mobile.concurrent.Async
import com.zallevo.mobile.concurrent.CancellationTokenSource
import net.dalsalix.mc.concurrent.asyncScheduler
import com.zallevo.mobile.model.FirmwarePackage
import net.dalsalix.nfc.NdefConnection
import com.zallevo.mobile.utils.DynamicCommand

suspend fun CommandExecutionFacade.bindLock(userId: String,
                                            ownerId: String,
                                            lock: TlcpConnection,
                                            force: Boolean,
                                            timeoutMillis: Int? = null,
                                            progress: ((Float) -> Unit)? = null): SyncLockCommandResult {
    // A null progress callback is passed on as null instead of being wrapped, so bindLockAsync
    // then receives no Action1.
    return suspendCoroutineWithPromise { token ->
        bindLockAsync(userId, ownerId, lock, force, timeoutMillis, progress?.let { Action1<Float, RuntimeException> { value -> it(value) } }, token)
    }
}

/**
 * Suspends until bindLockLocalAsync's promise completes, then returns its rebind response data.
 */
suspend fun CommandExecutionFacade.bindLockLocal(lock: TlcpConnection): RebindCommand.ResponseData {
    return suspendCoroutineWithPromise { token ->
        bindLockLocalAsync(lock, token)
    }
}

// Runs the operation on the async scheduler and suspends until its promise completes.
// Cancelling the coroutine cancels the token handed to the operation.
public suspend fun CommandExecutionFacade.changeAdminMode(lock: TlcpConnection, cryptArtifacts: CryptArtifacts, lockMode: TkLockMode, operationType: AdminModeOperationType): CommandResult{
        // suspendCoroutineWithPromise supplies the token, so callers never pass one.
        return suspendCoroutineWithPromise { token ->
            changeAdminModeAsync(lock, cryptArtifacts, lockMode, operationType, token)
        }
    }

/**
 * Suspending form of deactivateAdminModeAsync; it needs only the connection, unlike
 * changeAdminMode, which also takes crypt artifacts, a lock mode and an operation type.
 */
public suspend fun CommandExecutionFacade.deactivateAdminMode(lock: TlcpConnection): CommandResult{
        return suspendCoroutineWithPromise { token ->
            deactivateAdminModeAsync(lock, token)
        }
    }

// Suspending helpers that sync a lock through the offline and online command paths.

suspend fun CommandExecutionFacade.syncLockOffline(lock: TlcpConnection): CommandResult.CommandResultCode {
    // A fresh source per call: its token goes to the sync call and the source to
    // suspendCoroutineWithPromise, so both share one cancellation.
    val cancellationTokenSource = CancellationTokenSource();
    val scheduler = asyncScheduler;

    // asyncScheduler fills both scheduler arguments.
    val promise = Async.switchToScheduler(scheduler, scheduler) {
        syncLockOfflineAsync(
            lock, cancellationTokenSource.token
        )
    };

    return promise
        .suspendCoroutineWithPromise(cancellationTokenSource);
}

suspend fun CommandExecutionFacade.syncLockOnline(
    userId: String,
    lock: TlcpConnection,
    timeoutMillis: Int? = null,
    progress: ((progress: Float) -> Unit)?
): SyncLockCommandResult {
    val cancellationTokenSource = CancellationTokenSource();
    val scheduler = asyncScheduler;

    val promise = Async.switchToScheduler(scheduler, scheduler) {
        syncLockOnlineAsync(
            userId,
            lock,
            timeoutMillis,
            progress?.let { action -> Action1<Float, RuntimeException> { action(it) } },
            cancellationTokenSource.token
        )
    };

    return promise
        .suspendCoroutineWithPromise(cancellationTokenSource);
}

/**
 * Suspends until triggerLockAsync's promise completes, handing it the coroutine's token.
 */
suspend fun CommandExecutionFacade.triggerLock(lock: TlcpConnection): CommandResult =
    suspendCoroutineWithPromise { cancellationToken ->
        this.triggerLockAsync(lock, cancellationToken)
    }

/**
 * Same bridging as triggerLock, for unbindLockLocalAsync.
 */
suspend fun CommandExecutionFacade.unbindLockLocal(lock: TlcpConnection): CommandResult =
    suspendCoroutineWithPromise { cancellationToken ->
        this.unbindLockLocalAsync(lock, cancellationToken)
    }

/**
 * Extension functions which make working with [CommandExecutionFacade]
 * more convenient in Kotlin.
 */

/**
 * Uploads firmware to a hardware component over the given TLCP connection.
 */
public suspend fun CommandExecutionFacade.uploadFirmware(
    lock: TlcpConnection,
    firmwarePackage: FirmwarePackage,
    firstChunkIdx: Int,
    progress: ((CommandExecutionFacade.FirmwareUpgradeProgress) -> Void)?
): Void? =
    // Runs the operation on the async scheduler and suspends until its promise completes.
    suspendCoroutineWithPromise { cancellationToken ->
        this.uploadFirmware(
            lock,
            firmwarePackage,
            firstChunkIdx,
            progress?.let { onProgress ->
                Action1<CommandExecutionFacade.FirmwareUpgradeProgress, RuntimeException> { onProgress(it) }
            },
            cancellationToken
        )
    }

/**
 * Waits until the tag on the given NDEF connection is lost.
 */
public suspend fun CommandExecutionFacade.waitForTagLost(
    lock: NdefConnection,
): Void? =
    suspendCoroutineWithPromise { cancellationToken ->
        this.waitForTagLost(
            lock,
            cancellationToken
        )
    }

/**
 * Executes a standard command.
 *
 * @param lock An active connection to a lock.
 * @param command The dynamic command to execute on the lock.
 * @return The command result, containing information about the execution.
 */
public suspend fun CommandExecutionFacade.executeStandardCommand(
  lock: TlcpConnection,
  command: DynamicCommand,
): CommandResult =
  suspendCoroutineWithPromise { cancellationToken ->
    executeStandardCommandAsync(lock, command, cancellationToken)
  }

/**
 * Waits for the tag lost signal.
 *
 * @param lock An active connection to a lock.
 */
public suspend fun CommandExecutionFacade.waitForTagLost(
  lock: TlcpConnection,
): Void? =
  suspendCoroutineWithPromise { cancellationToken ->
    waitForTagLost(lock, cancellationToken)
  }
