package net.dalsalix.mc.tlcp.manager;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * The state of one TLCP session with a lock, opened from the lock's hello and kept current by the
 * connection while it runs (com.zallevo.mobile.tlcp.TlcpConnection).
 */
public interface Session
{
    /**
     * The lock's latest public state: from its hello, or from a later GetPublicState answer.
     */
    PublicState getPublicState();

    /**
     * The server clock time when the session was opened.
     */
    ServerClockTime getInitiatedTime();

    /**
     * The nonce the lock issued for this session; renewed whenever the lock sends a new one (it does
     * so with response code 9).
     */
    SessionNonce getSessionNonce();

    /**
     * Whether the lock can send records back to the app during the session (true for every live
     * connection: BLE, NFC and card emulation).
     */
    boolean isBiDirectional();

    /**
     * Whether the lock holds completed push records not yet fetched: from the public state's count,
     * then from each GetPushRecords answer.
     */
    boolean isHasMoreCompletedPushRecords();

    final class SessionNonce
    {
        private final byte[] nonce;

        public SessionNonce(byte[] nonce)
        {
            this.nonce = nonce;
        }

        /**
         * The nonce bytes, or null if the lock sent none.
         */
        public byte[] getNonce()
        {
            return nonce;
        }
    }
}
