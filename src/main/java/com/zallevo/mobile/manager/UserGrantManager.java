package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.UserGrant;

import java.util.List;

/**
 * Gives access to the grants issued to a user.
 */
public interface UserGrantManager {

    /**
     * Fetches the grants issued to the given user from the backend.
     */
    Promise<List<UserGrant>> fetchUserGrantsAsync(String userId, CancellationToken cancellationToken);
}
