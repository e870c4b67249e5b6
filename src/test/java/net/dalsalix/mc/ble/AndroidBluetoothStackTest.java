/*
 * Checks AndroidBluetoothStack under Robolectric. After listenForBluetoothState it reports the
 * current adapter state to its observers and follows ACTION_STATE_CHANGED broadcasts until close.
 * It also answers the permission and settings questions for the emulated API level. The BLE system
 * feature decides between tracking the adapter and reporting Absent a single time.
 */
package net.dalsalix.mc.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothStackTest {

    @Test
    public void followsTheAdapterStateAndAnswersPermissionAndSettingsQuestions() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Without this feature the stack reports Absent, as the second test shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AndroidBluetoothStack stack = new AndroidBluetoothStack(app);
        List<BluetoothStack.BluetoothState> states = new ArrayList<>();
        stack.observerBluetoothState().addObserver(states::add);
        // Listening publishes the current state first; the adapter is still off at this point, so
        // Disabled is the first entry.
        stack.listenForBluetoothState();
        shadowOf(adapter).setEnabled(true);
        // The shadow adapter and the broadcast both say on. The broadcast reaches the registered
        // receiver only once the main looper is idled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(BluetoothStack.BluetoothState.Disabled, BluetoothStack.BluetoothState.Enabled), states);
        assertEquals(BluetoothStack.BluetoothState.Enabled, stack.getBluetoothState());
        // close stops the listening, so the later off broadcast adds nothing and the list stays at
        // two states.
        stack.close();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();
        assertEquals("closed: no longer listening", 2, states.size());

        // API 35: scanning needs BLUETOOTH_SCAN, not location
        assertTrue(stack.isBleScanPermissionRequiredForScanning());
        assertFalse(stack.isLocationPermissionRequiredForScanning());
        assertTrue(stack.canNavigateToBluetoothSettings());
        stack.navigateToBluetoothSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.getAction());
        // NEW_TASK is needed because the settings activity is started from the application
        // context, not from an activity.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutTheBleFeatureListeningReportsAbsent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        AndroidBluetoothStack stack = new AndroidBluetoothStack(app);
        List<BluetoothStack.BluetoothState> states = new ArrayList<>();
        stack.observerBluetoothState().addObserver(states::add);
        // Without the BLE feature, listening publishes Absent at once, with no looper idling, and
        // getBluetoothState agrees.
        stack.listenForBluetoothState();
        assertEquals(Arrays.asList(BluetoothStack.BluetoothState.Absent), states);
        assertEquals(BluetoothStack.BluetoothState.Absent, stack.getBluetoothState());
    }
}
