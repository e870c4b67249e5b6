package net.dalsalix.mc.ble;

import android.content.Context;

/**
 * The Android GATT device the stack hands out: the Android connection of
 * {@link AsyncBluetoothDeviceImpl}, made promise-based by {@link GenericSyncAsyncBluetoothDeviceAdapter}.
 */
public class GenericAsyncBluetoothDeviceOSImpl extends GenericSyncAsyncBluetoothDeviceAdapter {

    public GenericAsyncBluetoothDeviceOSImpl(Context context, AsyncBluetoothDeviceImpl device) {
        super(delegate -> device.connect(context, delegate));
    }
}
