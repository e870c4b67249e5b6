package net.dalsalix.mc.model;

/**
 * A logged-in user: the backend's user id, the id of this phone's mobile registration for the
 * user, and the user's identifier (e.g. an e-mail address). Stored as JSON with the fields "id",
 * "mobileId" and "identifier"; the backend's user info is read into the same shape (without
 * mobileId).
 */
public class InternalUser {

    private String id;
    private String mobileId;
    private String identifier;

    public InternalUser(String id, String mobileId, String identifier) {
        this.id = id;
        this.mobileId = mobileId;
        this.identifier = identifier;
    }

    public String getId() {
        return id;
    }

    public String getMobileId() {
        return mobileId;
    }

    public String getIdentifier() {
        return identifier;
    }
}
