/*
 * Maps one SDK KeyDetails into the wrapper's KeyInformation, turning key dates into strings
 * through _DateTimeUtils.toISO8601UTC. Grant, bound lock and owner details are copied only when
 * present. Each grant-level field is read in its own try block, so a failing getter or setter logs
 * at debug level and leaves that field unset while the rest are still copied.
 */
package com.briritra.tapkeywrapperlib;

import com.zallevo.mobile.model.BoundLock;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.model.Owner;
import com.zallevo.mobile.model.UserGrant;

/**
 * Converter for KeyDetails model.
 * Extracts key information and converts to KeyInformation model.
 */
final class _KeyInformationConverter {
    private static final String TAG = _KeyInformationConverter.class.getSimpleName();

    private _KeyInformationConverter() {
        // Utility class
    }

    /**
     * Extracts key information from a KeyDetails object and converts it to KeyInformation.
     */
    static KeyInformation convert(KeyDetails tapKey) {
        // tapKey must not be null; its date getters are passed straight to toISO8601UTC, so an
        // absent date reaches that method as null.
        KeyInformation keyInformation = new KeyInformation();
        keyInformation.setValidBefore(_DateTimeUtils.toISO8601UTC(tapKey.getValidBefore()));
        keyInformation.setAutoRenewedAt(_DateTimeUtils.toISO8601UTC(tapKey.getAutoRenewalScheduledAt()));
        keyInformation.setAutoRenewedBefore(_DateTimeUtils.toISO8601UTC(tapKey.getAutorenewedBefore()));
        // createdAt is always the fixed string "deprecated", never a date.
        keyInformation.setCreatedAt("deprecated");
        keyInformation.setGrantId(tapKey.getGrantId());
        keyInformation.setRenewableFrom(_DateTimeUtils.toISO8601UTC(tapKey.getRenewableFrom()));

        UserGrant grant = tapKey.getGrant();
        // Without a grant, the grant dates, bound lock title, physical lock id and owner name stay
        // unset.
        if (grant != null) {
            extractGrantProperties(keyInformation, grant);
        }

        return keyInformation;
    }

    private static void extractGrantProperties(KeyInformation keyInformation, UserGrant grant) {
        try {
            // Grant dates are passed as returned, not converted to strings like the key dates
            // above.
            keyInformation.setGrantValidFrom(grant.getValidFrom());
        } catch (Exception e) {
            LogManager.d(TAG, "Failed to extract grantValidFrom: " + e.getMessage());
        }

        try {
            keyInformation.setGrantValidBefore(grant.getValidBefore());
        } catch (Exception e) {
            LogManager.d(TAG, "Failed to extract grantValidBefore: " + e.getMessage());
        }

        // A null bound lock or owner simply leaves its fields unset; the two are handled
        // independently.
        BoundLock boundLock = grant.getBoundLock();
        if (boundLock != null) {
            extractBoundLockProperties(keyInformation, boundLock);
        }

        Owner owner = grant.getOwner();
        if (owner != null) {
            extractOwnerProperties(keyInformation, owner);
        }
    }

    private static void extractBoundLockProperties(KeyInformation keyInformation, BoundLock boundLock) {
        try {
            keyInformation.setGrantBoundLockTitle(boundLock.getTitle());
        } catch (Exception e) {
            LogManager.d(TAG, "Failed to extract boundLockTitle: " + e.getMessage());
        }

        try {
            keyInformation.setGrantBoundLockPhysicalLockId(boundLock.getPhysicalLockId());
        } catch (Exception e) {
            LogManager.d(TAG, "Failed to extract boundLockPhysicalLockId: " + e.getMessage());
        }
    }

    private static void extractOwnerProperties(KeyInformation keyInformation, Owner owner) {
        try {
            keyInformation.setOwnerName(owner.getName());
        } catch (Exception e) {
            LogManager.d(TAG, "Failed to extract ownerName: " + e.getMessage());
        }
    }
}
