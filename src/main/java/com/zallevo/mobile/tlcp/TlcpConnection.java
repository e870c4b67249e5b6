/*
 * Wraps a TLCP message connection to a lock and tracks the session state the lock announces.
 * processHelloMessage must run first: it decodes the hello, takes the start time from the server
 * clock and creates the Session view. Before that call, getSession returns null and the
 * crypt-container path has no public state to read a protocol version from. transceiveAsync sends
 * one message, assembles the answer from its parts and walks the records, updating publicState,
 * sessionNonce and the push-record flag on the way. Connect and close go through a counting
 * SharedConnection, so nested users share one underlying link.
 */
package com.zallevo.mobile.tlcp;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.MessageReader;
import net.dalsalix.mc.tlcp.codec.PublicStateCodec;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.Utils;

/**
 * A TLCP session with a lock over a message connection. The session opens from the lock's hello,
 * a TLCP message holding a PublicState record and a SessionNonce record; it is kept current from
 * every later answer (new nonces, public states, GetPushRecords answers).
 * <p>
 * connectAsync/closeAsync may nest, also through getTlcpMessageConnection(): only the first
 * connect and the matching last close reach the message connection.
 */
public class TlcpConnection
{
    private static final String TAG = TlcpConnection.class.getSimpleName();

    private final ServerClock serverClock;
    private final TlcpMessageConnection connection;
    private final TransportChannel transportChannel;
    /**
     * This is the one counting wrapper: connectAsync, closeAsync and getTlcpMessageConnection all
     * use or hand out this same instance, so every open and close goes into one count.
     */
    private final TlcpMessageConnection sharedConnection = new SharedConnection();

    /**
     * Number of outstanding connects. Example: connect, connect, close leaves 1 and the link stays
     * open; a second close brings the count to 0 and closes the underlying connection.
     */
    private int openCount;
    /**
     * Result of the single real connect, returned to every nested caller so they all wait on the
     * same attempt.
     */
    private Promise<Void> openPromise;

    private Session session;
    private PublicState publicState;
    private ServerClockTime initiatedTime;
    private Session.SessionNonce sessionNonce;
    /**
     * Set from the push-record count of each public state, and overwritten by each GetPushRecords
     * answer; whichever arrives last decides the value.
     */
    private boolean hasMoreCompletedPushRecords;

    public TlcpConnection(ServerClock serverClock, TlcpMessageConnection connection, TransportChannel transportChannel)
    {
        this.serverClock = serverClock;
        this.connection = connection;
        this.transportChannel = transportChannel;
    }

    /**
     * Opens the session from the lock's first message.
     *
     * @throws ProtocolException If the message cannot be read or holds no public state.
     */
    public void processHelloMessage(byte[] helloMessage) throws ProtocolException
    {
        TapkeyMessage message = CodecUtils.deserialize(helloMessage, new TapkeyMessageCodec());
        PublicState helloPublicState = null;
        // Stays null if the hello carries no SessionNonce record; the session nonce is then built
        // from null.
        byte[] nonce = null;

        // When a record type appears more than once, the later record overwrites the earlier one.
        for (TapkeyRecord record : message.getRecords())
        {
            if (record.getRecordType() == RecordType.PublicState)
                helloPublicState = CodecUtils.deserialize(record.getPayload(), new PublicStateCodec());
            else if (record.getRecordType() == RecordType.SessionNonce)
                nonce = record.getPayload();
        }

        if (helloPublicState == null)
            throw new ProtocolException(0, "Hello message without public state.");

        Log.d(TAG, "Session opened, protocol version " + helloPublicState.getProtocolVersion() + ".");

        // initiatedTime is taken once, here. Later answers update the public state and the nonce,
        // but never this start time.
        initiatedTime = serverClock.getTime();
        sessionNonce = new Session.SessionNonce(nonce);
        setPublicState(helloPublicState);
        // SessionImpl reads the outer fields live rather than copying them, so later answers
        // processed by addEntities change what this session reports.
        session = new SessionImpl();
    }

