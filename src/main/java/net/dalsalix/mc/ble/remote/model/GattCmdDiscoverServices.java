package net.dalsalix.mc.ble.remote.model;

/**
 * Discover the device's services; answered by GattEvtDiscoveredServices.
 */
public class GattCmdDiscoverServices extends GattFrame
{
}
