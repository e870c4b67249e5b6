/*
 * Carries details of one key grant: ids, lock title, owner and several timestamps. Getters are
 * public but setters are package-private, so only code in this package fills it in and outside
 * callers can only read. Most time values are kept as raw Strings, unparsed, while the grant
 * validity bounds are Dates.
 */
package com.briritra.tapkeywrapperlib;

import java.util.Date;

public class KeyInformation {
    private String _grantId;
    /**
     * This String is separate from _grantValidBefore below; nothing keeps the two in sync, so they
     * can disagree.
     */
    private String _validBefore;
    private String _autoRenewedAt;
    private String _autoRenewedBefore;
    private String _createdAt;
    private String _renewableFrom;
    private String _grantBoundLockTitle;
    private String _ownerName;
    private Date _grantValidFrom;
    private Date _grantValidBefore;
    private String _grantBoundLockPhysicalLockId;

    /**
     * Leaves every field null; nothing requires any setter to be called before the getters are
     * read.
     */
    public KeyInformation () {
    }

    public String getGrantId() {
        return _grantId;
    }

    void setGrantId(String value) {
        _grantId = value;
    }

    public String getValidBefore() {
        return _validBefore;
    }

    void setValidBefore(String value) {
        _validBefore = value;
    }

    public String getAutoRenewedAt() {
        return _autoRenewedAt;
    }

    void setAutoRenewedAt(String value) {
        _autoRenewedAt = value;
    }

    public String getAutoRenewedBefore() {
        return _autoRenewedBefore;
    }

    void setAutoRenewedBefore(String value) {
        _autoRenewedBefore = value;
    }

    public String getCreatedAt() {
        return _createdAt;
    }

    void setCreatedAt(String value) {
        _createdAt = value;
    }

    public String getRenewableFrom() {
        return _renewableFrom;
    }

    void setRenewableFrom(String value) {
        this._renewableFrom = value;
    }


    public String getGrantBoundLockTitle() {
        return _grantBoundLockTitle;
    }

    void setGrantBoundLockTitle(String value) {
        this._grantBoundLockTitle = value;
    }

    public String getOwnerName() {
        return _ownerName;
    }

    void setOwnerName(String value) {
        this._ownerName = value;
    }

    public Date getGrantValidFrom() {
        return _grantValidFrom;
    }

    /**
     * Dates are stored by reference, so later changes to the passed Date show through
     * getGrantValidFrom and getGrantValidBefore.
     */
    void setGrantValidFrom(Date grantValidFrom) {
        this._grantValidFrom = grantValidFrom;
    }

    public Date getGrantValidBefore() {
        return _grantValidBefore;
    }

    void setGrantValidBefore(Date grantValidBefore) {
        this._grantValidBefore = grantValidBefore;
    }

    public String getGrantBoundLockPhysicalLockId() {
        return _grantBoundLockPhysicalLockId;
    }

    void setGrantBoundLockPhysicalLockId(String value) {
        this._grantBoundLockPhysicalLockId = value;
    }
}
