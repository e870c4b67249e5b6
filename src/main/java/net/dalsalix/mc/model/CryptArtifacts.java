package net.dalsalix.mc.model;

import java.util.Date;

/**
 * One key for one lock, issued by the backend to a user's mobile (or to the device), with the
 * grant it was issued for. Stored as Gson JSON, field names as below. serverItems,
 * mobileArtifacts and revocationList are serialized TLCP records, sent to the lock unchanged.
 */
public class CryptArtifacts
{
    private String id;
    private String lockId;
    private String grantId;
    private GrantDto grant;
    private SymmetricKey key;
    private byte[][] serverItems;
    private byte[][] mobileArtifacts;
    private byte[] revocationList;
    private long rclSerialNumber;
    private Date validFrom;
    private Date validBefore;
    private Date renewableFrom;
    private Date autoRenewalScheduledAt;
    private Date autorenewedBefore;

    /**
     * The key id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * The physical lock id, standard Base64.
     */
    public String getLockId()
    {
        return lockId;
    }

    public String getGrantId()
    {
        return grantId;
    }

    public GrantDto getGrant()
    {
        return grant;
    }

    public void setGrant(GrantDto grant)
    {
        this.grant = grant;
    }

    public SymmetricKey getKey()
    {
        return key;
    }

    public byte[][] getServerItems()
    {
        return serverItems;
    }

    public byte[][] getMobileArtifacts()
    {
        return mobileArtifacts;
    }

    public byte[] getRevocationList()
    {
        return revocationList;
    }

    /**
     * Serial number of the revocation list carried here; 0 when none.
     */
    public long getRclSerialNumber()
    {
        return rclSerialNumber;
    }

    public Date getValidFrom()
    {
        return validFrom;
    }

    public Date getValidBefore()
    {
        return validBefore;
    }

    public Date getRenewableFrom()
    {
        return renewableFrom;
    }

    public Date getAutoRenewalScheduledAt()
    {
        return autoRenewalScheduledAt;
    }

    public Date getAutorenewedBefore()
    {
        return autorenewedBefore;
    }
}
