/*
 * Scans with the BluetoothLeScanner API in low-latency mode, converting the shared ScanFilter list
 * to platform filters on every start. startScanInner checks the runtime permissions for the
 * current API level, replaces any earlier platform callback, and forwards matches to the
 * ScanResultCallback as GenericScanResultImpl values. Devices reported through first-match
 * callbacks are remembered until a match-lost event arrives or stopScanInner runs. stopScanInner
 * reports every remaining device as lost before stopping the platform scan. The base class decides
 * when these two methods are called.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.ble.ScanFilters;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.utils.Log;

public class AndroidDefaultBleScanner extends AndroidBleScanner {
	private static final String TAG = AndroidDefaultBleScanner.class.getSimpleName();
	private static boolean DEBUG;

	private final List<ScanFilter> scanFilters;

	private ScanCallback scanCallback;

	/**
	 * Maps device address to ScanResultCallback.
	 */
	private Map<String, ScanResultCallback> discoveredDeviceAddressesWaitingForLostEvent =
			new HashMap<String, ScanResultCallback>();

	public AndroidDefaultBleScanner(Context context, BluetoothManager bluetoothManager, List<ScanFilter> scanFilters) {
		super(context, bluetoothManager);
		this.scanFilters = scanFilters;
	}

	private ScanSettings buildScanSettings() {
		// Low-latency mode scans most aggressively; the callback type stays at the platform
		// default of all matches.
		return new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.build();
	}

	private BluetoothLeScanner getBluetoothLeScanner() {
		BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

		if (bluetoothAdapter != null) {
			return bluetoothAdapter.getBluetoothLeScanner();
		}

		return null;
	}

	/**
	 * FIRST_MATCH maps to FirstAndLastMatch because this scanner also reports a loss for each
	 * first-matched device. Any other value throws, but onScanResult only calls this for the two
	 * match types.
	 */
	private CallbackType translateCallbackType(int value) {
		switch (value) {

			case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
				return CallbackType.AllMatches;

			case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
				return CallbackType.FirstAndLastMatch;
		}
		throw new UnsupportedOperationException("Unexpected callback type " + value);
	}

	@Override
	protected void startScanInner(final ScanResultCallback scanResultCallback) {
		ScanSettings settings = buildScanSettings();
		List<android.bluetooth.le.ScanFilter> androidScanFilters = ScanFilters.getAndroidScanFilters(scanFilters);

		// The checks run in order and the first missing permission throws. On API 29–30 fine
		// location is checked before coarse, below 29 only coarse is checked, and from 31 scan
		// then connect are checked; for example, on API 30 with only coarse granted, this check
		// throws.
		if (Build.VERSION.SDK_INT >= 29 && Build.VERSION.SDK_INT < 31 &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new TkException(new TkErrorDescriptor("PermissionDenied",
					"Permission ACCESS_FINE_LOCATION is required", null));
		}

		if (Build.VERSION.SDK_INT < 31 &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new TkException(new TkErrorDescriptor("PermissionDenied",
					"Permission ACCESS_COARSE_LOCATION is required", null));
		}

		if (Build.VERSION.SDK_INT >= 31 &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
			throw new TkException(new TkErrorDescriptor("PermissionDenied",
					"Permission BLUETOOTH_SCAN is required", null));
		}

		if (Build.VERSION.SDK_INT >= 31 &&
				ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			throw new TkException(new TkErrorDescriptor("PermissionDenied",
					"Permission BLUETOOTH_CONNECT is required", null));
		}

		final BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();

		// Without an LE scanner, starting is skipped with only a log line; the base class's
		// receiver calls this again on STATE_ON.
		if (bluetoothLeScanner == null) {
			Log.i(TAG, "Couldn't get BluetoothLeScanner");
			return;
		}

		// Stopping first keeps a single platform callback registered and sends lost events for
		// devices from the previous run.
		if (scanCallback != null) {
			stopScanInner();
			scanCallback = null;
		}

		scanCallback = new ScanCallback() {
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
				Log.w(TAG, "onBatchScanResults");
				// Batch results are only logged, not forwarded.
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				Log.w(TAG, "Scanning failed with error code " + errorCode + ".");
			}

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);

				// Null results are dropped without calling back.
				if (result == null) {
					if (DEBUG) {
						Log.d(TAG, "scan result was null");
					}

					return;
				}

				BluetoothDevice device = result.getDevice();

				switch (callbackType) {
					case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
					case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:

						if (callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
							// For CALLBACK_TYPE_FIRST_MATCH, record discovered devices.
							// They get onDeviceLost() events when scanning is stopped.
							discoveredDeviceAddressesWaitingForLostEvent.put(
									result.getDevice().getAddress(),
									scanResultCallback);
						}

						ScanRecord scanRecord = result.getScanRecord();

						// Results lacking a device or scan record are not forwarded to the
						// callback.
						if (device == null || scanRecord == null) {
							if (DEBUG) {
								Log.d(TAG, "device or scanRecord was null");
							}
						} else {
							// The raw advertisement bytes are passed through unparsed.
							scanResultCallback.onScanResult(
									new GenericScanResultImpl(
											device.getAddress(),
											result.getRssi(),
											scanRecord.getBytes()),
									translateCallbackType(callbackType));
						}
						break;

					case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
						// Removing the address first means stopScanInner will not report this
						// device as lost a second time.
						String deviceAddress = result.getDevice().getAddress();
						discoveredDeviceAddressesWaitingForLostEvent.remove(deviceAddress);
						scanResultCallback.onDeviceLost(deviceAddress);

						break;
				}
			}
		};

		bluetoothLeScanner.startScan(
				androidScanFilters,
				settings,
				scanCallback);
	}

	@Override
	protected void stopScanInner() {
		final BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();

		if (bluetoothLeScanner == null) {
			Log.i(TAG, "Couldn't get BluetoothLeScanner");
			return;
		}

		// Lost events are sent before stopScan; the finally block still stops the platform scan
		// and drops the callback if a lost handler throws.
		try {

			// Send onDeviceLost() for each device still waiting for a lost event.

			for (Map.Entry<String, ScanResultCallback> discoveredDevice : discoveredDeviceAddressesWaitingForLostEvent.entrySet())
				discoveredDevice.getValue().onDeviceLost(discoveredDevice.getKey());

			// Clearing the map stops the next session from reporting devices seen in this one.
			discoveredDeviceAddressesWaitingForLostEvent.clear();
		} finally {
			if (scanCallback != null) {
				try {
					bluetoothLeScanner.stopScan(scanCallback);
				} catch (Exception ex) {
					// A failing stopScan is only logged; the callback reference is dropped
					// regardless, so the next start registers a fresh one.
					Log.e(TAG, "Couldn't stop scanning.", ex);
				}

				scanCallback = null;
			}
		}
	}
}
