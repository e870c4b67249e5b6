package net.dalsalix.mc.tlcp.model;

import java.util.List;

/**
 * What a lock tells about itself without authentication (layout: PublicStateCodec).
 */
public class PublicState extends Entity
{
    private final byte[] id;
    private final int protocolVersion;
    private final int nofPushRecords;
    private final int lockMode;
    private final TkDateTime now;
    private final Boolean bound;
    private final Long revocationListSerialNumber;
    private final List<Measurement> measurements;
    private final Integer manufacturerId;
    private final Long fwVersionInt;
    private final String modelName;
    private final String deviceSerialNo;
    private final String fwType;
    private final String fwBuildString;

    /**
     * Arguments in PublicStateCodec's order. The strings
     * are: modelName = option 0x04 (below version 32: flag 0x08), deviceSerialNo = option 0x08,
     * fwType = option 0x10, fwBuildString = option 0x20; the option 0x40 string (optionString40)
     * is not kept. bound is flag 0x40 from version 32, null below.
     */
    public PublicState(byte[] id, int protocolVersion, int nofPushRecords, int lockMode, TkDateTime now, Boolean bound,
            Long revocationListSerialNumber, List<Measurement> measurements, Integer manufacturerId, String optionString40,
            Long fwVersionInt, String modelName, String deviceSerialNo, String fwType, String fwBuildString)
    {
        this.id = id;
        this.protocolVersion = protocolVersion;
        this.nofPushRecords = nofPushRecords;
        this.lockMode = lockMode;
        this.now = now;
        this.bound = bound;
        this.revocationListSerialNumber = revocationListSerialNumber;
        this.measurements = measurements;
        this.manufacturerId = manufacturerId;
        this.fwVersionInt = fwVersionInt;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
        this.fwType = fwType;
        this.fwBuildString = fwBuildString;
    }

    /**
     * The physical lock id.
     */
    public byte[] getId()
    {
        return id;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public int getNofPushRecords()
    {
        return nofPushRecords;
    }

    /**
     * 1 = owner (admin) mode.
     */
    public int getLockMode()
    {
        return lockMode;
    }

    public TkDateTime getNow()
    {
        return now;
    }

    /**
     * False also when the lock does not report it (below version 32).
     */
    public boolean isBound()
    {
        return bound != null && bound;
    }

    /**
     * Null if the lock has none.
     */
    public Long getRevocationListSerialNumber()
    {
        return revocationListSerialNumber;
    }

    public List<Measurement> getMeasurements()
    {
        return measurements;
    }

    public Integer getManufacturerId()
    {
        return manufacturerId;
    }

    public Long getFwVersionInt()
    {
        return fwVersionInt;
    }

    public String getModelName()
    {
        return modelName;
    }

    public String getDeviceSerialNo()
    {
        return deviceSerialNo;
    }

    public String getFwType()
    {
        return fwType;
    }

    public String getFwBuildString()
    {
        return fwBuildString;
    }
}
