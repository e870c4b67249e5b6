package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.FirmwarePackage
import com.zallevo.mobile.tlcp.TlcpConnection
import com.zallevo.mobile.utils.Action1

import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import net.dalsalix.nfc.NdefConnection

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
): Void =
    // Runs the operation on the async scheduler and suspends until its promise completes.
    suspendCoroutineWithPromise { cancellationToken ->
        this.uploadFirmware(
            lock,
            firmwarePackage,
            firstChunkIdx,
            progress?.let { onProgress ->
                Action1<CommandExecutionFacade.FirmwareUpgradeProgress> { onProgress(it) }
            },
            cancellationToken
        )
    }

/**
 * Waits until the tag on the given NDEF connection is lost.
 */
public suspend fun CommandExecutionFacade.waitForTagLost(
    lock: NdefConnection,
): Void =
    suspendCoroutineWithPromise { cancellationToken ->
        this.waitForTagLost(
            lock,
            cancellationToken
        )
    }
