package com.zallevo.mobile.ble;

/**
 * Recognises a lock in raw advertising bytes.
 */
public interface TapkeyBleAdvertisingParser {

    /**
     * @return the lock's advertising data, or null if the bytes are not a lock of this format.
     */
    TapkeyAdvertisingData parse(byte[] advertisingData);
}
