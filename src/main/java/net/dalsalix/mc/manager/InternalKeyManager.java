package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.LockType;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;

/**
 * Keeps the crypt artifacts and push packages of this device and renews them from the backend.
 * Lock ids are standard Base64.
 */
public interface InternalKeyManager {

    /**
     * The user's cached artifacts for the lock, or null.
     */
    CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockIdBase64);

    /**
     * The device's own cached artifacts for the lock, or null.
     */
    CryptArtifacts getCryptArtifactsForDevice(String lockIdBase64);

    /**
     * The push packages stored for the lock; empty when there are none.
     */
    List<PushPackage> getPushPackages(String lockIdBase64);

    void deletePushPackages(String lockIdBase64);

    /**
     * Removes the key from the cache of the given mobile.
     */
    void deleteKey(String mobileId, String lockId, String keyId);

    /**
     * Asks the backend for a new or renewed key for the lock. When the backend has nothing newer,
     * the result holds the cached artifacts and is marked as from the cache.
     */
    Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(
            String userId,
            String mobileId,
            String lockIdBase64,
            Long rclSerialNumber,
            Date lockNow,
            CancellationToken cancellationToken);

    /**
     * Fetches the lock's push packages from the backend and stores them.
     */
    Promise<Void> updatePushPackagesByLockAsync(String lockIdBase64, CancellationToken cancellationToken);

    /**
     * The lock type from the grant of a cached key for the lock, or null.
     */
    LockType getLockTypeFromKeyGrant(byte[] physicalLockId);
}
