package net.dalsalix.mc.ble;

import com.zallevo.mobile.utils.ObserverRegistration;

/**
 * Scans for advertising BLE devices. Closing the returned registration stops the scan.
 */
public interface BleScanner {

    /**
     * AllMatches results are never followed by a lost event, so consumers expire them
     * themselves. A FirstAndLastMatch result is later followed by {@link ScanResultCallback#onDeviceLost}.
     */
    enum CallbackType {
        AllMatches,
        FirstAndLastMatch
    }

    interface ScanResultCallback {
        void onScanResult(GenericScanResultImpl result, CallbackType callbackType);

        void onDeviceLost(String address);
    }

    ObserverRegistration scan(ScanResultCallback callback);
}
