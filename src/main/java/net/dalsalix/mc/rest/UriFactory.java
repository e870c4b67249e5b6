package net.dalsalix.mc.rest;

import com.zallevo.mobile.TapkeyEndpointConfig;

import net.dalsalix.mc.utils.Base64;

/**
 * Builds backend endpoint URIs. All API paths start at <base>/api/v1 and carry the tenant as query
 * parameter "t" when one is configured.
 */
public class UriFactory {

    private final TapkeyEndpointConfig config;

    public UriFactory(TapkeyEndpointConfig config) {
        this.config = config;
    }

    /**
     * The given values are wrapped in a fixed config and read again each time a URI is built.
     */
    public UriFactory(final String baseUri, final String tenantId) {
        this.config = new TapkeyEndpointConfig() {
            public String getBaseUri() {
                return baseUri;
            }
            public String getTenantId() {
                return tenantId;
            }
        };
    }

    private static String encodeBase64UrlParameter(byte[] parameterValue) {
        return Base64.encodeToUrlSafeString(parameterValue);
    }

    /**
     * The input must be standard Base64. It is re-encoded URL-safe so that '+' and '/' become '-'
     * and '_' and cannot be read as URI syntax.
     */
    private static String encodeBase64UrlParameter(String parameterValue) {
        return encodeBase64UrlParameter(Base64.decode(parameterValue));
    }

    /**
     * Gets the base {@link UriBuilder} with the tenant's base URI already set. If the tenantId in the
     * {@link TapkeyEndpointConfig} was not set it won't be appended.
     */
    private UriBuilder getBaseUriBuilder(boolean includeTenant) {
        UriBuilder uriBuilder = new UriBuilder(config.getBaseUri());
        // A null tenant omits the "t" parameter entirely.
        if (includeTenant && config.getTenantId() != null) {
            uriBuilder.appendQueryParameter("t", config.getTenantId());
        }
        return uriBuilder;
    }

    /**
     * Gets the base API {@link UriBuilder} object with the tenant's base URI already set.
     */
    private UriBuilder getBaseApiUriBuilder(boolean includeTenant) {
        return getBaseUriBuilder(includeTenant)
                .appendPath("api")
                .appendPath("v1");
    }

    /**
     * @see #getBaseApiUriBuilder(boolean)
     */
    private UriBuilder getBaseApiUriBuilder() {
        // Every public endpoint except getBaseApiUriPath goes through here and so includes the
        // tenant.
        return getBaseApiUriBuilder(true);
    }

    /**
     * Gets the API's "Direct/LockSync" endpoint {@link UriBuilder}.
     *
     * @return The {@link UriBuilder}.
     */
    private UriBuilder getLockSyncBaseUri() {
        return getBaseApiUriBuilder().appendPath("Direct").appendPath("LockSync");
    }

    /**
     * Gets the mobile base {@link UriBuilder}.
     */
    private UriBuilder getMobileBaseUri(String mobileId) {
        return getBaseApiUriBuilder()
                .appendPath("Mobiles")
                .appendPath(mobileId);
    }

    /**
     * Gets the mobile-lock base {@link UriBuilder}.
     */
    private UriBuilder getMobileLockBaseUri(String mobileId, String lockId) {
        // The lock id arrives as standard Base64 and goes into the path in URL-safe form.
        return getMobileBaseUri(mobileId)
                .appendPath("Locks")
                .appendPath(encodeBase64UrlParameter(lockId));
    }

    /**
     * Gets the base {@link UriBuilder} for all the owners.
     *
     * @return The {@link UriBuilder}.
     */
    private UriBuilder getOwnerBaseUriBuilder() {
        return getBaseApiUriBuilder().appendPath("Owners");
    }

    /**
     * Gets the base {@link UriBuilder} for a specific owner.
     *
     * @param ownerId The id of the owner.
     * @return The {@link UriBuilder}.
     */
    private UriBuilder getOwnersBaseUri(String ownerId) {
        return getOwnerBaseUriBuilder().appendPath(ownerId);
    }

    /**
     * Gets the API's physical locks {@link UriBuilder} for a specific owner.
     *
     * @return The {@link UriBuilder}.
     */
    private UriBuilder getPhysicalLocksBaseUri(String ownerId) {
        return getOwnersBaseUri(ownerId).appendPath("PhysicalLocks");
    }

    /**
     * Gets the user base {@link UriBuilder}.
     */
    private UriBuilder getUserBaseUri(String userId) {
        return getBaseApiUriBuilder()
                .appendPath("Users")
                .appendPath(userId);
    }

