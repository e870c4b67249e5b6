package com.zallevo.mobile.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Supplied by the app: renews a user's access token when the backend refuses the current one.
 */
public interface TokenRefreshHandler {

    /**
     * Resolves with a new access token for the user.
     */
    Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken);

    /**
     * Called when refreshing the user's token has failed for good.
     */
    void onRefreshFailed(String userId);
}
