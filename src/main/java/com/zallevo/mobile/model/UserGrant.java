package com.zallevo.mobile.model;

import java.util.Date;

/**
 * A grant of a user on a lock: its validity, time restriction, lock, issuing owner and
 * permissions. Read from the backend's JSON by Gson, field names as below.
 */
public class UserGrant {

    private String id;
    private Date validFrom;
    private Date validBefore;
    private String timeRestrictionIcal;
    private BoundLock boundLock;
    private Owner owner;
    private PermissionDetails permissionDetails;

    public String getId() {
        return id;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidBefore() {
        return validBefore;
    }

    /**
     * The recurring times the grant is restricted to, as an iCalendar text; null when unrestricted.
     */
    public String getTimeRestrictionIcal() {
        return timeRestrictionIcal;
    }

    public BoundLock getBoundLock() {
        return boundLock;
    }

    public Owner getOwner() {
        return owner;
    }

    public PermissionDetails getPermissionDetails() {
        return permissionDetails;
    }
}
