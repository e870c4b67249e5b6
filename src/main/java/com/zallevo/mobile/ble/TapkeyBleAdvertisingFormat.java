package com.zallevo.mobile.ble;

import java.util.List;

/**
 * How locks advertise: recognising them in advertising bytes, filtering scans for them, and the
 * GATT services to open them by.
 */
public interface TapkeyBleAdvertisingFormat extends TapkeyBleGattServiceConfigProvider {

    TapkeyBleAdvertisingParser getAdvertisingParser();

    List<ScanFilter> getScanFilters();

    @Override
    List<TapkeyBleGattServiceConfig> getServiceConfigs();
}
