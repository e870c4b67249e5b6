/*
 * Runs one notification poll for the single logged-in user. It refreshes the access token through
 * the shared _TokenRefreshHandler, stores the token in the UserManager, then asks the service
 * factory's notification manager to poll. Results go to optional success, failure and finally
 * callbacks, and the finally callback is invoked on every path, early exits included. The
 * pollingInProgress flag is set before the async chain starts and cleared in its finally step or
 * on a synchronous exception, which keeps overlapping calls from starting a second poll.
 */
package com.briritra.tapkeywrapperlib;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.manager.UserManager;

import java.util.List;

/**
 * Handles notification polling logic.
 */
final class _NotificationPoller {
    private static final String TAG = _NotificationPoller.class.getSimpleName();

    private final TapkeyServiceFactory serviceFactory;
    private final UserManager userManager;
    private final _TokenRefreshHandler tokenRefreshHandler;
    
    /**
     * Cleared on both the async finally path and the synchronous catch path, so a chain that fails
     * to start does not block later polls.
     */
    private boolean pollingInProgress = false;

    _NotificationPoller(
            TapkeyServiceFactory serviceFactory,
            UserManager userManager,
            _TokenRefreshHandler tokenRefreshHandler) {
        this.serviceFactory = serviceFactory;
        this.userManager = userManager;
        this.tokenRefreshHandler = tokenRefreshHandler;
    }

    /**
     * Polls for notifications with proper callback handling.
     */
    void poll(
            Func<Void, Void, Exception> onSuccess,
            Func<Exception, Void, Exception> onFailure,
            Action<RuntimeException> onFinally) {
        
        LogManager.d(TAG, "poll: Starting notification poll");

        // A call that overlaps a running poll is reported as success without polling, so callers
        // cannot tell a skipped poll from a completed one.
        if (pollingInProgress) {
            LogManager.d(TAG, "poll: Polling already in progress, skipping");
            invokeSuccess(onSuccess);
            invokeFinally(onFinally);
            return;
        }

        String loggedInUser = getLoggedInUserId();
        
        // Checked before the flag is set, so this early failure never leaves pollingInProgress at
        // true.
        if (loggedInUser == null || loggedInUser.isEmpty()) {
            LogManager.w(TAG, "poll: No user logged in");
            invokeFailure(onFailure, new Exception("Tapkey user is not logged in."));
            invokeFinally(onFinally);
            return;
        }

        pollingInProgress = true;

        try {
            // The handler is called with a null user id, so its log and error messages name the
            // user as null.
            tokenRefreshHandler.refreshAuthenticationAsync(null, CancellationTokens.None)
                    .continueAsyncOnUi((accessToken) -> {
                        // Update token in user manager
                        if (accessToken != null && !accessToken.isEmpty()) {
                            // A null or empty token leaves the stored token unchanged, and the
                            // poll below still runs.
                            userManager.updateAccessToken(loggedInUser, accessToken);
                        }
                        // Poll for notifications
                        return serviceFactory.getNotificationManager()
                                .pollForNotificationsAsync(CancellationTokens.None);
                    })
                    .continueOnUi((nothing) -> {
                        LogManager.i(TAG, "poll: Notification poll completed successfully");
                        invokeSuccess(onSuccess);
                        return null;
                    })
                    .catchOnUi((error) -> {
                        LogManager.e(TAG, "poll: Notification poll failed", error);
                        invokeFailure(onFailure, error);
                        return null;
                    })
                    .finallyOnUi(() -> {
                        // The flag is cleared before onFinally runs, so a poll started from inside
                        // that callback is not skipped.
                        pollingInProgress = false;
                        invokeFinally(onFinally);
                    })
                    .conclude();
        } catch (Exception ex) {
            // Covers exceptions thrown while the chain is being built, which would otherwise leave
            // the flag set with no finally step to clear it.
            pollingInProgress = false;
            LogManager.e(TAG, "poll: Exception", ex);
            invokeFailure(onFailure, ex);
            invokeFinally(onFinally);
        }
    }

    private String getLoggedInUserId() {
        List<String> userIds = userManager.getUsers();
        // Only exactly one stored user counts as logged in: ["u1"] returns "u1", while an empty
        // list or two users return null and the poll fails.
        if (userIds != null && userIds.size() == 1) {
            return userIds.get(0);
        }
        return null;
    }

    /**
     * Each invoke helper skips a null callback and logs rather than rethrows callback exceptions,
     * so one faulty callback cannot stop the next; onSuccess always receives null.
     */
    private void invokeSuccess(Func<Void, Void, Exception> onSuccess) {
        if (onSuccess != null) {
            try {
                onSuccess.invoke(null);
            } catch (Exception e) {
                LogManager.e(TAG, "poll: onSuccess callback error", e);
            }
        }
    }

    private void invokeFailure(Func<Exception, Void, Exception> onFailure, Exception error) {
        if (onFailure != null) {
            try {
                onFailure.invoke(error);
            } catch (Exception e) {
                LogManager.e(TAG, "poll: onFailure callback error", e);
            }
        }
    }

    private void invokeFinally(Action<RuntimeException> onFinally) {
        if (onFinally != null) {
            try {
                onFinally.invoke();
            } catch (Exception e) {
                LogManager.e(TAG, "poll: onFinally callback error", e);
            }
        }
    }
}
