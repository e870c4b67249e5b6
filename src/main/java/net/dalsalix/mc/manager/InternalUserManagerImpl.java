/*
 * Stores users and tokens in the DataStoreProvider's stores and offers two ways to attach a token.
 * The header interceptor reads the stored token at each request but never refreshes it. The
 * executor wrapper fetches the token, refreshes it and retries. The wrapper's path is
 * getAccessTokenAsync, then the wrapped executor, then on a 401 refreshAccessTokenAsync and a
 * second send. A refreshed token is written back through updateAccessToken, so later requests and
 * interceptors see it.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import app.storage.DataStoreProvider;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpResponse;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Keeps the logged-in users and their access tokens (user store and auth store, scope "", key =
 * user id) and authenticates backend requests: the token goes as "Authorization: Bearer &lt;token&gt;";
 * when the backend refuses it (401), or the stored token is the migration's placeholder, the
 * app's {@link TokenRefreshHandler} is asked once for a new token and the request is sent again.
 * A failed refresh is reported to {@link TokenRefreshHandler#onRefreshFailed(String)} and rejects
 * the request with a TkException coded "Unauthorized".
 */
public class InternalUserManagerImpl implements InternalUserManager, HttpAuthenticationProvider {

    private static final String TAG = InternalUserManagerImpl.class.getSimpleName();

    /**
     * Every store access uses this scope, with the user id as the key.
     */
    private static final String SCOPE = "";

    private final DataStoreProvider storage;
    private final TokenRefreshHandler tokenRefreshHandler;

    public InternalUserManagerImpl(DataStoreProvider storage, TokenRefreshHandler tokenRefreshHandler) {
        this.storage = storage;
        this.tokenRefreshHandler = tokenRefreshHandler;
    }

