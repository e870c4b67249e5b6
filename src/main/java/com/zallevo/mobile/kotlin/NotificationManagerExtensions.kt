/*
 * Turns NotificationManager's async polling into a suspend function and passes the supplied
 * cancellation token to the async call.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.NotificationManager
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

public suspend fun NotificationManager.pollForNotifications(): Void? = suspendCoroutineWithPromise { cancellationToken ->
    pollForNotificationsAsync(cancellationToken)
}
