package net.dalsalix.mc.ble.remote.model;

/**
 * A GATT command (phone to device) or event (device to phone), carried in a GapCGattFrame or
 * GapPGattFrame.
 */
public abstract class GattFrame
{
}
