package com.zallevo.mobile;

/**
 * Where the backend is: its base URI and the tenant (null for none).
 */
public interface TapkeyEndpointConfig {

    String getBaseUri();

    String getTenantId();
}
