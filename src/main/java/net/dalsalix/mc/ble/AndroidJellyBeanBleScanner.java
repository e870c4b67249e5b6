/*
 * Scans through the BluetoothAdapter.startLeScan API, forwarding each non-empty advertisement
 * record to the ScanResultCallback as an all-matches result; no lost-device events are ever
 * reported.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import net.dalsalix.mc.utils.Log;

public class AndroidJellyBeanBleScanner extends AndroidBleScanner
{
	private static final String TAG = AndroidJellyBeanBleScanner.class.getSimpleName();
	private BluetoothAdapter.LeScanCallback scanCallback;

	public AndroidJellyBeanBleScanner(Context context, BluetoothManager bluetoothManager)
	{
		super(context, bluetoothManager);
	}

	@Override
	protected void startScanInner(final ScanResultCallback scanResultCallback)
	{
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

		if (bluetoothAdapter == null)
		{
			return;
		}

		// Stopping the previous scan first keeps only one LeScanCallback active with the adapter.
		if (scanCallback != null)
		{
			stopScanInner();
			scanCallback = null;
		}

		scanCallback = (device, rssi, scanRecord) ->
		{
			// Null or empty records are dropped without calling back.
			if (scanRecord == null || scanRecord.length == 0)
				return;

			scanResultCallback.onScanResult(
					new GenericScanResultImpl(
							device.getAddress(),
							rssi,
							scanRecord),
					CallbackType.AllMatches);
		};

		bluetoothAdapter.startLeScan(scanCallback);
	}

	@Override
	protected void stopScanInner()
	{
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

		if (bluetoothAdapter == null)
		{
			return;
		}

		try
		{
			// Stops the scan registered with the current callback; failures are logged at debug
			// level and swallowed.
			bluetoothAdapter.stopLeScan(scanCallback);
		}
		catch (Exception ex)
		{
			Log.d(TAG, "Couldn't stop scanning.", ex);
		}
	}
}
