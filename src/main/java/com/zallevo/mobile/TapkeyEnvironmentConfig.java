/*
 * Immutable holder of the backend's base URI and tenant id, returned exactly as given; only code
 * in this package can construct one, as the builder does.
 */
package com.zallevo.mobile;

/**
 * The environment the SDK works against; built by {@link TapkeyEnvironmentConfigBuilder}.
 */
public class TapkeyEnvironmentConfig implements TapkeyEndpointConfig {

    private final String baseUri;
    private final String tenantId;

    TapkeyEnvironmentConfig(String baseUri, String tenantId) {
        this.baseUri = baseUri;
        this.tenantId = tenantId;
    }

    @Override
    public String getBaseUri() {
        return baseUri;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }
}
