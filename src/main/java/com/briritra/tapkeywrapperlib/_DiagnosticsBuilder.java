/*
 * Serializes a diagnostics snapshot into one JSON object by hand. The object holds a generation
 * timestamp, the user id and authentication flag, the locally stored keys, the grants attached to
 * those keys, and an environment info string from the support manager. build sets the order: the
 * user section first, then a single key fetch whose list feeds both the keys and grants sections,
 * then the environment section last. Every section except the last writes its own trailing comma,
 * so reordering or adding sections means moving that comma. A missing manager or optional value
 * becomes JSON null or an empty array rather than an error.
 */
package com.briritra.tapkeywrapperlib;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.manager.SupportManager;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.model.BoundLock;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.model.Owner;
import com.zallevo.mobile.model.PermissionDetails;
import com.zallevo.mobile.model.UserGrant;

import java.util.Date;
import java.util.List;

/**
 * Builder for creating diagnostics JSON output
 */
final class _DiagnosticsBuilder {
    private static final String TAG = _DiagnosticsBuilder.class.getSimpleName();

    /**
     * May be null; appendEnvironmentSection then writes environment as null.
     */
    private final TapkeyServiceFactory serviceFactory;
    /**
     * May be null; getLocalKeys then returns null, and the keys and grants arrays are written
     * empty.
     */
    private final KeyManager keyManager;
    private final UserManager userManager;
    private final String userId;
    /**
     * When false, no keys are read at all, so keys and grants are empty arrays even if keyManager
     * holds keys for userId.
     */
    private final boolean isAuthenticated;

    _DiagnosticsBuilder(TapkeyServiceFactory serviceFactory, KeyManager keyManager, UserManager userManager, String userId, boolean isAuthenticated) {
        this.serviceFactory = serviceFactory;
        this.keyManager = keyManager;
        this.userManager = userManager;
        this.userId = userId;
        this.isAuthenticated = isAuthenticated;
    }

    /**
     * Returns the JSON text, or null if any step throws, with the exception logged; callers must
     * handle a null result, since no partial document is returned.
     */
    String build() {
        try {
            StringBuilder json = new StringBuilder();
            json.append("{");
            json.append("\"generatedAt\":\"").append(_DateTimeUtils.toISO8601UTC(new Date())).append("\",");
            
            appendUserSection(json);
            
            // Fetched once so the keys and grants arrays describe the same list; null when
            // unauthenticated or without a key manager.
            List<KeyDetails> keys = getLocalKeys();
            
            appendKeysSection(json, keys);
            appendGrantsSection(json, keys);
            // Written last because it is the only section without a trailing comma, which lets the
            // closing brace follow directly.
            appendEnvironmentSection(json);
            
            json.append("}");
            
            return json.toString();
        } catch (Exception ex) {
            LogManager.e(TAG, "build: Exception", ex);
            return null;
        }
    }

    private void appendUserSection(StringBuilder json) {
        json.append("\"user\":{");
        // A null userId is written as the bare literal null; otherwise it is quoted after passing
        // through _DateTimeUtils.escapeJson.
        json.append("\"userId\":").append(userId != null ? "\"" + _DateTimeUtils.escapeJson(userId) + "\"" : "null").append(",");
        json.append("\"isAuthenticated\":").append(isAuthenticated);
        json.append("},");
    }

    private List<KeyDetails> getLocalKeys() {
        // Returns null rather than an empty list; both append methods treat null as no entries.
        if (!isAuthenticated || keyManager == null) {
            return null;
        }
        return keyManager.getLocalKeys(userId);
    }

    private void appendKeysSection(StringBuilder json, List<KeyDetails> keys) {
        json.append("\"keys\":[");
        
        if (keys != null) {
            // The first flag puts commas only between elements, so three keys give {..},{..},{..}
            // with no leading or trailing comma.
            boolean first = true;
            for (KeyDetails key : keys) {
                if (!first) {
                    json.append(",");
                }
                appendKeyJson(json, key);
                first = false;
            }
        }
        
        json.append("],");
    }

