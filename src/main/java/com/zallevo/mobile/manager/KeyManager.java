package com.zallevo.mobile.manager;

import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

/**
 * Gives access to the keys stored on this device.
 */
public interface KeyManager {

    /**
     * Signals that keys were added, renewed or removed.
     */
    final class KeyChangedEvent {
    }

    /**
     * Returns the locally stored keys of the given user; empty for an unknown user.
     */
    List<KeyDetails> getLocalKeys(String userId);

    /**
     * Fires whenever the locally stored keys change.
     */
    Observable<KeyChangedEvent> getKeyUpdateObservable();
}
