/*
 * logInAsync chains two REST calls on an executor that carries the given access token as a bearer
 * header. Their continuations run on the UI thread and either refresh the stored token of a known
 * user or register this phone and store the new user. An answer without a user id or mobile id
 * raises a TkException coded ServerSideError before anything is stored. logOutAsync and
 * updateAccessToken change only local state through InternalUserManagerImpl, and getUsers maps its
 * stored users to their ids.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

/**
 * Logs users in and out. Login with the app's access token (as bearer token):
 * <ol>
 * <li>GET {@link UriFactory#getUserInfoUri(boolean)} (includeOwner false) answers the user as JSON
 * <code>{"id": userId, "identifier": …}</code> (the {@link InternalUser} shape);</li>
 * <li>for a user not yet on this phone, POST {@link UriFactory#getCreateMobileUri(String)} with the
 * {@link ClientInfo} as JSON body registers the phone and answers the new mobile id as a JSON
 * string;</li>
 * <li>the user and the token are kept in storage.</li>
 * </ol>
 * Logout is local: it removes the user, the token, the user's keys and grants.
 */
public class UserManagerImpl implements UserManager {

    private static final String TAG = UserManagerImpl.class.getSimpleName();

    private final InternalUserManagerImpl internalUserManager;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    private final ClientInfo clientInfo;
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);

    public UserManagerImpl(InternalUserManagerImpl internalUserManager, UriFactory uriFactory,
                           AsyncHttpRequestExecutor executor, ClientInfo clientInfo) {
        this.internalUserManager = internalUserManager;
        this.uriFactory = uriFactory;
        this.executor = executor;
        this.clientInfo = clientInfo;
    }

    @Override
    public List<String> getUsers() {
        // Builds a new list on each call, in the order InternalUserManagerImpl returns the users.
        List<String> userIds = new ArrayList<>();
        for (InternalUser user : internalUserManager.getUsers()) {
            userIds.add(user.getId());
        }
        return userIds;
    }

    @Override
    public Promise<String> logInAsync(String accessToken, CancellationToken cancellationToken) {
        // The token is not stored yet at this point, so it is attached directly through a header
        // interceptor instead of through InternalUserManagerImpl. The same executor is reused for
        // the registration POST.
        AsyncHttpRequestExecutor withToken = HttpUtils.applyRequestInterceptor(executor,
                HttpUtils.buildRequestInterceptorFromHeaders(
                        Collections.singletonList(InternalUserManagerImpl.bearerHeader(accessToken))));

        return restHandler.<Void, InternalUser>executeAsync(withToken, "GET", uriFactory.getUserInfoUri(false),
                        null, InternalUser.class, cancellationToken)
                .continueAsyncOnUi(userInfo -> {
                    // The user id keys all local storage, so a missing one ends the login before
                    // any user, token or mobile is kept.
                    if (userInfo == null || userInfo.getId() == null) {
                        throw new TkException(new TkErrorDescriptor(ValidityError.ServerSideError.toString(),
                                "The backend sent no user info.", null));
                    }

                    // A user already on this phone gets no second mobile registration; only the
                    // token is replaced. The id is wrapped in a completed promise because
                    // continueAsyncOnUi expects a Promise.
                    if (internalUserManager.getUser(userInfo.getId()) != null) {
                        Log.i(TAG, "User " + userInfo.getId() + " is already registered on this phone.");
                        internalUserManager.updateAccessToken(userInfo.getId(), accessToken);
                        return Async.PromiseFromResult(userInfo.getId());
                    }

                    // Only a new user reaches this point. The POST sends clientInfo as JSON and
                    // decodes the answer as a String.
                    return restHandler.<ClientInfo, String>executeAsync(withToken, "POST",
                                    uriFactory.getCreateMobileUri(userInfo.getId()), clientInfo, String.class, cancellationToken)
                            .continueOnUi(mobileId -> {
                                // Without a mobile id the user is not added, and the login fails
                                // with ServerSideError.
                                if (mobileId == null) {
                                    throw new TkException(new TkErrorDescriptor(ValidityError.ServerSideError.toString(),
                                            "The backend sent no mobile id.", null));
                                }
                                // Combines the id and identifier from the GET with the mobile id
                                // from the POST, and stores them together with the token.
                                internalUserManager.addUser(
                                        new InternalUser(userInfo.getId(), mobileId, userInfo.getIdentifier()), accessToken);
                                Log.i(TAG, "User " + userInfo.getId() + " logged in with mobile " + mobileId + ".");
                                // Both paths resolve with the backend's user id, not the mobile
                                // id.
                                return userInfo.getId();
                            });
                });
    }

    @Override
    public Promise<Void> logOutAsync(String userId, CancellationToken cancellationToken) {
        // No backend call is made; the local removal is only wrapped in a Promise.
        return Async.first(() -> {
            // A null userId logs out every stored user. getUsers returns a fresh list, so removing
            // users does not alter the list being iterated.
            List<String> userIds = userId != null ? Collections.singletonList(userId) : getUsers();
            for (String id : userIds) {
                internalUserManager.removeUser(id);
                Log.i(TAG, "User " + id + " logged out.");
            }
        });
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        // Stores the new token for an existing user without any backend call.
        internalUserManager.updateAccessToken(userId, accessToken);
    }
}
