/*
 * An event listing the device's discovered services, each with its characteristics.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * The device's services.
 */
public class GattEvtDiscoveredServices extends GattFrame
{
    /**
     * One entry per discovered service.
     */
    private final GattServiceDsr[] services;

    public GattEvtDiscoveredServices(GattServiceDsr[] services)
    {
        this.services = services;
    }

    public GattServiceDsr[] getServices()
    {
        return services;
    }
}
