/*
 * Turns a card-emulation session into an IsoDep connection with the roles swapped. The reader's
 * empty 74 72 command creates a ReverseConnection and hands it to the callback. A worker thread's
 * transceive then sends its command as the response APDU, and the reader's next 74 72 command
 * carries the reply that transceive is blocking for. Each connection keeps the value of
 * connectionCount from its creation; selection and deactivation bump the counter and deactivate
 * the current connection, so a stale connection can no longer send.
 */
package net.dalsalix.nfc.ce;

import java.io.IOException;

import net.dalsalix.nfc.APDU;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.TapkeyApduContstants;

public class TapkeyReverseConnectionTag extends SelectableTag
{
    public interface ConnectionCallback {
        public void onNewConnection(DisconnectableIsoDepConnection isoDepConnection);
    }

    /**
     * Bridges blocking connection calls on a worker thread with command APDUs delivered by the
     * tag, guarded by syncObject. The state goes NotConnected to Idle on connect, then to
     * WaitingForData in transceive, then to DataAvailable when a reply arrives, and back to Idle
     * once transceive takes it. Close returns it to NotConnected, and Deactivated is final.
     */
    private static class ReverseConnection implements DisconnectableIsoDepConnection {

        public static interface VersionedResponseConsumer  {

            public void sendResponseApdu(int version, byte[] apduResponse) throws IOException;

            public void forceDisconnection(int version) throws IOException;
        }

        private enum State
        {
            NotConnected,
            Idle,
            WaitingForData,
            DataAvailable,
            Deactivated
        }

        private final Object syncObject = new Object();

        private final int version;

        private final VersionedResponseConsumer responseConsumer;

        private State state;

        private byte[] data;

        private int timeout;

        /**
         * This is the thread that handled the opening 74 72 command; connect and transceive refuse
         * to run there, since transceive blocks until a reply is delivered through
         * processCommandApdu.
         */
        private final long mainThreadId;

        public ReverseConnection(int version, VersionedResponseConsumer responseConsumer)
        {
            this.version = version;
            this.responseConsumer = responseConsumer;
            this.state = State.NotConnected;
            this.mainThreadId = Thread.currentThread().getId();
            this.timeout = 5000;

        }

        /**
         * Null data returns false, which the tag turns into function-not-supported; data arriving
         * when no transceive is waiting throws IllegalStateException back into the tag's command
         * handling.
         */
        public boolean processCommandApdu(byte[] data)
        {
            if (data == null) {
                return false;
            }

            synchronized (syncObject)
            {
                if (state == State.WaitingForData && this.data == null)
                {
                    this.data = data;
                    state = State.DataAvailable;
                    syncObject.notifyAll();
                    return true;
                }
                throw new IllegalStateException();
            }
        }

        /**
         * Called by the tag on reselection or deactivation and by transceive when sending fails;
         * the wakeup makes a blocked transceive end with "Tag lost."
         */
        public void onDeactivated() {
            synchronized (syncObject)
            {
                state = State.Deactivated;
                data = null;
                syncObject.notifyAll();
            }
        }

        private void verifyThread()
        {
            if (Thread.currentThread().getId() == mainThreadId)
            {
                throw new IllegalStateException("Must not be called on main thread.");
            }
        }

        @Override
        public void connect() throws IOException
        {
            verifyThread();
            synchronized (syncObject)
            {
                if (state == State.Deactivated) {
                    throw new IOException("Tag lost.");
                }

                if (state != State.NotConnected) {
                    throw new IllegalStateException("Already connected.");
                }
                state = State.Idle;
            }
        }

        @Override
        public byte[] transceive(byte[] commandApdu) throws IOException
        {
            verifyThread();

            synchronized (syncObject)
            {
                if (state == State.Deactivated)
                {
                    throw new IOException("Tag lost.");
                }
                if (state != State.Idle)
                {
                    throw new IllegalStateException();
                }
                // WaitingForData is set before the command is sent, so a reply the reader returns
                // at once is already accepted.
                state = State.WaitingForData;
            }

            try
            {
                // Sent outside the lock so processCommandApdu can take it; a send failure, such as
                // "Tag lost." from a stale version, deactivates the connection before the error is
                // rethrown.
                responseConsumer.sendResponseApdu(version, commandApdu);
            }
            catch (IOException e)
            {
                onDeactivated();
                throw e;
            }

            synchronized (syncObject) {
                long startTime = System.currentTimeMillis();
                long timeDiff = 0;

                // Waits only for the remaining time and rechecks after each wakeup, so a timeout
                // of zero or less times out at once. Because setTimeout notifies, a shorter value
                // takes effect mid-wait: with 5000 set and 3000 elapsed, setTimeout(2000) ends the
                // loop with "Timeout."
                while (state == State.WaitingForData && timeDiff < timeout) {
                    try {
                        syncObject.wait(timeout - timeDiff);

                    } catch (InterruptedException e) {

                        throw new IOException("Interrupted.");
                    }

                    timeDiff = System.currentTimeMillis() - startTime;
                }
                // Idle is not expected here and falls to the default; NotConnected means close ran
                // during the wait.
                switch (state) {
                    case DataAvailable:
                        byte[] resultData = data;
                        data = null;
                        state = State.Idle;
                        return resultData;
                    case WaitingForData:
                        // Idle again, so the caller may retry; a reply arriving before that is refused.
                        state = State.Idle;
                        throw new IOException("Timeout.");
                    case Deactivated:
                        throw new IOException("Tag lost.");
                    case NotConnected:
                        throw new IOException("Connection closed.");
                    default:
                        throw new IllegalStateException();
                }
            }
        }

