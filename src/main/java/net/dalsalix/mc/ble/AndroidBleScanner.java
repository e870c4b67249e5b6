/*
 * Runs one BLE scan session at a time on the UI thread, leaving the platform-specific start and
 * stop work to subclasses through startScanInner and stopScanInner. scan queues each new session
 * behind the previous one. scanAsync then registers a Bluetooth state receiver, starts scanning if
 * the adapter is already on, and waits for the caller's cancellation before stopping and
 * unregistering. While a session is open, the receiver restarts scanning when Bluetooth turns on
 * and stops it when Bluetooth starts turning off. currentScanCancellationToken marks an open
 * session, and currentScan is the tail of the chain of queued sessions.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.utils.Log;

public abstract class AndroidBleScanner implements BleScanner {

	private static final String TAG = AndroidBleScanner.class.getSimpleName();
	/**
	 * Static, so enableDebugLogging switches the receiver's state-change logging for every
	 * instance at once.
	 */
	private static boolean DEBUG;
	private final Context context;
	private final BluetoothManager bluetoothManager;
	/**
	 * Non-null while a session started by scan has not been cancelled; scan uses it to refuse a
	 * second concurrent session.
	 */
	private CancellationToken currentScanCancellationToken;
	/**
	 * Each new session is chained after this promise, so the previous session has stopped and
	 * unregistered its receiver before the next one starts.
	 */
	private Promise<Void> currentScan;

	protected abstract void startScanInner(ScanResultCallback scanResultCallback);
	protected abstract void stopScanInner();

	public AndroidBleScanner(Context context, BluetoothManager bluetoothManager) {
		this.context = context;
		this.bluetoothManager = bluetoothManager;
	}

	public static void enableDebugLogging(boolean enable) {
		DEBUG = enable;
	}

	private Promise<Void> scanAsync(final ScanResultCallback scanResultCallback,
	                                CancellationToken cancellationToken) {

		final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				{
					switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR))
					{
						case BluetoothAdapter.STATE_ON:
							if (DEBUG)
							{
								Log.d(TAG, "Bluetooth is on now");
							}

							// Bluetooth came back during the session, so scanning resumes with the
							// same callback.
							startScanInner(scanResultCallback);
							break;

						case BluetoothAdapter.STATE_OFF:
							if (DEBUG)
							{
								Log.d(TAG, "Bluetooth is off now");
							}

							break;

						case BluetoothAdapter.STATE_TURNING_ON:
							if (DEBUG)
							{
								Log.d(TAG, "Turning Bluetooth on now");
							}

							break;

						case BluetoothAdapter.STATE_TURNING_OFF:
							if (DEBUG)
							{
								Log.d(TAG, "Turning Bluetooth off");
							}

							// Scanning is stopped while the adapter is still turning off; it only
							// restarts when STATE_ON arrives again.
							stopScanInner();
							break;
					}
				}
			}
		};

		return Async.<Void>first(() -> {
						// Register for LE state change events (LE may not be enabled now).
						context.registerReceiver(bluetoothStateReceiver, new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED));

						BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

						// The receiver is registered before this check so a later switch-on is not
						// missed; if the adapter is off now, scanning starts from the receiver
						// instead.
						if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							startScanInner(scanResultCallback);
						}
					})

				// Wait until the caller requests cancellation.
				.<Void>continueAsyncOnUi(aVoid -> {
					PromiseSource<Void> promiseSource = new PromiseSource<Void>();
					// Resolving this promise on cancellation is what lets the chain move on to
					// stopping the scan.
					cancellationToken.register(() -> promiseSource.setResult(null));
					return promiseSource.getPromise();
				})

				.<Void>continueOnUi(aVoid -> {
					stopScanInner();
					return null;
				})

				.finallyOnUi(() -> {
					// Unregister BL state change listener.
					context.unregisterReceiver(bluetoothStateReceiver);
				})

				.catchOnUi(asyncException -> {
					// Errors reaching this step are logged and mapped to a null result instead of
					// failing the session's promise.
					Log.e(TAG, "Error on scanning for bluetooth devices.", asyncException);
					return null;
				});
	}

	@Override
	public ObserverRegistration scan(final ScanResultCallback scanResultCallback) {

		// Only one open session is allowed per scanner; the field is cleared by the returned
		// registration or when starting fails.
		if (currentScanCancellationToken != null)
			throw new IllegalStateException("already scanning");

		CancellationTokenSource cts = new CancellationTokenSource();
		currentScanCancellationToken = cts.getToken();

		try {
			// Errors from the previous session are swallowed before chaining, so a failed session
			// does not block the next one.
			Promise<Void> currentScanCopy = currentScan;

			// Start scanning after all others are done.
			currentScan =
					(
							(currentScanCopy == null) ?
									Async.first() :
									currentScanCopy.<Void>catchOnUi(ignored -> null)
					).
							continueAsyncOnUi(v -> scanAsync(
									scanResultCallback,
									cts.getToken()));
			currentScan.conclude();
		}
		catch (Exception ex) {
			// Starting failed, so the token is cancelled and the field cleared to let scan be
			// called again before the exception is rethrown.
			cts.requestCancellation();
			currentScanCancellationToken = null;
			throw ex;
		}

		return () -> {
			cts.requestCancellation("scanning cancelled by user");

			// The field is cleared only if it still holds this session's token, so a repeated call
			// on an old registration cannot clear a newer session's marker.
			if (currentScanCancellationToken == cts.getToken())
				currentScanCancellationToken = null;
		};
	}

	Context getContext() {
		return context;
	}

	/**
	 * Returns null when no BluetoothManager was supplied; callers treat that the same as having no
	 * adapter.
	 */
	BluetoothAdapter getBluetoothAdapter() {
		if (bluetoothManager == null) {
			return null;
		}
		else {
			return bluetoothManager.getAdapter();
		}
	}
}
