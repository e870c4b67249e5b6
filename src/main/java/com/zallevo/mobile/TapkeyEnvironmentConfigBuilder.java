package com.zallevo.mobile;

/**
 * Builds a {@link TapkeyEnvironmentConfig}. The backend's base URI is read from the system
 * property {@value #BASE_URI_PROPERTY} (e.g. "https://backend.example:8443") when the config is
 * built; it is the only place the backend's address comes from.
 */
public class TapkeyEnvironmentConfigBuilder {

    public static final String BASE_URI_PROPERTY = "tapkey.baseUri";

    private String tenantId;

    public TapkeyEnvironmentConfigBuilder setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public TapkeyEnvironmentConfig build() {
        String baseUri = System.getProperty(BASE_URI_PROPERTY);
        if (baseUri == null || baseUri.isEmpty()) {
            throw new IllegalStateException("The backend's base URI is not set (system property " + BASE_URI_PROPERTY + ").");
        }
        return new TapkeyEnvironmentConfig(baseUri, tenantId);
    }
}
