package com.zallevo.mobile.ble;

/**
 * Platform-neutral scan filter: a service UUID the device advertises, or the UUID of service data
 * it advertises (either may be null).
 */
public class ScanFilter {

    private final String serviceUuid;
    private final String serviceDataUuid;

    public ScanFilter(String serviceUuid, String serviceDataUuid) {
        this.serviceUuid = serviceUuid;
        this.serviceDataUuid = serviceDataUuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getServiceDataUuid() {
        return serviceDataUuid;
    }
}
