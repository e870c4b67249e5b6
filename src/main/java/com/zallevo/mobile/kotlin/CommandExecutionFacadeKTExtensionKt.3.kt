@file:JvmName("CommandExecutionFacadeKTExtensionKt")

package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.GroupInfos
import com.zallevo.mobile.tlcp.TlcpConnection

import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand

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
