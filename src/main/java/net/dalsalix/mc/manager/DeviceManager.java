package net.dalsalix.mc.manager;

/**
 * Information about the state of this device.
 */
public interface DeviceManager {

    /**
     * Whether the device's screen is currently locked.
     */
    boolean isInLockScreen();
}