    /**
     * Gets the user-mobile base {@link UriBuilder}.
     */
    private UriBuilder getUserMobileBaseUri(String userId) {
        return getUserBaseUri(userId).appendPath("Mobiles");
    }

    /**
     * Gets the authorization configuration Uri.
     */
    public String getAuthConfigUri() {
        // "Auth" appears twice on purpose: the path ends in Auth/Auth/Config, the same prefix
        // getUserInfoUri uses.
        UriBuilder uriBuilder = getBaseApiUriBuilder()
                .appendPath("Auth")
                .appendPath("Auth")
                .appendPath("Config");
        return uriBuilder.toString();
    }

    public String getBaseApiUriPath() {
        // Unlike the other endpoints, the tenant parameter is left out here.
        UriBuilder uriBuilder = getBaseApiUriBuilder(false);
        return uriBuilder.toString();
    }

    public String getBaseUri() {
        // Returned exactly as configured, without api/v1 or the tenant.
        return config.getBaseUri();
    }

    /**
     * Gets the URI for binding card on backend API
     */
    public String getBindCardUri(String ownerId, byte[] cardId, int cardHandlerProtocolVersion) {
        // Card ids are raw bytes and are encoded directly, without the decode step lock ids go
        // through.
        String base64UrlCardId = encodeBase64UrlParameter(cardId);
        // The literal "$" segment comes before the action name, as in the other action endpoints.
        UriBuilder uriBuilder = getOwnersBaseUri(ownerId)
                .appendPath("BoundCards")
                .appendPath("$")
                .appendPath("Bind")
                .appendPath(base64UrlCardId)
                .appendQueryParameter("pv", Integer.toString(cardHandlerProtocolVersion));

        return uriBuilder.toString();
    }

    /**
     * Gets the config endpoint Uri.
     */
    public String getConfigUri() {
        UriBuilder uriBuilder = getBaseApiUriBuilder().appendPath("Config");
        return uriBuilder.toString();
    }

    /**
     * Gets the URI for creating a Mobile in the backend API.
     */
    public String getCreateMobileUri(String userId) {
        return getUserMobileBaseUri(userId).toString();
    }

    /**
     * Gets the URI for deleting a notification in the backend API.
     */
    public String getDeleteNotificationUri(String mobileId, String notificationId, boolean acknowledge) {
        // The notification id is appended with appendEncodedPath, so it must already be
        // URL-encoded, unlike ids passed to appendPath.
        return getMobileBaseUri(mobileId)
                .appendPath("Notifications")
                .appendEncodedPath(notificationId)
                .appendQueryParameter("completed", Boolean.toString(acknowledge))
                .toString();
    }

    /**
     * Gets the URI for downloading a firmware package in the backend API.
     */
    public String getDownloadFirmwareUri(String lockId, String firmwareId) {
        UriBuilder uriBuilder = getBaseApiUriBuilder()
                .appendPath("Firmwares")
                .appendPath(firmwareId)
                .appendPath("package")
                .appendQueryParameter("tlcpLockId", encodeBase64UrlParameter(lockId));

        return uriBuilder.toString();
    }

    /**
     * Gets the URI for the firmware information
     */
    public String getFirmwareInfoUri(String firmwareId) {
        UriBuilder uriBuilder = getBaseApiUriBuilder()
                .appendPath("Firmwares")
                .appendPath(firmwareId);

        return uriBuilder.toString();
    }

    /**
     * Gets the URI for getting notifications in the backend API.
     */
    public String getGetNotificationsUri(String mobileId) {
        return getMobileBaseUri(mobileId)
                .appendPath("Notifications")
                .toString();
    }

    /**
     * Gets the URI for lock binding in the backend API.
     *
     * @param ownerId The owner to which the physical lock is to be associated.
     * @param lockId The id of the lock to be bound or null.
     * @param isLocalTx Value of the "force" query parameter.
     * @return The URI.
     */
    public String getLockBindUri(String ownerId, String lockId, boolean isLocalTx, int lockHandlerProtocolVersion) {

        UriBuilder uriBuilder = getPhysicalLocksBaseUri(ownerId)
                .appendPath("$")
                .appendPath("Bind");

        // A null lockId omits the parameter; force and pv are always sent.
        if (lockId != null) {
            uriBuilder = uriBuilder.appendQueryParameter("lockId", encodeBase64UrlParameter(lockId));
        }

        return uriBuilder
                .appendQueryParameter("force", isLocalTx ? "true" : "false")
                .appendQueryParameter("pv", Integer.toString(lockHandlerProtocolVersion))
                .toString();
    }

