package com.zallevo.mobile.ble;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.ble.BleUuidUtils;

/**
 * Converts scan filters to Android's.
 */
public class ScanFilters {

    private ScanFilters() {
    }

    public static List<android.bluetooth.le.ScanFilter> getAndroidScanFilters(List<ScanFilter> scanFilters) {
        List<android.bluetooth.le.ScanFilter> result = new ArrayList<>();

        if (scanFilters == null) {
            return result;
        }

        for (ScanFilter scanFilter : scanFilters) {
            android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder();

            if (scanFilter.getServiceUuid() != null) {
                builder.setServiceUuid(ParcelUuid.fromString(to128BitUuid(scanFilter.getServiceUuid())));
            }

            if (scanFilter.getServiceDataUuid() != null) {
                // An empty data pattern accepts any service data under that UUID.
                builder.setServiceData(ParcelUuid.fromString(to128BitUuid(scanFilter.getServiceDataUuid())), new byte[0]);
            }

            result.add(builder.build());
        }

        return result;
    }

    /**
     * A 16-bit UUID ("fd5e") is expanded into the Bluetooth base UUID.
     */
    private static String to128BitUuid(String uuid) {
        return uuid.length() == 4 ? BleUuidUtils.expandTo128BitUuid(Integer.parseInt(uuid, 16)) : uuid;
    }
}
