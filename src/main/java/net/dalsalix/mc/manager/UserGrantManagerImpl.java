/*
 * Sends one authenticated GET through a Gson-based RestHandlerImpl and decodes the answer into
 * GrantDto objects. On the UI thread, the continuation then empties this user's grant store,
 * refills it from the answer and returns the grants it stored as the public UserGrant list. The
 * store is touched only after the request has answered.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.UserGrantManager;
import com.zallevo.mobile.model.UserGrant;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.storage.DataStore;
import app.storage.DataStoreProvider;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;

/**
 * Fetches a user's grants: GET {@link UriFactory#getUserGrantsUri(String)} answers a JSON array of
 * {@link GrantDto}. The grants replace those kept in the user grant store (scope = user id, key =
 * grant id).
 */
public class UserGrantManagerImpl implements UserGrantManager {

    /**
     * Gson needs the full generic type to decode a JSON array into List<GrantDto>. The anonymous
     * TypeToken subclass keeps the type argument that erasure would otherwise drop.
     */
    private static final Type GRANT_LIST = new TypeToken<List<GrantDto>>() {
    }.getType();

    private final DataStoreProvider storage;
    private final InternalUserManagerImpl userManager;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    /**
     * Gson handles both request and response bodies. This GET sends none.
     */
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);

    public UserGrantManagerImpl(DataStoreProvider storage, InternalUserManagerImpl userManager,
                                UriFactory uriFactory, AsyncHttpRequestExecutor executor) {
        this.storage = storage;
        this.userManager = userManager;
        this.uriFactory = uriFactory;
        this.executor = executor;
    }

    @Override
    public Promise<List<UserGrant>> fetchUserGrantsAsync(String userId, CancellationToken cancellationToken) {
        // The executor returned by userManager.applyAuthentication for this user sends the
        // request. The request body is Void and null.
        return restHandler.<Void, List<GrantDto>>executeAsync(
                        userManager.applyAuthentication(executor, userId), "GET", uriFactory.getUserGrantsUri(userId),
                        null, GRANT_LIST, cancellationToken)
                .continueOnUi(grants -> {
                    List<UserGrant> result = new ArrayList<>();
                    DataStore<GrantDto> grantStore = storage.getUserGrantStore();
                    // Clearing comes before the loop, so a null or empty answer leaves the user's
                    // store empty. For example, with 3 grants stored and an answer of [], both the
                    // store and the result end up empty.
                    grantStore.clear(userId);
                    if (grants != null) {
                        for (GrantDto grant : grants) {
                            // Entries that are null or lack an id are skipped and are neither
                            // stored nor returned, because the id is the store key.
                            if (grant != null && grant.getId() != null) {
                                grantStore.put(userId, grant.getId(), grant);
                                result.add(grant);
                            }
                        }
                    }
                    // A fresh list is returned; it fits List<UserGrant> because GrantDto extends
                    // UserGrant.
                    return result;
                });
    }
}
