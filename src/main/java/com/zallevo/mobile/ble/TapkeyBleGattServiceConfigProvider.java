package com.zallevo.mobile.ble;

/**
 * The GATT service configurations to try, in order.
 */
public interface TapkeyBleGattServiceConfigProvider {

    Iterable<TapkeyBleGattServiceConfig> getServiceConfigs();
}
