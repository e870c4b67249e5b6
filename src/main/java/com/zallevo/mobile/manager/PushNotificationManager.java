package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.Promise;

import java.util.Map;

/**
 * Handles push notifications and the push registration of this device.
 */
public interface PushNotificationManager {

    /**
     * Handles the data of a received push notification.
     *
     * @return true if the push notification was meant for this SDK and was handled.
     */
    Promise<Boolean> receivedPushNotificationAsync(Map<String, String> data);

    /**
     * Updates the push registration token of this device's mobiles on the backend. A null token
     * removes the registration.
     */
    Promise<Void> updateRegistrationTokenAsync(String pushNotificationRegistrationToken);
}
