package net.dalsalix.mc.ble;

/**
 * One advertisement as seen by a scanner: device address, signal strength and the raw
 * advertising bytes (AD structures).
 */
public class GenericScanResultImpl {

    private final String address;
    private final int rssi;
    private final byte[] scanRecord;

    public GenericScanResultImpl(String address, int rssi, byte[] scanRecord) {
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getAddress() {
        return address;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
