package net.dalsalix.mc.nfc;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.ce.TapkeyReverseConnectionTag;

/**
 * Runs a TLCP session with the phone as the card (host card emulation) for each reader connection.
 * The app's HostApduService hands every command APDU to transceiveAsync and sends the response APDU
 * the promise yields, and forwards onDeactivated. Over the reverse link of TapkeyReverseConnectionTag
 * the phone sends TLCP messages as response APDUs and the lock (the reader) answers in the data of
 * its next 74 72 command. A session starts there when the phone sends the
 * empty TLCP message (00) and the lock answers with its hello. When the session function's promise
 * has settled, the phone releases the reader with TapkeyApduContstants.Response_UnreverseConnection.
 */
public class TapkeyHceConnectionHandler
{
    private static final String TAG = TapkeyHceConnectionHandler.class.getSimpleName();

    /**
     * The AID the lock selects. F0 marks a proprietary AID, followed by
     * "tlcp" in ASCII. The app's HostApduService must register the same AID.
     */
    public static final byte[] AID = { (byte)0xF0, 0x74, 0x6C, 0x63, 0x70 };

    /**
     * A short response APDU carries up to 256 data bytes.
     */
    private static final int MAX_MESSAGE_SIZE = 256;

    private static final byte[] EMPTY_TLCP_MESSAGE = { 0x00 };

    private final ServerClock serverClock;
    private final Func1<TlcpConnection, Promise<Void>, ? extends Exception> handler;
    private final TapkeyReverseConnectionTag tag;
    private final Object syncObj = new Object();

    private PromiseSource<byte[]> pendingResponse;

    public TapkeyHceConnectionHandler(ServerClock serverClock, Func1<TlcpConnection, Promise<Void>, ? extends Exception> handler)
    {
        this.serverClock = serverClock;
        this.handler = handler;
        this.tag = new TapkeyReverseConnectionTag(AID, this::sendResponseApdu, this::onNewConnection);
    }

    /**
     * Takes a command APDU from the reader; the promise yields its response APDU, at once or when
     * the session has its next message to send. Must be called on a thread with a scheduler.
     */
    public Promise<byte[]> transceiveAsync(byte[] commandApdu)
    {
        PromiseSource<byte[]> response = new PromiseSource<>();

        synchronized (syncObj)
        {
            pendingResponse = response;
        }

        try
        {
            byte[] immediate = tag.processCommandApdu(commandApdu);

            if (immediate != null)
                completeResponse(response, immediate);
        }
        catch (RuntimeException e)
        {
            completeResponse(response, null);
            response.trySetException(e);
        }

        return response.getPromise();
    }

    /**
     * The reader has left the field: a running session fails with "Tag lost.".
     */
    public void onDeactivated()
    {
        tag.onDeactivated();
    }

    private void completeResponse(PromiseSource<byte[]> response, byte[] apdu)
    {
        synchronized (syncObj)
        {
            if (pendingResponse == response)
                pendingResponse = null;
        }

        if (apdu != null)
            response.trySetResult(apdu);
    }

    private void sendResponseApdu(byte[] apdu)
    {
        PromiseSource<byte[]> response;

        synchronized (syncObj)
        {
            response = pendingResponse;
            pendingResponse = null;
        }

        if (response == null)
        {
            Log.w(TAG, "No command APDU waiting for a response; response dropped.");
            return;
        }

        response.trySetResult(apdu);
    }

    private void onNewConnection(DisconnectableIsoDepConnection isoDep)
    {
        final CancellationToken ct = CancellationTokens.None;
        final AsyncDataConnection link = ConnectionUtils.asAsyncDataConnection(isoDep);

        Async.firstAsync(() -> link.connectAsync(ct))
                .continueAsyncOnUi(v -> link.transmitAsync(EMPTY_TLCP_MESSAGE, ct))
                .continueAsyncOnUi(v -> link.receiveAsync(ct))
                .continueAsyncOnUi(hello -> {
                    TlcpConnection tlcpConnection = new TlcpConnection(serverClock, openLink(link), TransportChannel.NFC_HCE);
                    tlcpConnection.processHelloMessage(hello);
                    return handler.invoke(tlcpConnection);
                })
                .finallyOnUi(isoDep::forceDisconnection)
                .catchOnUi(ex -> {
                    Log.e(TAG, "Card emulation session failed.", ex.getSyncSrcException());
                    return null;
                })
                .conclude();
    }

    /**
     * The link stays open for the whole session, so the session's connect and close do nothing.
     */
    private static TlcpMessageConnection openLink(AsyncDataConnection link)
    {
        final TlcpMessageConnection inner = ConnectionUtils.asTlcpMessageConnection(link, MAX_MESSAGE_SIZE);

        return new TlcpMessageConnection()
        {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken)
            {
                return Async.first();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken cancellationToken)
            {
                return inner.transmitAsync(data, cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken)
            {
                return inner.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> closeAsync()
            {
                return Async.first();
            }

            @Override
            public int getMaxSize()
            {
                return inner.getMaxSize();
            }
        };
    }
}