    /**
     * Gets the URI for lock synchronization in backend API.
     *
     * @param progressHintType The progress hint.
     * @param lockHandlerProtocolVersion The lock handler's protocol version.
     * @return The URI.
     */
    public String getLockSyncUri(String progressHintType, int lockHandlerProtocolVersion) {

        UriBuilder uriBuilder = getLockSyncBaseUri()
                .appendPath("Synchronize")
                .appendQueryParameter("pv", Integer.toString(lockHandlerProtocolVersion));

        // The hint is sent only when one is given.
        if (progressHintType != null) {
            uriBuilder = uriBuilder.appendQueryParameter("hint", progressHintType);
        }

        return uriBuilder.toString();
    }

    /**
     * Gets the URI for lock unbinding in the backend API.
     *
     * @param lockId The lock id or null.
     * @return The URI.
     */
    public String getLockUnbindUri(String lockId, int lockHandlerProtocolVersion) {

        UriBuilder uriBuilder = getLockSyncBaseUri()
                .appendPath("Unbind")
                .appendQueryParameter("pv", Integer.toString(lockHandlerProtocolVersion));

        // A null lockId omits the parameter; pv is always sent.
        if (lockId != null) {
            uriBuilder = uriBuilder.appendQueryParameter("lockId", encodeBase64UrlParameter(lockId));
        }

        return uriBuilder.toString();
    }

    /**
     * Gets the TTCP pass through URI in the backend API.
     *
     * @return The URI.
     */
    public String getPassThroughUri() {
        return getBaseApiUriBuilder()
                .appendPath("Direct")
                .appendPath("Ttcp")
                .toString();
    }

    /**
     * Gets the URI for refreshing the current RCL.
     */
    public String getRefreshRclUri(String mobileId, String lockId, Long lastRcl) {
        UriBuilder uriBuilder = getMobileLockBaseUri(mobileId, lockId)
                .appendPath("Rcl");

        // lastRcl is sent only when a previous value is known.
        if (lastRcl != null) {
            uriBuilder = uriBuilder.appendQueryParameter("lastRcl", lastRcl.toString());
        }

        return uriBuilder.toString();
    }

    /**
     * Gets the URI for requesting a new key on the backend API.
     */
    public String getRequestKeyUri(String mobileId, int supportedProtocolVersion) {
        return getMobileBaseUri(mobileId)
                .appendPath("Keys")
                .appendPath("$")
                .appendPath("Request")
                .appendQueryParameter("maxProtocolVersion", Integer.toString(supportedProtocolVersion))
                .appendQueryParameter("expand", "grant")
                .toString();
    }

    /**
     * Gets the URI for an issued card synchronization on the backend API.
     */
    public String getSynchronizeCardUri(byte[] cardId, int cardHandlerProtocolVersion) {
        String base64UrlCardId = encodeBase64UrlParameter(cardId);
        // "Cards" appears twice: Cards/<cardId>/Cards/$/Synchronize.
        UriBuilder uriBuilder = getBaseApiUriBuilder()
                .appendPath("Cards")
                .appendPath(base64UrlCardId)
                .appendPath("Cards")
                .appendPath("$")
                .appendPath("Synchronize")
                .appendQueryParameter("pv", Integer.toString(cardHandlerProtocolVersion));

        return uriBuilder.toString();
    }

    /**
     * Gets the URI for updating an existing mobile in the backend API.
     */
    public String getUpdateMobileUri(String userId, String mobileId) {
        // Same path as getCreateMobileUri, with the mobile id added after it.
        return getUserMobileBaseUri(userId).appendPath(mobileId).toString();
    }

    /**
     * Gets the URI for updating push records in the backend API.
     */
    public String getUpdatePushRecordsUri(String mobileId, String lockId) {
        return getMobileLockBaseUri(mobileId, lockId)
                .appendPath("PushPackages")
                .toString();
    }

    /**
     * Gets the URI for fetching issued grants of a user in the backend API.
     */
    public String getUserGrantsUri(String userId) {
        return getUserBaseUri(userId)
                .appendPath("UserGrants")
                .toString();
    }

    /**
     * Gets the endpoint from which user information can be retrieved.
     */
    public String getUserInfoUri(boolean includeOwner) {
        UriBuilder uriBuilder = getBaseApiUriBuilder()
                .appendPath("Auth")
                .appendPath("Auth")
                .appendPath("UserInfo");

        // The parameter is sent only when true; false leaves it out rather than sending "false".
        if (includeOwner) {
            uriBuilder = uriBuilder.appendQueryParameter("includeOwner", "true");
        }

        return uriBuilder.toString();
    }
}
