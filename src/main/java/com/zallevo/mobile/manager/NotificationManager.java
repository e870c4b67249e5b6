package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * Fetches and processes the notifications the backend holds for this device.
 */
public interface NotificationManager {

    /**
     * Fetches the pending notifications of every logged-in user, applies the key changes they
     * announce and deletes the handled ones from the backend.
     */
    Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken);
}
