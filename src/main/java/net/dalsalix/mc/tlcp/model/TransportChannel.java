package net.dalsalix.mc.tlcp.model;

/**
 * How the app reaches the lock: Bluetooth LE, NFC with the phone as card (host card emulation),
 * NFC with the phone as reader.
 */
public enum TransportChannel
{
    BLE,
    NFC_HCE,
    NFC_RW
}
