package com.zallevo.mobile.kotlin

/**
 * Kotlin form of [com.zallevo.mobile.auth.TokenRefreshHandler]: renews a user's access token.
 */
interface TokenRefreshHandler {

    /**
     * Returns a new access token for the user.
     */
    suspend fun refreshAuthentication(userId: String): String

    /**
     * Called when the user's token could not be renewed.
     */
    fun onRefreshFailed(userId: String)
}
