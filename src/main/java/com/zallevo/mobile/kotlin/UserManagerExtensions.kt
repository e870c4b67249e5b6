package com.zallevo.mobile.kotlin

import com.zallevo.mobile.manager.UserManager
import net.dalsalix.mc.concurrent.suspendCoroutineWithPromise

/**
 * Logs the user in with the given access token.
 *
 * The call runs on the async scheduler and can be cancelled through the coroutine.
 *
 * @param accessToken the access token of the user to log in
 * @return the value the login promise resolves to
 */
suspend fun UserManager.logIn(accessToken: String): String = suspendCoroutineWithPromise { cancellationToken ->
    logInAsync(accessToken, cancellationToken)
}

/**
 * Logs out the specified user.
 *
 * The call runs on the async scheduler and can be cancelled through the coroutine.
 *
 * @param userId The ID of the user to be logged out
 */
suspend fun UserManager.logOut(userId: String?): Void? = suspendCoroutineWithPromise { cancellationToken ->
    logOutAsync(userId, cancellationToken)
}
