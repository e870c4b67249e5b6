package com.zallevo.mobile.ble;

/**
 * What a lock's advertisement carries: its lock data, a little-endian u16 length followed by the
 * physical lock id bytes.
 */
public class TapkeyAdvertisingData {

    private final byte[] lockData;

    public TapkeyAdvertisingData(byte[] lockData) {
        this.lockData = lockData;
    }

    public byte[] getLockData() {
        return lockData;
    }
}
