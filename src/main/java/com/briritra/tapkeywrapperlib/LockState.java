/*
 * Immutable snapshot of a lock's manufacturer id, firmware type and version, set once by the
 * constructor.
 */
package com.briritra.tapkeywrapperlib;

public class LockState {
    private final int manufacturerId;
    private final String fwType;
    /**
     * A long, unlike the int version codes in FirmwareInfo, so comparing them widens the int.
     */
    private final long fwVersion;

    public LockState(int manufacturerId, String fwType, long fwVersion) {
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getFwType() {
        return fwType;
    }

    public long getFwVersion() {
        return fwVersion;
    }
}
