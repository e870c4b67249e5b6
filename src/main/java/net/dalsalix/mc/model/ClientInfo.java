package net.dalsalix.mc.model;

/**
 * Describes this client to the backend: sent as JSON in the "x-tapkey-client" header and as the
 * body of the mobile registration.
 */
public class ClientInfo {

    private final String appId;
    private final String platform;
    private final String osVersion;
    private final String deviceModel;

    public ClientInfo(String appId, String platform, String osVersion, String deviceModel) {
        this.appId = appId;
        this.platform = platform;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
    }
}