    private void appendGrantsSection(StringBuilder json, List<KeyDetails> keys) {
        json.append("\"grants\":[");
        
        if (keys != null) {
            boolean first = true;
            // Keys without a grant are skipped, so this array can be shorter than keys: for keys
            // [A with grant, B without, C with] it holds two objects. first flips only after a
            // grant is written, so skipping B adds no stray comma.
            for (KeyDetails key : keys) {
                UserGrant grant = key.getGrant();
                if (grant != null) {
                    if (!first) {
                        json.append(",");
                    }
                    appendGrantJson(json, grant);
                    first = false;
                }
            }
        }
        
        json.append("],");
    }

    private void appendEnvironmentSection(StringBuilder json) {
        String envInfos = null;
        if (serviceFactory != null) {
            SupportManager supportManager = serviceFactory.getSupportManager();
            if (supportManager != null) {
                envInfos = supportManager.getEnvironmentInfos();
            }
        }
        json.append("\"environment\":").append(envInfos != null ? "\"" + _DateTimeUtils.escapeJson(envInfos) + "\"" : "null");
    }

    private void appendKeyJson(StringBuilder json, KeyDetails key) {
        json.append("{");
        // grantId is always written as a quoted string, unlike the optional fields that follow it.
        json.append("\"grantId\":\"").append(_DateTimeUtils.escapeJson(key.getGrantId())).append("\",");
        
        UserGrant grant = key.getGrant();
        String physicalLockId = null;
        // Taken from the grant's bound lock, so it is null when either the grant or its bound lock
        // is missing.
        if (grant != null && grant.getBoundLock() != null) {
            physicalLockId = grant.getBoundLock().getPhysicalLockId();
        }
        json.append("\"physicalLockId\":").append(physicalLockId != null ? "\"" + _DateTimeUtils.escapeJson(physicalLockId) + "\"" : "null").append(",");
        
        // Each date is formatted with _DateTimeUtils.toISO8601UTC when present and written as null
        // otherwise; the last field has no comma, so the closing brace is valid.
        json.append("\"validBefore\":").append(key.getValidBefore() != null ? "\"" + _DateTimeUtils.toISO8601UTC(key.getValidBefore()) + "\"" : "null").append(",");
        json.append("\"renewableFrom\":").append(key.getRenewableFrom() != null ? "\"" + _DateTimeUtils.toISO8601UTC(key.getRenewableFrom()) + "\"" : "null").append(",");
        json.append("\"autoRenewalScheduledAt\":").append(key.getAutoRenewalScheduledAt() != null ? "\"" + _DateTimeUtils.toISO8601UTC(key.getAutoRenewalScheduledAt()) + "\"" : "null").append(",");
        json.append("\"autoRenewedBefore\":").append(key.getAutorenewedBefore() != null ? "\"" + _DateTimeUtils.toISO8601UTC(key.getAutorenewedBefore()) + "\"" : "null");
        
        json.append("}");
    }

