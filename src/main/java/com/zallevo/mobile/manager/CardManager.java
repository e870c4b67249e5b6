package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;

import net.dalsalix.nfc.IsoDepConnection;

/**
 * Synchronizes and binds NFC cards through the backend.
 */
public interface CardManager {

    /**
     * Synchronizes the card with the backend. The progress callback may be null.
     */
    Promise<Void> syncCardAsync(
            String userId,
            byte[] uid,
            IsoDepConnection isoDepConnection,
            Action1<Float, RuntimeException> progress,
            CancellationToken cancellationToken);

    /**
     * Binds the card to the given owner.
     */
    Promise<Void> takeCardOwnershipAsync(
            String userId,
            String ownerId,
            byte[] uid,
            IsoDepConnection isoDepConnection,
            Action1<Float, RuntimeException> progress,
            CancellationToken cancellationToken);
}
