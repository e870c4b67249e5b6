/*
 * Describes what a grant permits, as a bean with getters only. It holds a list of allowed trigger
 * actions plus optional detail objects for temporary and permanent unlocks. Boxed Integer and
 * Boolean fields let each limit be null, meaning not given.
 */
package com.zallevo.mobile.model;

import java.util.List;

/**
 * What a grant allows beyond a plain trigger: the action types and their limits.
 */
public class PermissionDetails {

    /**
     * Trigger actions. The lock reports them as bytes 1 to 5 in this order (ResponseCodec).
     */
    public enum TriggerLockActionTypes {
        /**
         * Ordinal plus one gives the lock's byte: for example, byte 3 is PermanentUnlock, with
         * ordinal 2. Inserting or reordering values shifts every later mapping.
         */
        DefaultTriggerLock,
        TemporaryUnlock,
        PermanentUnlock,
        PermanentLock,
        PermanentToggle
    }

    public static class TemporaryUnlockPermissionDetails {
        /**
         * Boxed, so an unset duration reads as null rather than 0. Unboxing a null into an int
         * throws a NullPointerException, so check for null before using it.
         */
        private Integer defaultUnlockDurationSec;
        private Boolean allowTemporaryUnlockCustomDuration;
        private Integer maxCustomUnlockDurationSec;

        public Integer getDefaultUnlockDurationSec() {
            return defaultUnlockDurationSec;
        }

        public Boolean getAllowTemporaryUnlockCustomDuration() {
            return allowTemporaryUnlockCustomDuration;
        }

        public Integer getMaxCustomUnlockDurationSec() {
            return maxCustomUnlockDurationSec;
        }
    }

    public static class PermanentUnlockPermissionDetails {
        /**
         * Both flags are boxed Booleans, so three states exist: true, false, and null for not
         * given.
         */
        private Boolean allowIndefiniteUnlock;
        private Boolean allowPermanentUnlockCustomDuration;

        public Boolean getAllowIndefiniteUnlock() {
            return allowIndefiniteUnlock;
        }

        public Boolean getAllowPermanentUnlockCustomDuration() {
            return allowPermanentUnlockCustomDuration;
        }
    }

    /**
     * These fields have no initializer, so each stays null unless it is filled; a missing list
     * reads as null, not as an empty list.
     */
    private List<TriggerLockActionTypes> allowedActionTypes;
    private TemporaryUnlockPermissionDetails temporaryUnlockDetails;
    private PermanentUnlockPermissionDetails permanentUnlockDetails;

    public List<TriggerLockActionTypes> getAllowedActionTypes() {
        return allowedActionTypes;
    }

    public TemporaryUnlockPermissionDetails getTemporaryUnlockDetails() {
        return temporaryUnlockDetails;
    }

    public PermanentUnlockPermissionDetails getPermanentUnlockDetails() {
        return permanentUnlockDetails;
    }
}
