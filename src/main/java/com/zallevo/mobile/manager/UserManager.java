package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

/**
 * The users logged in on this phone.
 */
public interface UserManager {

    /**
     * The ids of the logged-in users.
     */
    List<String> getUsers();

    /**
     * Logs a user in with an access token of the identity provider; resolves with the user's id.
     */
    Promise<String> logInAsync(String accessToken, CancellationToken cancellationToken);

    /**
     * Logs the user out and removes the user's local data; null logs out every user.
     */
    Promise<Void> logOutAsync(String userId, CancellationToken cancellationToken);

    /**
     * Replaces the access token kept for the user.
     */
    void updateAccessToken(String userId, String accessToken);
}