    @Override
    public List<InternalUser> getUsers() {
        List<InternalUser> users = new ArrayList<>();
        // Null entries from the store are dropped, so callers get only real users; an empty store
        // gives an empty list.
        for (InternalUser user : storage.getUserStore().getAll2(SCOPE)) {
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public InternalUser getUser(String userId) {
        return storage.getUserStore().get(SCOPE, userId);
    }

    public void addUser(InternalUser user, String accessToken) {
        // Both records are keyed by the user's id, so adding the same id again overwrites both the
        // user and the token.
        storage.getUserStore().put(SCOPE, user.getId(), user);
        storage.getAuthDataStore().put(SCOPE, user.getId(), new AuthStorageData(accessToken));
    }

    /**
     * Removes the user with the user's keys and grants.
     */
    public void removeUser(String userId) {
        InternalUser user = getUser(userId);
        // The key store is keyed by mobile id, which only the user record holds, so the record is
        // read before it is removed. A user without a mobile id has no key store entry to clear.
        if (user != null && user.getMobileId() != null) {
            storage.getKeyStore().clear(user.getMobileId());
        }
        storage.getUserGrantStore().clear(userId);
        storage.getAuthDataStore().remove(SCOPE, userId);
        storage.getUserStore().remove(SCOPE, userId);
    }

    /**
     * Keeps the token for a logged-in user; ignored for an unknown user.
     */
    public void updateAccessToken(String userId, String accessToken) {
        // A token that arrives for a user removed in the meantime, for example during a refresh,
        // is dropped here; refreshAccessTokenAsync still returns it to its caller.
        if (getUser(userId) == null) {
            Log.w(TAG, "Access token for unknown user " + userId + " ignored.");
            return;
        }
        storage.getAuthDataStore().put(SCOPE, userId, new AuthStorageData(accessToken));
    }

    @Override
    public HttpRequestInterceptor getAuthenticationInterceptor(String contextKey) {
        final String userId;
        if (contextKey != null) {
            userId = contextKey;
        } else {
            // With a null key, the first stored user is chosen once, when the interceptor is
            // built. With no users the id stays null and no header is added.
            List<InternalUser> users = getUsers();
            userId = users.isEmpty() ? null : users.get(0).getId();
        }

        return HttpUtils.buildRequestInterceptorFromHeaders(request -> {
            // The token is read at each request, so a refresh done later through
            // applyAuthentication is picked up. A token that needs a refresh is not refreshed
            // here, and returning null adds no header.
            AuthStorageData authData = userId == null ? null : storage.getAuthDataStore().get(SCOPE, userId);
            if (authData == null || authData.needsRefresh()) {
                Log.w(TAG, "No valid access token for user " + userId + "; request sent without one.");
                return null;
            }
            return Collections.singletonList(bearerHeader(authData.getAccessToken()));
        });
    }

    /**
     * Wraps the executor so that every request is sent with the user's access token, refreshing
     * it once when it is refused.
     */
    public AsyncHttpRequestExecutor applyAuthentication(AsyncHttpRequestExecutor executor, String userId) {
        // For each request: get the token (stored or refreshed), send, and on status 401 do
        // exactly one refresh and one resend. The resend's response is returned whatever its
        // status, so a second 401 reaches the caller.
        return (request, cancellationToken) -> getAccessTokenAsync(userId, cancellationToken)
                .continueAsyncOnUi(token -> executor.executeRequestAsync(withToken(request, token), cancellationToken))
                .continueAsyncOnUi(response -> {
                    if (response.getStatusCode() != 401) {
                        return Async.PromiseFromResult(response);
                    }
                    Log.i(TAG, "Access token of user " + userId + " refused; refreshing it.");
                    return refreshAccessTokenAsync(userId, cancellationToken)
                            .continueAsyncOnUi(token -> executor.executeRequestAsync(withToken(request, token), cancellationToken));
                });
    }

    static HttpHeader bearerHeader(String accessToken) {
        return new HttpHeader("Authorization", "Bearer " + accessToken);
    }

    private static HttpRequest withToken(HttpRequest request, String accessToken) {
        return HttpRequest.Builder.fromRequest(request)
                .addHeaders(Collections.singletonList(bearerHeader(accessToken)))
                .build();
    }

    private Promise<String> getAccessTokenAsync(String userId, CancellationToken cancellationToken) {
        AuthStorageData authData = userId == null ? null : storage.getAuthDataStore().get(SCOPE, userId);
        // Both the auth data and the user record must exist. If either is missing, the call
        // rejects at once with the Unauthorized error and the refresh handler is not called.
        if (authData == null || getUser(userId) == null) {
            return Async.PromiseFromException(new TkException(new TkErrorDescriptor(
                    "Unauthorized", "User " + userId + " is not logged in.", null)));
        }
        // A stored token marked as needing a refresh, such as the migration's placeholder, is
        // refreshed before the first send rather than sent and refused.
        if (authData.needsRefresh()) {
            return refreshAccessTokenAsync(userId, cancellationToken);
        }
        return Async.PromiseFromResult(authData.getAccessToken());
    }

    private Promise<String> refreshAccessTokenAsync(String userId, CancellationToken cancellationToken) {
        return Async.firstAsync(() -> {
            // Without a handler the refresh fails here, in the chain's first step, before any
            // token is asked for.
            if (tokenRefreshHandler == null) {
                throw new IllegalStateException("No token refresh handler.");
            }
            return tokenRefreshHandler.refreshAuthenticationAsync(userId, cancellationToken);
        }).continueOnUi(token -> {
            // A null or empty token counts as a failed refresh: the exception ends in catchOnUi
            // below, which reports it and rejects with Unauthorized.
            if (token == null || token.isEmpty()) {
                throw new IllegalStateException("The token refresh gave no token.");
            }
            updateAccessToken(userId, token);
            return token;
        }).catchOnUi(e -> {
            Exception cause = e.getSyncSrcException();
            // A cancellation is passed on unchanged and is not reported to onRefreshFailed.
            if (cause instanceof CancellationException) {
                throw cause;
            }
            Log.w(TAG, "Token refresh failed for user " + userId + ".", cause);
            if (tokenRefreshHandler != null) {
                tokenRefreshHandler.onRefreshFailed(userId);
            }
            throw new TkException(new TkErrorDescriptor("Unauthorized", "Token refresh failed for user " + userId + ".", null));
        });
    }
}
