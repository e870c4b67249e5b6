package com.zallevo.mobile.model;

import java.util.Date;

import net.dalsalix.mc.model.GrantDto;

/**
 * What a DynamicCommand is told about the key it will be signed with: lock, validity and grant.
 */
public class CryptArtifactsMetaData {

    private final String lockId;
    private final Date validFrom;
    private final Date validBefore;
    private final GrantDto grant;

    public CryptArtifactsMetaData(String lockId, Date validFrom, Date validBefore, GrantDto grant) {
        this.lockId = lockId;
        this.validFrom = validFrom;
        this.validBefore = validBefore;
        this.grant = grant;
    }
}
