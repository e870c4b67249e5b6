package net.dalsalix.mc.model.auth;

/**
 * Stored authentication state of one user: the access token sent as bearer token. The
 * placeholder {@link #INVALID_NEEDS_REFRESH} (written by the storage migration) means that a new
 * token must be fetched before the next backend call.
 */
public class AuthStorageData {

    public static final String INVALID_NEEDS_REFRESH = "invalid-needs-refresh";

    private final String accessToken;

    public AuthStorageData(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean needsRefresh() {
        return accessToken == null || accessToken.isEmpty() || INVALID_NEEDS_REFRESH.equals(accessToken);
    }
}
