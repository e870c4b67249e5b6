/*
 * Wraps coroutine-side handlers into the builder's promise-based callbacks. Each time a callback
 * is invoked, it creates a new default scope, runs the wrapped handler inside async there, and
 * returns the resulting Deferred as a Promise. Only the token refresh path watches a cancellation
 * token; failure notices pass straight through.
 */
package com.zallevo.mobile.kotlin

import com.zallevo.mobile.TapkeyServiceFactoryBuilder
import com.zallevo.mobile.concurrent.CancellationToken
import com.zallevo.mobile.concurrent.Promise
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import net.dalsalix.mc.concurrent.asPromise
import net.dalsalix.mc.concurrent.createDefaultTapkeyCoroutineScope

fun TapkeyServiceFactoryBuilder.setTokenRefreshHandler(tokenRefreshHandler: TokenRefreshHandler):
        TapkeyServiceFactoryBuilder = setTokenRefreshHandler(
        object : com.zallevo.mobile.auth.TokenRefreshHandler {
            override fun refreshAuthenticationAsync(
                userId: String,
                cancellationToken: CancellationToken
            ): Promise<String> = createDefaultTapkeyCoroutineScope().async {
                // The inner coroutineScope gives cancel() a scope that encloses the wrapped
                // refresh call, so cancelling it aborts that call with the token's message as the
                // reason.
                coroutineScope {
                    // Cancels this scope when the token is cancelled; the registration is closed afterwards.
                    cancellationToken.register { cancel(cancellationToken.message) }.use {
                        tokenRefreshHandler.refreshAuthentication(userId)
                    }
                }
            }.asPromise()

            override fun onRefreshFailed(userId: String) {
                tokenRefreshHandler.onRefreshFailed(userId)
            }
        }
    )

fun TapkeyServiceFactoryBuilder.setPushNotificationTokenProvider(pushNotificationTokenProvider: PushNotificationTokenProvider):
        TapkeyServiceFactoryBuilder = setPushNotificationTokenProvider {
    // There is no cancellation hook here, so the push registration runs until it completes or its
    // scope ends.
    createDefaultTapkeyCoroutineScope().async {
        pushNotificationTokenProvider.registerForPushNotifications()
    }.asPromise()
}
