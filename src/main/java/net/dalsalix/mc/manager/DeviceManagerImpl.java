package net.dalsalix.mc.manager;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Reads the device state from the Android system services.
 */
public class DeviceManagerImpl implements DeviceManager {

    private final Context context;

    public DeviceManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isInLockScreen() {
        // Without a keyguard service the screen is taken as unlocked.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
