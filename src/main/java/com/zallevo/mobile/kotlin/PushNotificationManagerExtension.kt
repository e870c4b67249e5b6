/*
 * Turns two async PushNotificationManager calls into suspend functions by wrapping each one in
 * suspendCoroutineWithPromise.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.PushNotificationManager
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

public suspend fun PushNotificationManager.receivedPushNotification(data: Map<String, String>): Boolean = suspendCoroutineWithPromise {
    // Unlike the polling wrapper, this lambda does not pass its cancellation token to the async
    // call.
    receivedPushNotificationAsync(data)
}


public suspend fun PushNotificationManager.updateRegistrationToken(pushNotificationRegistrationToken: String?): Void? = suspendCoroutineWithPromise {
    // The token is nullable, and a null value is passed to the async call unchanged.
    updateRegistrationTokenAsync(pushNotificationRegistrationToken)
}