    public TransportChannel getTransportChannel()
    {
        return transportChannel;
    }

    /**
     * @return The session, or null before processHelloMessage.
     */
    public Session getSession()
    {
        return session;
    }

    public Promise<Void> connectAsync(CancellationToken cancellationToken)
    {
        return sharedConnection.connectAsync(cancellationToken);
    }

    public Promise<Void> closeAsync()
    {
        return sharedConnection.closeAsync();
    }

    /**
     * The largest message the lock takes at once.
     */
    public int getMaxSize()
    {
        return connection.getMaxSize();
    }

    /**
     * The raw message connection, with connect and close counted together with this connection's.
     */
    public TlcpMessageConnection getTlcpMessageConnection()
    {
        return sharedConnection;
    }

    /**
     * Sends the records as one message and decodes the lock's answer: Responses, decrypted crypt
     * containers (their record, recursively), nested messages; any other record becomes a
     * PassThroughRecord, and so does a container the certificate store has no key for.
     * PublicState and SessionNonce records update the session.
     *
     * @param certificateStore Keys for the containers of the answer, or null.
     */
    public Promise<List<Entity>> transceiveAsync(List<TapkeyRecord> records, CertificateStore certificateStore, CancellationToken cancellationToken)
    {
        // The steps are chained: receiving starts only after the transmit promise completes, and
        // decoding starts only once a whole message has been assembled. A failure in any step
        // rejects the returned promise.
        return Async.firstAsync(() ->
                connection.transmitAsync(CodecUtils.SerializeMessage(new TapkeyMessage(records)), cancellationToken)
        ).continueAsyncOnUi(v ->
                receiveMessageAsync(new byte[0], cancellationToken)
        ).continueOnUi(message -> {
            // Entities keep record order, and nested messages and decrypted containers are
            // flattened into this one list.
            List<Entity> entities = new ArrayList<>();
            addEntities(message.getRecords(), certificateStore, entities);
            return entities;
        });
    }

    /**
     * A message may arrive in parts (BLE delivers frame by frame): parts are joined until the bytes
     * hold a whole message.
     */
    private Promise<TapkeyMessage> receiveMessageAsync(byte[] received, CancellationToken cancellationToken)
    {
        return Async.firstAsync(() -> connection.receiveAsync(cancellationToken)).continueAsyncOnUi(part -> {
            // A null part means the connection delivered nothing, which ends the receive with an
            // error instead of waiting for more data.
            if (part == null)
                throw new IOException("No answer from lock.");

            // Each call decodes everything received so far. For example, parts of 20, 20 and 8
            // bytes are tried as 20, then 40, then 48 bytes.
            byte[] data = Utils.concatBytes(received, part);

            try
            {
                return Async.PromiseFromResult(CodecUtils.deserialize(data, new TapkeyMessageCodec()));
            }
            catch (ProtocolException e)
            {
                // Only a truncated message, signalled by an EOFException as the cause, means more
                // data should follow; any other decoding error ends the receive.
                if (!(e.getCause() instanceof EOFException))
                    throw e;

                // Recurses with the bytes joined so far. There is no limit on the number of parts:
                // it stops on a successful decode, a different error or a null part.
                return receiveMessageAsync(data, cancellationToken);
            }
        });
    }

