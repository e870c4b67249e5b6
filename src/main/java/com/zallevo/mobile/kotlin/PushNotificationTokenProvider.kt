package com.zallevo.mobile.kotlin

/**
 * Kotlin form of the builder's push notification token provider.
 */
interface PushNotificationTokenProvider {

    /**
     * Registers for push notifications and returns the push token.
     */
    suspend fun registerForPushNotifications(): String
}
