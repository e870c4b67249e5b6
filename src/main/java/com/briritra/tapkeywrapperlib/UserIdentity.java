/*
 * Immutable pair of an ipId and an id token; authenticate sends the token to the SDK login.
 */
package com.briritra.tapkeywrapperlib;

public class UserIdentity {
    private final String ipId;
    private final String idToken;

    public UserIdentity(String ipId, String idToken) {
        this.ipId = ipId;
        this.idToken = idToken;
    }

    public String getIpId() {
        return ipId;
    }

    public String getIdToken() {
        return idToken;
    }

}
