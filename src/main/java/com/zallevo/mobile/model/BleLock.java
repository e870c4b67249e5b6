package com.zallevo.mobile.model;

import java.util.Objects;

/**
 * A lock discovered over BLE: its physical lock id and the Bluetooth address it was seen at.
 */
public class BleLock {

    private final String physicalLockId;
    private final String bluetoothAddress;

    public BleLock(String physicalLockId, String bluetoothAddress) {
        this.physicalLockId = physicalLockId;
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    // Equal locks seen again do not count as a change of the locks nearby.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BleLock)) {
            return false;
        }
        BleLock other = (BleLock) o;
        return Objects.equals(physicalLockId, other.physicalLockId) && Objects.equals(bluetoothAddress, other.bluetoothAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(physicalLockId, bluetoothAddress);
    }
}
