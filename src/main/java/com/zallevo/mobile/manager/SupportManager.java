package com.zallevo.mobile.manager;

/**
 * Provides information for support requests.
 */
public interface SupportManager {

    /**
     * Returns a free-text description of the device, the SDK and its environment.
     */
    String getEnvironmentInfos();
}
