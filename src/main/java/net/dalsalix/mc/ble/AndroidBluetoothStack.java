/*
 * Reports whether BLE is Absent, Disabled or Enabled and hands out scanners and device wrappers
 * built on the system BluetoothManager. bluetoothSupported is fixed at construction from the BLE
 * system feature. bluetoothState is only computed by updateBluetoothState, which
 * listenForBluetoothState runs once and then again on each adapter state broadcast. Observers from
 * observerBluetoothState receive every recomputed state. close unregisters the receiver and
 * detaches the observer, after which listenForBluetoothState can register again.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.zallevo.mobile.ble.ScanFilter;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.Closeable;
import java.util.List;

import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

public class AndroidBluetoothStack implements BluetoothStack, Closeable {

	private static final boolean DEBUG = true;

	private final Context context;
	private final boolean bluetoothSupported;
	/**
	 * Null until listenForBluetoothState has run, so getBluetoothState returns null before that.
	 */
	private BluetoothState bluetoothState;
	private final ObserverSubject<BluetoothState> bluetoothStateChanged = new ObserverSubject<>();
	/**
	 * Non-null while listening; listenForBluetoothState uses it to avoid registering a second
	 * receiver.
	 */
	private BluetoothStateBroadcastReceiver broadcastReceiver;
	private ObserverRegistration broadcastReceiverRegistration;

	public AndroidBluetoothStack(Context context) {
		this.context = context;

		bluetoothSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		bluetoothState = null;
	}

	private BluetoothManager getBluetoothManager() {
		return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * The state is recomputed from scratch rather than taken from the broadcast value; for
	 * example, a present feature with the adapter off gives Disabled. Observers are notified on
	 * every call, even when the state did not change.
	 */
	private void updateBluetoothState() {

		final BluetoothState newState;

		if (!bluetoothSupported)
			newState = BluetoothState.Absent;

		else {
			BluetoothManager bluetoothManager = getBluetoothManager();
			// A missing manager or adapter is treated the same as a switched-off adapter.
			BluetoothAdapter bluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();

			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
				newState = BluetoothState.Disabled;
			else
				newState = BluetoothState.Enabled;
		}

		bluetoothState = newState;
		bluetoothStateChanged.invoke(bluetoothState);
	}

	@Override
	public BleScanner buildBleScanner(List<ScanFilter> scanFilters) {
		// Returns null when the Bluetooth system service is unavailable; otherwise each call
		// builds a new scanner with the given filters.
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		if (bluetoothManager == null) {
			return null;
		}

		return new AndroidDefaultBleScanner(context, bluetoothManager, scanFilters);
	}

	@Override
	public void close() {
		if (broadcastReceiver != null) {
			broadcastReceiver.close();
			broadcastReceiver = null;
		}

		if (broadcastReceiverRegistration != null) {
			broadcastReceiverRegistration.close();
			broadcastReceiverRegistration = null;
		}
	}

	@Override
	public GenericAsyncBluetoothDevice getBluetoothDevice(String deviceAddress) {
		BluetoothManager bluetoothManager = getBluetoothManager();

		if (bluetoothManager == null)
			return null;

		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null)
			return null;

		// getRemoteDevice throws IllegalArgumentException for a malformed address, and that
		// exception reaches the caller.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		return new GenericAsyncBluetoothDeviceOSImpl(context, AsyncBluetoothDeviceImpl.create(bluetoothManager, device));
	}

	@Override
	public BluetoothState getBluetoothState() {
		return bluetoothState;
	}

	@Override
	public boolean isBleScanPermissionRequiredForScanning() {
		// From API 31 scanning needs the Bluetooth scan permission, and below it a location
		// permission, so exactly one of these two methods returns true.
		return Build.VERSION.SDK_INT >= 31;
	}
	@Override
	public boolean isLocationPermissionRequiredForScanning() {
		return Build.VERSION.SDK_INT < 31;
	}

	public void listenForBluetoothState() {
		// Without the BLE feature the state is Absent for good, so no receiver is registered.
		if (!bluetoothSupported) {
			updateBluetoothState();
			return;
		}

		// Already listening, so a second call neither registers again nor re-notifies observers.
		if (broadcastReceiver != null)
			return;

		broadcastReceiver = BluetoothStateBroadcastReceiver.registerReceiver(context);
		// The raw state integer is ignored; each broadcast only triggers a fresh recomputation.
		broadcastReceiverRegistration = broadcastReceiver.observerSubject.getObservable().addObserver(i -> updateBluetoothState());
		// Publishes the current state at once, since no broadcast arrives until the adapter
		// changes.
		updateBluetoothState();
	}

	@Override
	public boolean canNavigateToBluetoothSettings() {
		return true;
	}

	@Override
	public void navigateToBluetoothSettings() {
		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		// NEW_TASK is required when the context is not an Activity; EXCLUDE_FROM_RECENTS keeps the
		// settings screen out of the recent-apps list.
		intent.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	@Override
	public Observable<BluetoothState> observerBluetoothState() {
		return bluetoothStateChanged.getObservable();
	}

	/**
	 * Forwards each adapter state broadcast to observerSubject as its raw integer and logs the
	 * transition; close unregisters it from the context it was registered with.
	 */
	private static class BluetoothStateBroadcastReceiver extends BroadcastReceiver implements Closeable
	{
		private static final String TAG = BluetoothStateBroadcastReceiver.class.getSimpleName();

		private final ObserverSubject<Integer> observerSubject = new ObserverSubject<>();
		private final Context context;

		public BluetoothStateBroadcastReceiver(Context context) {
			this.context = context;
		}

		public static BluetoothStateBroadcastReceiver registerReceiver(Context context) {

			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			BluetoothStateBroadcastReceiver receiver = new BluetoothStateBroadcastReceiver(context);
			context.registerReceiver(receiver, filter);

			return receiver;
		}

		@Override
		public void close() {
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// A missing state arrives as BluetoothAdapter.ERROR and is still forwarded, though
				// it matches no logging case.
				int newState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);

				observerSubject.invoke(newState);

				switch(newState)
				{
					case BluetoothAdapter.STATE_ON:
						Log.d(TAG, "Bluetooth is on now");
						break;

					case BluetoothAdapter.STATE_OFF:
						Log.d(TAG, "Bluetooth is off now");
						break;

					case BluetoothAdapter.STATE_TURNING_ON:
						Log.d(TAG, "Turning Bluetooth on now");
						break;

					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.d(TAG, "Turning Bluetooth off");
						break;
				}
			}
		}
	}
}
