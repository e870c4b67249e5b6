package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.UserGrantManager
import com.zallevo.mobile.model.UserGrant
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Suspending wrapper over fetchUserGrantsAsync; userId passes through unchanged, with no checks
 * made here.
 */
suspend fun UserGrantManager.fetchUserGrants(userId: String): List<UserGrant> {

    // Runs the SDK call on the SDK's async scheduler and suspends until its promise completes.
    return suspendCoroutineWithPromise { cancellationToken ->
        fetchUserGrantsAsync(userId, cancellationToken)
    }

}