        @Override
        public void close() throws IOException
        {
            // Deactivated is kept so a lost tag stays lost; otherwise any unread reply is dropped
            // and a waiting transceive wakes to fail with "Connection closed."
            synchronized (syncObject)
            {
                if (state == State.Deactivated)
                {
                    return;
                }
                if (state != State.Idle)
                {
                    data = null;
                }
                state = State.NotConnected;
                syncObject.notifyAll();
            }
        }

        @Override
        public int getTimeout() {
            return timeout;
        }

        @Override
        public void setTimeout(int timeout) {
            synchronized (syncObject) {
                this.timeout = timeout;
                syncObject.notifyAll();
            }
        }

        @Override
        public String describe() {
                return "reverseCE(" + version + ")";
        }

        @Override
        public void forceDisconnection() throws IOException {

            // The state changes under the lock, but the unreverse frame is sent after releasing
            // it; the early return means the frame is sent at most once per connection.
            synchronized (syncObject)
            {
                if (state == State.Deactivated)
                {
                    return;
                }
                state = State.Deactivated;
                data = null;
                syncObject.notifyAll();
            }
            responseConsumer.forceDisconnection(version);
        }
    }

    /**
     * Incremented on every selection and deactivation. For example, a SELECT makes it 1, the next
     * empty 74 72 creates connection version 1, and a later deactivation makes it 2, after which
     * that connection's frames fail.
     */
    private int connectionCount;

    private final ResponseConsumer responseConsumer;

    private final ConnectionCallback connectionCallback;

    private ReverseConnection currentConnection;

    public TapkeyReverseConnectionTag(byte[] aid, ResponseConsumer responseConsumer, ConnectionCallback connectionCallback)
    {
        super(aid, responseConsumer);
        this.connectionCount = 0;
        this.responseConsumer = responseConsumer;
        this.connectionCallback = connectionCallback;

    }


    @Override
    protected void onSelected(APDU forApdu)
    {
        super.onSelected(forApdu);
        // Each SELECT bumps the counter and drops the current connection, so it fails with
        // "Tag lost." and the next empty 74 72 opens a fresh one.
        connectionCount++;
        if (currentConnection != null) {
            currentConnection.onDeactivated();
            currentConnection = null;
        }

    }

    @Override
    protected boolean processCommandApduInternal(APDU commandApdu)
    {
        // With a connection open, the data is its reply; with none, only an empty command opens
        // one, and data without a connection is refused.
        if (commandApdu.getCla() == 0x74 &&
                commandApdu.getIns() == 0x72)
            {
                if (currentConnection != null)
                {
                    return currentConnection.processCommandApdu(commandApdu.getData());
                }
                else if (commandApdu.getData() == null || commandApdu.getData().length == 0)
                {
                    currentConnection = new ReverseConnection(connectionCount,
                            new ReverseConnection.VersionedResponseConsumer()
                            {
                                private void sendFrame(int version,byte[] data) throws IOException
                                {
                                    // Keeps a connection from an earlier selection or session from
                                    // writing frames; the refusal surfaces as an IOException in
                                    // transceive or forceDisconnection.
                                    if(TapkeyReverseConnectionTag.this.connectionCount != version) {
                                        throw new IOException("Tag lost.");
                                    }
                                    responseConsumer.sendResponseApdu(data);
                                }

                                @Override
                                public void sendResponseApdu(int version, byte[] apduResponse) throws IOException
                                {
                                    byte[] sw = ISO7816Constants.SW_NO_ERROR;
                                    // A 3-byte command becomes 3 + sw.length bytes, with the
                                    // no-error status word last.
                                    byte[] data = new byte[apduResponse.length + sw.length];
                                    System.arraycopy(apduResponse, 0, data, 0, apduResponse.length);
                                    System.arraycopy(sw, 0, data, apduResponse.length, sw.length);
                                    sendFrame(version, data);
                                }
                                @Override
                                public void forceDisconnection(int version) throws IOException
                                {
                                    sendFrame(version, TapkeyApduContstants.Response_UnreverseConnection);
                                }

                            });

                    // Returning true below leaves this command unanswered for now; its reply is
                    // the first command a worker thread passes to transceive.
                    if (connectionCallback != null)
                    {
                        connectionCallback.onNewConnection(currentConnection);
                    }
                }
                else
                {
                    return false;
                }
                return true;
            }
            else
            {
                return false;
            }
    }

    @Override
    public void onDeactivated() {

        super.onDeactivated();
        this.connectionCount++;
        if (currentConnection != null) {
            currentConnection.onDeactivated();
            currentConnection = null;
        }

    }

    /**
     * Null before the first empty 74 72 and after each selection or deactivation.
     */
    public DisconnectableIsoDepConnection getIsoDepConnection() {
        return currentConnection;
    }


}
