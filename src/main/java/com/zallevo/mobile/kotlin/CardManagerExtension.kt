/*
 * Adds suspending wrappers to CardManager that call its async sync and ownership methods inside
 * suspendCoroutineWithPromise, passing along the cancellation token it supplies.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.CardManager
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise
import net.dalsalix.nfc.IsoDepConnection

/**
 * A null progress stays null for syncCardAsync; otherwise it is wrapped in a new lambda.
 */
suspend fun CardManager.syncCard(userId: String, uid: ByteArray, isoDepConnection: IsoDepConnection, progress: ((Float) -> Unit)?): Void? {
    return suspendCoroutineWithPromise { cancellationToken ->
        syncCardAsync(userId, uid, isoDepConnection, progress?.let { p -> { progress: Float -> p(progress) } }, cancellationToken)
    }
}

/**
 * Unlike syncCard, progress is required and is always wrapped before being passed on.
 */
suspend fun CardManager.takeCardOwnership(userId: String, ownerId: String, uid: ByteArray, isoDepConnection: IsoDepConnection, progress: (progress: Float) -> Unit): Void? {
    return suspendCoroutineWithPromise { cancellationToken ->
        takeCardOwnershipAsync(userId, ownerId, uid, isoDepConnection, { value -> progress(value) }, cancellationToken)
    }
}
