/*
 * Supplies bearer tokens to the SDK by running a caller-provided refresh function inside
 * Async.executeAsync and validating what it returns. Any of these ends the same way, with an error
 * log and a RuntimeException inside that task: no function, an exception from it, or a token that
 * is null, empty or fails BEARER_TOKEN_PATTERN. onRefreshFailed forwards the SDK's failure notice
 * to a second optional callback.
 */
package com.briritra.tapkeywrapperlib;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.regex.Pattern;

/**
 * Handles token refresh for Tapkey authentication.
 */
class _TokenRefreshHandler implements TokenRefreshHandler {
    private static final String TAG = _TokenRefreshHandler.class.getSimpleName();
    /**
     * Accepts one or more letters, digits or - _ . ~ + / characters followed by optional =
     * padding, so "ab.c-1==" matches while "ab c" (space) and "a=b" (= before the end) do not.
     */
    private static final Pattern BEARER_TOKEN_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-_.~+/]+=*$");

    private final Func<String, String, Exception> refreshFunc;
    private final Func<String, Void, Exception> refreshFailedFunc;

    _TokenRefreshHandler(
            Func<String, String, Exception> refreshFunc,
            Func<String, Void, Exception> refreshFailedFunc) {
        this.refreshFunc = refreshFunc;
        this.refreshFailedFunc = refreshFailedFunc;
    }

    @Override
    public Promise<String> refreshAuthenticationAsync(String tapkeyUserId, CancellationToken cancellationToken) {
        LogManager.d(TAG, "refreshAuthenticationAsync: Refreshing token for user " + tapkeyUserId);
        
        return Async.executeAsync(() -> {
            String bearer = null;
            
            if (refreshFunc != null) {
                try {
                    // Exceptions from the refresh function are only logged here; bearer stays
                    // null, and the check below turns that into the failure.
                    bearer = refreshFunc.invoke(tapkeyUserId);
                } catch (Exception ex) {
                    String errorMessage = ex.getMessage() != null ? ex.getMessage() : "Refresh authentication failed";
                    LogManager.e(TAG, errorMessage, ex);
                }
            } else {
                LogManager.w(TAG, "refreshAuthenticationAsync: No refresh function provided");
            }

            if (bearer == null || bearer.isEmpty() || !BEARER_TOKEN_PATTERN.matcher(bearer).matches()) {
                String errorMessage = "refreshAuthenticationAsync, Token refresh failed for tapkey user " + tapkeyUserId;
                LogManager.e(TAG, errorMessage);
                // Thrown inside the task handed to Async.executeAsync, not from
                // refreshAuthenticationAsync itself.
                throw new RuntimeException(errorMessage);
            }

            LogManager.d(TAG, "refreshAuthenticationAsync: Token refreshed successfully");
            return bearer;
        });
    }

    @Override
    public void onRefreshFailed(String tapkeyUserId) {
        String errorMessage = "onRefreshFailed, Token refresh failed for tapkey user " + tapkeyUserId;
        LogManager.e(TAG, errorMessage);
        
        // Exceptions from refreshFailedFunc are logged and not passed back to the SDK caller.
        if (refreshFailedFunc != null) {
            try {
                refreshFailedFunc.invoke(tapkeyUserId);
            } catch (Exception ex) {
                String exMessage = ex.getMessage() != null ? ex.getMessage() : "Refresh authentication failed";
                LogManager.e(TAG, exMessage, ex);
            }
        }
    }
}
