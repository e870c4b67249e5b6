package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.Promise;

/**
 * Supplies the device's push registration token, e.g. from the platform's push service.
 */
public interface PushNotificationTokenProvider {

    /**
     * Registers for push notifications and returns the registration token.
     */
    Promise<String> registerForPushNotificationsAsync();
}