    /**
     * Walks the records in order and appends to entities. PublicState and SessionNonce records
     * only update session state and add no entity, and a Message record is unpacked in place.
     */
    private void addEntities(List<TapkeyRecord> records, CertificateStore certificateStore, List<Entity> entities) throws ProtocolException
    {
        for (TapkeyRecord record : records)
        {
            RecordType type = record.getRecordType();
            byte[] payload = record.getPayload();

            if (type == RecordType.Response)
            {
                Response response = CodecUtils.deserialize(payload, new ResponseCodec());
                Object extra = response.getExtraData();

                // A Response can carry a new public state or a GetPushRecords answer. Either one
                // updates the session before the response itself is added.
                if (extra instanceof PublicState)
                    setPublicState((PublicState)extra);
                else if (extra instanceof GetPushRecordsCommand.ResponseData)
                    hasMoreCompletedPushRecords = ((GetPushRecordsCommand.ResponseData)extra).isHasMore();

                entities.add(response);
            }
            else if (type == RecordType.CryptContainer)
            {
                // With no certificate store the container cannot be opened and is passed through
                // as raw bytes. The codec needs the current protocol version, so a public state
                // must already be set.
                CryptContainer container = certificateStore == null
                        ? null
                        : CodecUtils.deserialize(payload, new CryptContainerCodec(certificateStore, publicState.getProtocolVersion()));

                if (container == null)
                {
                    entities.add(new PassThroughRecord(type, payload));
                    continue;
                }

                try
                {
                    // Only the first record of the decrypted payload is read. It goes back through
                    // addEntities, so a message or container inside it unwraps too.
                    TapkeyRecord inner = TapkeyMessageCodec.readRecord(new MessageReader(new ByteArrayInputStream(container.getPayload())));
                    List<TapkeyRecord> innerRecords = new ArrayList<>();
                    innerRecords.add(inner);
                    addEntities(innerRecords, certificateStore, entities);
                }
                catch (IOException e)
                {
                    // Read errors of the inner record are rethrown as a ProtocolException, the
                    // type this method declares.
                    throw new ProtocolException(28, e);
                }
            }
            else if (type == RecordType.Message)
                addEntities(CodecUtils.deserialize(payload, new TapkeyMessageCodec()).getRecords(), certificateStore, entities);
            else if (type == RecordType.PublicState)
                setPublicState(CodecUtils.deserialize(payload, new PublicStateCodec()));
            else if (type == RecordType.SessionNonce)
                sessionNonce = new Session.SessionNonce(payload);
            else
                entities.add(new PassThroughRecord(type, payload));
        }
    }

    private void setPublicState(PublicState state)
    {
        publicState = state;
        // Resets the flag from the state's count: 3 pending push records set it to true and 0 sets
        // it to false, overriding any earlier GetPushRecords answer.
        hasMoreCompletedPushRecords = state.getNofPushRecords() > 0;
    }

    private class SessionImpl implements Session
    {
        @Override
        public PublicState getPublicState()
        {
            return publicState;
        }

        @Override
        public ServerClockTime getInitiatedTime()
        {
            return initiatedTime;
        }

        @Override
        public SessionNonce getSessionNonce()
        {
            return sessionNonce;
        }

        @Override
        public boolean isBiDirectional()
        {
            // This implementation returns true unconditionally.
            return true;
        }

        @Override
        public boolean isHasMoreCompletedPushRecords()
        {
            return hasMoreCompletedPushRecords;
        }
    }

    private class SharedConnection implements TlcpMessageConnection
    {
        @Override
        public Promise<Void> connectAsync(CancellationToken cancellationToken)
        {
            // The post-increment means the test sees the old count, so only the call that finds 0
            // opens the link; later calls just raise the count and share openPromise.
            if (openCount++ == 0)
            {
                openPromise = Async.firstAsync(() -> connection.connectAsync(cancellationToken)).catchOnUi(ex -> {
                    // On failure the count returns to 0, so the next connect tries again. A close
                    // after the failed attempt finds 0 and does nothing.
                    openCount = 0;
                    throw ex;
                });
            }

            return openPromise;
        }

        @Override
        public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken)
        {
            // Transmit and receive pass straight through and do not touch the count.
            return connection.transmitAsync(data, cancellationToken);
        }

        @Override
        public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
        {
            return connection.receiveAsync(cancellationToken);
        }

        @Override
        public Promise<Void> closeAsync()
        {
            // Closing with nothing open returns at once and never drives the count below 0.
            // Otherwise only the close that takes the count from 1 to 0 reaches the underlying
            // connection.
            if (openCount == 0 || --openCount > 0)
                return Async.PromiseFromResult(null);

            return connection.closeAsync();
        }

        @Override
        public int getMaxSize()
        {
            return connection.getMaxSize();
        }
    }
}
