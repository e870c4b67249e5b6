package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.FirmwareManager
import com.zallevo.mobile.model.FirmwarePackage

import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Downloads the firmware package for the given lock and firmware.
 *
 * @param userId the user id
 * @param physicalLockId the id of lock.
 * @param firmwareInfoId the id of firmware.
 * @return The FirmwarePackage.
 */
suspend fun FirmwareManager.downloadFirmwareContent(
        userId: String,
        physicalLockId: String,
        firmwareInfoId: String)
        : FirmwarePackage {
    // Runs the download on the async scheduler; cancelling the coroutine cancels the download's token.
    return suspendCoroutineWithPromise { cancellationToken ->
        downloadFirmwareContentAsync(
                userId,
                physicalLockId,
                firmwareInfoId,
                cancellationToken)
    }
}
