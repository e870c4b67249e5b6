package net.dalsalix.mc.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.KeyManager;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.model.LockType;
import com.zallevo.mobile.utils.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import app.storage.DataStore;
import app.storage.DataStoreProvider;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.rest.AbstractRestHandler;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonBodyHandler;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.RestHandlerImpl;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Keeps the keys of the logged-in users' mobiles (key store, scope = mobile id, key = Base64 lock
 * id; the device's own keys under scope "") and the push packages of the locks (push package
 * store, scope "", key = Base64 lock id), and renews both from the backend, as JSON through
 * {@link GsonUtils}:
 * <ul>
 * <li>POST {@link UriFactory#getRequestKeyUri(String, int)} with a {@link KeyRequest} answers the
 * mobile's current keys as a JSON array of {@link CryptArtifacts} (grant embedded): the key for
 * the requested lock (none when the user has no grant on it), or all keys when no lock is given;</li>
 * <li>GET {@link UriFactory#getRefreshRclUri(String, String, Long)} answers a
 * {@link RevocationList} newer than lastRcl, or no content when there is none;</li>
 * <li>GET {@link UriFactory#getUpdatePushRecordsUri(String, String)} answers the lock's push
 * packages as a JSON array of {@link PushPackage}.</li>
 * </ul>
 * Requests are sent with the access token of the user the mobile belongs to.
 */
public class KeyManagerImpl implements KeyManager, InternalKeyManager {

    private static final String TAG = KeyManagerImpl.class.getSimpleName();

    private static final String DEVICE_SCOPE = "";
    private static final String PUSH_PACKAGE_SCOPE = "";

    /**
     * The highest TLCP protocol version the SDK speaks; the facade refuses locks above it.
     */
    private static final int MAX_PROTOCOL_VERSION = 255;

    private static final Type CRYPT_ARTIFACTS_LIST = new TypeToken<List<CryptArtifacts>>() {
    }.getType();
    private static final Type PUSH_PACKAGE_LIST = new TypeToken<List<PushPackage>>() {
    }.getType();

    /**
     * Body of a key request. The lock id is standard Base64; null asks for all keys of the mobile.
     * The lock's revocation list serial number and clock come from its public state, when known.
     */
    public static class KeyRequest {
        private final String physicalLockId;
        private final Long lockRclSerialNumber;
        private final Date lockNow;

        public KeyRequest(String physicalLockId, Long lockRclSerialNumber, Date lockNow) {
            this.physicalLockId = physicalLockId;
            this.lockRclSerialNumber = lockRclSerialNumber;
            this.lockNow = lockNow;
        }

        public String getPhysicalLockId() {
            return physicalLockId;
        }
    }

    /**
     * A revocation list as the backend sends it: a serialized TLCP record and its serial number.
     */
    public static class RevocationList {
        private byte[] revocationList;
        private long rclSerialNumber;

        public RevocationList(byte[] revocationList, long rclSerialNumber) {
            this.revocationList = revocationList;
            this.rclSerialNumber = rclSerialNumber;
        }
    }

    private final DataStoreProvider storage;
    private final InternalUserManagerImpl userManager;
    private final UriFactory uriFactory;
    private final AsyncHttpRequestExecutor executor;
    private final AbstractRestHandler restHandler = new RestHandlerImpl(GsonBodyHandler.INSTANCE, GsonBodyHandler.INSTANCE);
    private final ObserverSubject<KeyChangedEvent> keyUpdates = new ObserverSubject<>();

    public KeyManagerImpl(DataStoreProvider storage, InternalUserManagerImpl userManager,
                          UriFactory uriFactory, AsyncHttpRequestExecutor executor) {
        this.storage = storage;
        this.userManager = userManager;
        this.uriFactory = uriFactory;
        this.executor = executor;
    }

    @Override
    public List<KeyDetails> getLocalKeys(String userId) {
        List<KeyDetails> result = new ArrayList<>();
        InternalUser user = userManager.getUser(userId);
        if (user == null || user.getMobileId() == null) {
            return result;
        }
        for (CryptArtifacts cryptArtifacts : keyStore().getAll2(user.getMobileId())) {
            if (cryptArtifacts != null) {
                result.add(new KeyDetails(cryptArtifacts));
            }
        }
        return result;
    }

    @Override
    public Observable<KeyChangedEvent> getKeyUpdateObservable() {
        return keyUpdates.getObservable();
    }

    @Override
    public CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockIdBase64) {
        return keyStore().get(user.getMobileId(), lockIdBase64);
    }

    @Override
    public CryptArtifacts getCryptArtifactsForDevice(String lockIdBase64) {
        return keyStore().get(DEVICE_SCOPE, lockIdBase64);
    }

    @Override
    public List<PushPackage> getPushPackages(String lockIdBase64) {
        PushPackage.List pushPackages = storage.getPushPackageStore().get(PUSH_PACKAGE_SCOPE, lockIdBase64);
        return pushPackages == null ? Collections.<PushPackage>emptyList() : pushPackages;
    }

    @Override
    public void deletePushPackages(String lockIdBase64) {
        storage.getPushPackageStore().remove(PUSH_PACKAGE_SCOPE, lockIdBase64);
    }

    @Override
    public void deleteKey(String mobileId, String lockId, String keyId) {
        CryptArtifacts stored = keyStore().get(mobileId, lockId);
        // A newer key stored meanwhile under the same lock is kept.
        if (stored == null || (keyId != null && !keyId.equals(stored.getId()))) {
            return;
        }
        Log.i(TAG, "Deleting key " + keyId + " for lock " + lockId + ".");
        keyStore().remove(mobileId, lockId);
        keyUpdates.invoke(new KeyChangedEvent());
    }

    @Override
    public Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(
            String userId,
            String mobileId,
            String lockIdBase64,
            Long rclSerialNumber,
            Date lockNow,
            CancellationToken cancellationToken) {

        return requestKeysAsync(userId, mobileId, new KeyRequest(lockIdBase64, rclSerialNumber, lockNow), cancellationToken)
                .continueAsyncOnUi(keys -> {
                    CryptArtifacts cached = keyStore().get(mobileId, lockIdBase64);
                    CryptArtifacts issued = null;
                    for (CryptArtifacts key : keys) {
                        if (key != null && lockIdBase64.equals(key.getLockId())) {
                            issued = key;
                        }
                    }

                    // No key from the backend: the grant is gone, so is the cached key.
                    if (issued == null) {
                        Log.i(TAG, "No key for lock " + lockIdBase64 + " from the backend.");
                        if (cached != null) {
                            deleteKey(mobileId, lockIdBase64, cached.getId());
                        }
                        return Async.PromiseFromResult(null);
                    }

                    if (cached != null
                            && Objects.equals(cached.getId(), issued.getId())
                            && Objects.equals(cached.getValidBefore(), issued.getValidBefore())) {
                        return refreshRevocationListAsync(userId, mobileId, cached, cancellationToken);
                    }

                    Log.i(TAG, "New key " + issued.getId() + " for lock " + lockIdBase64 + ".");
                    keyStore().put(mobileId, lockIdBase64, issued);
                    keyUpdates.invoke(new KeyChangedEvent());
                    return Async.PromiseFromResult(new QueryCryptArtifactsResult(issued, false));
                })
                .catchOnUi(e -> {
                    // Licence refusals and cancellation are passed on as they are; every other
                    // failure counts as a server communication error.
                    Exception cause = e.getSyncSrcException();
                    if (cause instanceof CancellationException
                            || (cause instanceof TkException && "NotLicensed".equalsIgnoreCase(((TkException) cause).getErrorCode()))) {
                        throw cause;
                    }
                    throw new ServerCommunicationException("Couldn't query crypt artifacts for lock " + lockIdBase64 + ".", cause);
                });
    }

    @Override
    public Promise<Void> updatePushPackagesByLockAsync(String lockIdBase64, CancellationToken cancellationToken) {
        PushPackage.List pushPackages = new PushPackage.List();

        return Async.foreachAsync(userManager.getUsers(), user ->
                restHandler.<Void, List<PushPackage>>executeAsync(
                                userManager.applyAuthentication(executor, user.getId()),
                                "GET",
                                uriFactory.getUpdatePushRecordsUri(user.getMobileId(), lockIdBase64),
                                null,
                                PUSH_PACKAGE_LIST,
                                cancellationToken)
                        .continueOnUi(received -> {
                            if (received != null) {
                                pushPackages.addAll(received);
                            }
                            return LoopResult.Continue;
                        })
        ).continueOnUi(v -> {
            if (pushPackages.isEmpty()) {
                storage.getPushPackageStore().remove(PUSH_PACKAGE_SCOPE, lockIdBase64);
            } else {
                storage.getPushPackageStore().put(PUSH_PACKAGE_SCOPE, lockIdBase64, pushPackages);
            }
            return null;
        });
    }

    @Override
    public LockType getLockTypeFromKeyGrant(byte[] physicalLockId) {
        String lockId = Base64.encodeToString(physicalLockId);

        List<CryptArtifacts> candidates = new ArrayList<>();
        for (InternalUser user : userManager.getUsers()) {
            candidates.add(keyStore().get(user.getMobileId(), lockId));
        }
        candidates.add(getCryptArtifactsForDevice(lockId));

        for (CryptArtifacts cryptArtifacts : candidates) {
            if (cryptArtifacts != null && cryptArtifacts.getGrant() != null
                    && cryptArtifacts.getGrant().getBoundLock() != null
                    && cryptArtifacts.getGrant().getBoundLock().getLockType() != null) {
                return cryptArtifacts.getGrant().getBoundLock().getLockType();
            }
        }
        return null;
    }

    /**
     * Replaces the stored keys of the user's mobile with all keys the backend holds for it, and
     * signals a change when the keys differ.
     */
    Promise<Void> refreshKeysAsync(InternalUser user, CancellationToken cancellationToken) {
        return requestKeysAsync(user.getId(), user.getMobileId(), new KeyRequest(null, null, null), cancellationToken)
                .continueOnUi(keys -> {
                    String mobileId = user.getMobileId();
                    boolean changed = false;

                    Set<String> issuedLockIds = new HashSet<>();
                    for (CryptArtifacts key : keys) {
                        if (key == null || key.getLockId() == null) {
                            continue;
                        }
                        issuedLockIds.add(key.getLockId());
                        CryptArtifacts stored = keyStore().get(mobileId, key.getLockId());
                        if (stored == null || !GsonUtils.toJson(stored).equals(GsonUtils.toJson(key))) {
                            keyStore().put(mobileId, key.getLockId(), key);
                            changed = true;
                        }
                    }

                    for (String lockId : new ArrayList<>(keyStore().keys(mobileId))) {
                        if (!issuedLockIds.contains(lockId)) {
                            keyStore().remove(mobileId, lockId);
                            changed = true;
                        }
                    }

                    Log.i(TAG, "Keys of user " + user.getId() + " refreshed: " + issuedLockIds.size() + " key(s)"
                            + (changed ? ", changed." : ", unchanged."));
                    if (changed) {
                        keyUpdates.invoke(new KeyChangedEvent());
                    }
                    return null;
                });
    }

    private Promise<List<CryptArtifacts>> requestKeysAsync(String userId, String mobileId, KeyRequest request,
                                                          CancellationToken cancellationToken) {
        return restHandler.<KeyRequest, List<CryptArtifacts>>executeAsync(
                        userManager.applyAuthentication(executor, userId),
                        "POST",
                        uriFactory.getRequestKeyUri(mobileId, MAX_PROTOCOL_VERSION),
                        request,
                        CRYPT_ARTIFACTS_LIST,
                        cancellationToken)
                .continueOnUi(keys -> keys == null ? Collections.<CryptArtifacts>emptyList() : keys);
    }

    /**
     * Asks for a revocation list newer than the cached key's. A newer one is stored with the key,
     * which then counts as renewed; otherwise the cached key is returned as from the cache.
     */
    private Promise<QueryCryptArtifactsResult> refreshRevocationListAsync(
            String userId, String mobileId, CryptArtifacts cached, CancellationToken cancellationToken) {

        Long lastRcl = cached.getRclSerialNumber() == 0 ? null : cached.getRclSerialNumber();

        return restHandler.<Void, RevocationList>executeAsync(
                        userManager.applyAuthentication(executor, userId),
                        "GET",
                        uriFactory.getRefreshRclUri(mobileId, cached.getLockId(), lastRcl),
                        null,
                        RevocationList.class,
                        cancellationToken)
                .continueOnUi(rcl -> {
                    if (rcl == null || rcl.revocationList == null || rcl.rclSerialNumber <= cached.getRclSerialNumber()) {
                        return new QueryCryptArtifactsResult(cached, true);
                    }

                    // CryptArtifacts has no setters; the new list goes in through its JSON form.
                    Gson gson = GsonUtils.getInstance();
                    JsonObject json = gson.toJsonTree(cached).getAsJsonObject();
                    json.add("revocationList", gson.toJsonTree(rcl.revocationList));
                    json.addProperty("rclSerialNumber", rcl.rclSerialNumber);
                    CryptArtifacts renewed = gson.fromJson(json, CryptArtifacts.class);

                    Log.i(TAG, "Revocation list " + rcl.rclSerialNumber + " for lock " + cached.getLockId() + ".");
                    keyStore().put(mobileId, cached.getLockId(), renewed);
                    return new QueryCryptArtifactsResult(renewed, false);
                });
    }

    private DataStore<CryptArtifacts> keyStore() {
        return storage.getKeyStore();
    }
}