    private void appendGrantJson(StringBuilder json, UserGrant grant) {
        json.append("{");
        // The grant, bound lock and owner ids are always written quoted, while the dates, iCal
        // restriction, lock title and owner name may be null.
        json.append("\"grantId\":\"").append(_DateTimeUtils.escapeJson(grant.getId())).append("\",");
        
        json.append("\"validFrom\":").append(grant.getValidFrom() != null ? "\"" + _DateTimeUtils.toISO8601UTC(grant.getValidFrom()) + "\"" : "null").append(",");
        json.append("\"validBefore\":").append(grant.getValidBefore() != null ? "\"" + _DateTimeUtils.toISO8601UTC(grant.getValidBefore()) + "\"" : "null").append(",");
        json.append("\"timeRestrictionIcal\":").append(grant.getTimeRestrictionIcal() != null ? "\"" + _DateTimeUtils.escapeJson(grant.getTimeRestrictionIcal()) + "\"" : "null").append(",");
        
        // The bound lock and owner branches each end with a comma, so the permissions field
        // written last closes the grant object.
        BoundLock boundLock = grant.getBoundLock();
        if (boundLock != null) {
            json.append("\"boundLock\":{");
            json.append("\"boundLockId\":\"").append(_DateTimeUtils.escapeJson(boundLock.getBoundLockId())).append("\",");
            json.append("\"physicalLockId\":\"").append(_DateTimeUtils.escapeJson(boundLock.getPhysicalLockId())).append("\",");
            json.append("\"title\":").append(boundLock.getTitle() != null ? "\"" + _DateTimeUtils.escapeJson(boundLock.getTitle()) + "\"" : "null");
            json.append("},");
        } else {
            json.append("\"boundLock\":null,");
        }
        
        Owner owner = grant.getOwner();
        if (owner != null) {
            json.append("\"owner\":{");
            json.append("\"id\":\"").append(_DateTimeUtils.escapeJson(owner.getId())).append("\",");
            json.append("\"name\":").append(owner.getName() != null ? "\"" + _DateTimeUtils.escapeJson(owner.getName()) + "\"" : "null");
            json.append("},");
        } else {
            json.append("\"owner\":null,");
        }
        
        appendPermissionsJson(json, grant.getPermissionDetails());
        
        json.append("}");
    }

    private void appendPermissionsJson(StringBuilder json, PermissionDetails permDetails) {
        json.append("\"permissions\":");
        
        // With no permission details, the field is the literal null rather than an object with
        // empty members.
        if (permDetails == null) {
            json.append("null");
            return;
        }
        
        json.append("{");
        
        json.append("\"allowedActionTypes\":[");
        List<PermissionDetails.TriggerLockActionTypes> actionTypes = permDetails.getAllowedActionTypes();
        if (actionTypes != null) {
            boolean firstAction = true;
            for (PermissionDetails.TriggerLockActionTypes actionType : actionTypes) {
                if (!firstAction) {
                    json.append(",");
                }
                // Each action type is written as its quoted enum constant name.
                json.append("\"").append(actionType.name()).append("\"");
                firstAction = false;
            }
        }
        json.append("],");
        
        PermissionDetails.TemporaryUnlockPermissionDetails tempDetails = permDetails.getTemporaryUnlockDetails();
        if (tempDetails != null) {
            json.append("\"temporaryUnlock\":{");
            json.append("\"defaultDurationSec\":").append(tempDetails.getDefaultUnlockDurationSec()).append(",");
            // Boolean.TRUE.equals maps a null flag to false, so the output is always true or
            // false.
            json.append("\"allowCustomDuration\":").append(Boolean.TRUE.equals(tempDetails.getAllowTemporaryUnlockCustomDuration())).append(",");
            json.append("\"maxCustomDurationSec\":").append(tempDetails.getMaxCustomUnlockDurationSec());
            json.append("},");
        } else {
            json.append("\"temporaryUnlock\":null,");
        }
        
        // permanentUnlock is the last member, so neither branch writes a trailing comma before the
        // closing brace.
        PermissionDetails.PermanentUnlockPermissionDetails permanentDetails = permDetails.getPermanentUnlockDetails();
        if (permanentDetails != null) {
            json.append("\"permanentUnlock\":{");
            json.append("\"allowIndefinite\":").append(Boolean.TRUE.equals(permanentDetails.getAllowIndefiniteUnlock())).append(",");
            json.append("\"allowCustomDuration\":").append(Boolean.TRUE.equals(permanentDetails.getAllowPermanentUnlockCustomDuration()));
            json.append("}");
        } else {
            json.append("\"permanentUnlock\":null");
        }
        
        json.append("}");
    }
}
