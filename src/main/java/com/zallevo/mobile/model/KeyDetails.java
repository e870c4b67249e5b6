package com.zallevo.mobile.model;

import java.util.Date;

import net.dalsalix.mc.model.CryptArtifacts;

/**
 * Public view of one key stored on this device: the crypt artifacts issued for a lock and the
 * grant they were issued for.
 */
public class KeyDetails {

    private final CryptArtifacts cryptArtifacts;

    public KeyDetails(CryptArtifacts cryptArtifacts) {
        this.cryptArtifacts = cryptArtifacts;
    }

    public String getGrantId() {
        return cryptArtifacts.getGrantId();
    }

    public Date getValidBefore() {
        return cryptArtifacts.getValidBefore();
    }

    /**
     * From when on the backend renews this key.
     */
    public Date getRenewableFrom() {
        return cryptArtifacts.getRenewableFrom();
    }

    /**
     * When the next automatic renewal is due; null when none is scheduled.
     */
    public Date getAutoRenewalScheduledAt() {
        return cryptArtifacts.getAutoRenewalScheduledAt();
    }

    /**
     * Until when automatic renewals keep the key alive; null when it is not renewed automatically.
     */
    public Date getAutorenewedBefore() {
        return cryptArtifacts.getAutorenewedBefore();
    }

    public UserGrant getGrant() {
        return cryptArtifacts.getGrant();
    }
}
