package net.dalsalix.mc.ble;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

/**
 * The Bluetooth platform seam: adapter state, permission needs, scanners and devices by address.
 * Implemented by the local Android stack and by the remote gateway stack.
 */
public interface BluetoothStack {

    /**
     * Absent: no BLE feature; Disabled: no adapter or switched off; Enabled: usable.
     */
    enum BluetoothState {
        Absent,
        Disabled,
        Enabled
    }

    BleScanner buildBleScanner(List<ScanFilter> scanFilters);

    GenericAsyncBluetoothDevice getBluetoothDevice(String address);

    BluetoothState getBluetoothState();

    boolean isBleScanPermissionRequiredForScanning();

    boolean isLocationPermissionRequiredForScanning();

    boolean canNavigateToBluetoothSettings();

    void navigateToBluetoothSettings();

    Observable<BluetoothState> observerBluetoothState();
}
