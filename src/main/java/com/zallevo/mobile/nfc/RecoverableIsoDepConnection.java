package com.zallevo.mobile.nfc;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.nfc.IsoDepConnection;

/**
 * An IsoDepConnection that survives the loss of its tag: when the same tag is presented again, the new link replaces
 * the lost one and the pending exchange goes on.
 */
public interface RecoverableIsoDepConnection extends IsoDepConnection {

    enum State {
        Normal,
        WaitingForTag,
        WrongTag,
        Completed
    }

    /**
     * Emits each change of the state, without repeats.
     */
    Observable<State> getOnStateChanged();

    byte[] getUid();

    boolean hasConnection();

    /**
     * Hands in a new link to the tag with the given uid, after the previous one was lost.
     */
    void replaceConnection(byte[] uid, IsoDepConnection connection);
}
