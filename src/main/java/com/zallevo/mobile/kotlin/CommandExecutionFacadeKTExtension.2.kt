package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CommandExecutionFacade
import com.zallevo.mobile.model.CommandResult
import com.zallevo.mobile.tlcp.TlcpConnection

import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

import net.dalsalix.mc.model.AdminModeOperationType
import net.dalsalix.mc.model.CryptArtifacts
import net.dalsalix.mc.model.TkLockMode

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
