/*
 * Presents one stable ISO-DEP connection while the underlying tag connection is installed, lost
 * and replaced over time. connect and close manage the outer lifetime, and replaceConnection
 * installs an inner connection only when the UID matches. transceive blocks until an inner
 * connection exists, connects it on first use, and after an error closes, reconnects and retries
 * once before giving up with TagTemporarilyLostException. syncObj guards all mutable fields and
 * serves as the wait/notify monitor. State changes are computed under the lock, emitted outside
 * it, and deduplicated.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.nfc.RecoverableIsoDepConnection;
import com.zallevo.mobile.utils.Observable;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * An IsoDepConnection that will recover the underlying connection
 * in case of transceive errors.
 */
public class RecoverableIsoDepConnectionImpl
    implements RecoverableIsoDepConnection {
    private static final String LOG_TAG = RecoverableIsoDepConnectionImpl.class.getSimpleName();

    /**
     * Monitor for every mutable field and for the wait in transceive; close and replaceConnection
     * notify it.
     */
    private final Object syncObj = new Object();
    private final ObserverSubject<State> relayStateSubject = new ObserverSubject<>();
    /**
     * The last state sent to observers, so the same state is not emitted twice in a row.
     */
    private State lastEmittedRelayState = null;
    private final byte[] uid;
    private IsoDepConnection innerConnection;
    private Integer timeoutMilliseconds;
    /**
     * outerConnected means connect was called; innerConnected means connecting the current inner
     * connection has started; closed is set by close and is never cleared.
     */
    private boolean outerConnected;
    private boolean innerConnected;
    private boolean closed;

    public RecoverableIsoDepConnectionImpl(byte[] uid) {
        this.uid = uid;
        this.outerConnected = false;
        this.innerConnected = false;
    }

    private void emitStateChangedIfNecessary(){
        this.emitStateChangedIfNecessary(false);
    }

    @Override
    public void close() throws IOException {
        // Closing an unconnected instance does nothing. Otherwise every field is reset and waiting
        // transceives are woken, which makes them throw "Connection closed". The inner connection
        // is closed only if it was connected, Completed is emitted, and then any close error is
        // rethrown.
        IsoDepConnection connectionToClose;
        IOException closeException = null;

        // The inner close runs under the lock. Observers are notified after it is released, also
        // when the inner close fails.
        synchronized (syncObj) {
            if (!outerConnected) {
                return;
            }

            // Only close the inner connection if it has actually been connected.
            if (innerConnected) {
                connectionToClose = innerConnection;
            } else {
                connectionToClose = null;
            }

            innerConnection = null;
            outerConnected = false;
            innerConnected = false;
            closed = true;

            // Wake up any pending transceive call
            syncObj.notifyAll();

            if (connectionToClose != null) {
                try {
                    connectionToClose.close();
                } catch (IOException ex) {
                    closeException = ex;
                }
            }
        }

        emitStateChangedIfNecessary();

        if (closeException != null) {
            throw closeException;
        }
    }

    @Override
    public void connect() throws IOException {
        synchronized (syncObj) {
            if (outerConnected) {
                // A second connect without an intervening close is rejected.
                throw new IllegalStateException();
            }

            outerConnected = true;
        }

        emitStateChangedIfNecessary();
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("recoverable->");
        IsoDepConnection connection = innerConnection;
        sb.append(connection == null ? "<none>" : connection.describe());

        return sb.toString();
    }

    @Override
    public Observable<State> getOnStateChanged() {
        return relayStateSubject.getObservable();
    }

    @Override
    public int getTimeout() {
        synchronized (syncObj) {
            // Falls back to 125 ms when no timeout has been set.
            return timeoutMilliseconds == null ? 125 : timeoutMilliseconds;
        }
    }

    @Override
    public byte[] getUid() {
        return uid;
    }

    @Override
    public boolean hasConnection(){
        return innerConnection != null;
    }

    @Override
    public void replaceConnection(byte[] uid, IsoDepConnection connection){
        // A connection for another UID leaves no inner connection and emits WrongTag. The old
        // connection is closed outside the lock, and a close failure is rethrown unchecked.
        if (uid == null || connection == null) {
            throw new IllegalArgumentException();
        }

        boolean correctTag = Arrays.equals(this.uid, uid);

        IsoDepConnection oldInnerConnection;
        Log.i(LOG_TAG, "Replacing connection.");

        synchronized (syncObj) {
            // Only close the old inner connection if it has actually been connected.
            if (innerConnected) {
                oldInnerConnection = innerConnection;
            } else {
                oldInnerConnection = null;
            }

            innerConnection = correctTag ? connection : null;
            innerConnected = false;

            // Release a pending transceive() in case the corresponding connection was lost
            syncObj.notifyAll();
        }

        if (oldInnerConnection != null) {
            try {
                oldInnerConnection.close();
            }
            catch(IOException ex){
                throw new RuntimeException(ex);
            }
        }

        emitStateChangedIfNecessary(!correctTag);
    }

    @Override
    public void setTimeout(int timeoutMs) {
        synchronized (syncObj) {
            timeoutMilliseconds = timeoutMs;

            IsoDepConnection connection = innerConnection;

            if (connection != null) {
                // Applied to the current inner connection here; a later inner connection receives
                // the stored value when it is connected in transceive.
                connection.setTimeout(timeoutMs);
            }
        }
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException {
        IsoDepConnection connection;
        boolean performConnect;
        Integer timeoutToUse;

        synchronized (syncObj) {
            if (!outerConnected) {
                throw new IllegalStateException();
            }

            // Blocks until an inner connection is installed or the instance is closed; an
            // interrupt is rethrown unchecked.
            while (true) {
                connection = innerConnection;
                if (connection != null || closed) {
                    break;
                }

                try {
                    syncObj.wait();
                }
                catch (InterruptedException ex){
                    throw new RuntimeException(ex);
                }
            }

            if (closed) {
                throw new IOException("Connection closed.");
            }

            // Connects lazily, only on the first transceive through this inner connection.
            performConnect = !innerConnected;
            timeoutToUse = timeoutMilliseconds;

            // Set this flag early to avoid that connection isn't getting closed
            // while connection.connect() is still in progress
            innerConnected = true;
        }

        byte[] result;
        try {
            if(performConnect) {
                connection.connect();

                if(timeoutToUse != null) {
                    connection.setTimeout(timeoutToUse);
                }

                emitStateChangedIfNecessary();
            }

            result = connection.transceive(data);
        } catch (Exception ex) {
            Log.i(LOG_TAG, "Transceive error: " + ex.getMessage());
            Log.d(LOG_TAG, "Transceive error.", ex);

            // Recovery tries exactly one reconnect and one retransmit.
            try {
                // Close connection, then reconnect, unless close or replaceConnection detached it.
                connection.close();
                synchronized (syncObj) {
                    // Stops if close or replaceConnection swapped the connection out while this
                    // thread was outside the lock.
                    if (innerConnection != connection) {
                        throw new IOException("Connection detached.");
                    }
                }
                connection.connect();

                if(timeoutToUse != null) {
                    connection.setTimeout(timeoutToUse);
                }

                // Try to transceive again.
                result = connection.transceive(data);
            } catch (Exception connectionEx) {
                Log.i(LOG_TAG, "Couldn't reestablish connection.", connectionEx);

                try {
                    connection.close();
                } catch (Exception closeEx) {
                    Log.w(LOG_TAG, "Couldn't close connection.", closeEx);
                }

                synchronized (syncObj) {
                    // Only reset connection variable when we haven't already replaced it.
                    if(innerConnection == connection) {
                        innerConnection = null;
                        innerConnected = false;
                    }
                }

                emitStateChangedIfNecessary();

                // Wraps the original transceive error; the relay maps this exception type to a
                // TempError response.
                throw new TagTemporarilyLostException(ex);
            }
        }

        return result;
    }

    /**
     * Priority: closed gives Completed, then wrong tag gives WrongTag, then no connect gives no
     * state (null), then no inner connection gives WaitingForTag, otherwise Normal. Observers are
     * called outside the lock.
     */
    private void emitStateChangedIfNecessary(boolean isWrongTag) {
        State stateToEmit;

        synchronized (syncObj) {
            if (closed) {
                stateToEmit = State.Completed;
            } else if (isWrongTag) {
                stateToEmit = State.WrongTag;
            } else if (!outerConnected) {
                // If connect is not yet called, there is no state.
                stateToEmit = null;
            } else if (innerConnection == null) {
                stateToEmit = State.WaitingForTag;
            } else {
                stateToEmit = State.Normal;
            }

            if (lastEmittedRelayState == stateToEmit) {
                return;
            }

            lastEmittedRelayState = stateToEmit;
        }

        relayStateSubject.invoke(stateToEmit);
    }
}
