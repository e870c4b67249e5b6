package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.model.InternalUser;

/**
 * The SDK-internal view of the logged-in users.
 */
public interface InternalUserManager {

    List<InternalUser> getUsers();
}
