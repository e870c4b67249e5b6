/*
 * Adapters and decorators that let the NFC connection shapes stand in for one another: blocking
 * NDEF and request/response DataConnection, IsoDep, an async client/server form with one combined
 * transceive, an async split form with separate transmit and receive, and the TLCP message form.
 * Adapters compose; for example, a blocking DataConnection becomes an async split connection by
 * first running each call on a worker, then splitting each transceive into transmit and receive.
 * The split adapter keeps one pending exchange, so transmitAsync must come before each
 * receiveAsync. The logging decorators number their instances from two static counters shared by
 * every wrapper of their kind. The remaining helpers connect, run work, then close or force a
 * disconnect.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncWait;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.nfc.DataConnection;
import net.dalsalix.nfc.Disconnectable;
import net.dalsalix.nfc.DisconnectableNdefConnection;
import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Utils;

/**
 * NFC connection related helpers and adaptors.
 */
public class ConnectionUtils {

    private static final String LOG_TAG = ConnectionUtils.class.getSimpleName();


    /**
     * Adapt an AsyncDataConnection to the AsyncClientServerDataConnection interface
     */
    public static AsyncClientServerDataConnection asAsyncClientServerDataConnection(AsyncDataConnection inner) {
        // Each transceive is carried out as a transmit on the inner connection followed by a
        // receive. Connect and close pass straight through.
        return new AsyncClientServerDataConnection() {

            @Override
            public Promise<Void> connectAsync(CancellationToken cancelToken) {
                return inner.connectAsync(cancelToken);
            }

            @Override
            public Promise<byte[]> transceiveAsync(byte[] payload, CancellationToken cancelToken) {
                // receiveAsync is started only from the continuation of the transmit promise, so
                // the request goes out before a reply is awaited. The transmit's Void result is
                // discarded, and the transceive promise carries the received bytes.
                return Async.firstAsync(
                        () -> inner.transmitAsync(payload, cancelToken)
                ).continueAsyncOnUi(
                        (x) -> inner.receiveAsync(cancelToken)
                );
            }

            @Override
            public Promise<Void> closeAsync() {
                return inner.closeAsync();
            }
        };
    }

    /**
     * Adapt an AsyncClientServerDataConnection to the AsyncDataConnection interface.
     */
    public static AsyncDataConnection asAsyncDataConnection(AsyncClientServerDataConnection inner) {
        // Splits each combined transceive into a transmit/receive pair. At most one exchange can
        // be in flight: transmitAsync starts the whole round trip, and receiveAsync hands back its
        // reply.
        return new AsyncDataConnection() {

            // Reply promise of the transceive started by the last transmitAsync that has not yet
            // been claimed by receiveAsync. Null means no exchange is pending.
            private Promise<byte[]> receivePromise;

            @Override
            public Promise<Void> connectAsync(CancellationToken cancelToken) {
                return inner.connectAsync(cancelToken);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] payload, CancellationToken cancelToken) {
                // A second transmit before the previous reply is received is refused with a failed
                // promise rather than a thrown exception, and the pending exchange is left
                // untouched.
                if (receivePromise != null) {
                    return Async.PromiseFromException(new IllegalStateException("transceive pending"));
                }

                // The inner transceive both sends and waits for the reply. The promise returned
                // below is that same transceive turned into Void, so transmitAsync completes only
                // once the reply has arrived.
                final Promise<byte[]> promise = inner.transceiveAsync(payload, cancelToken);
                receivePromise = promise;

                return promise
                        .<byte[]>catchOnUi(
                                (ex) -> {
                                    // The identity check stops a late failure of an older exchange
                                    // from clearing a newer one. For example, if receiveAsync has
                                    // already claimed promise A and a new transmit stored B, A's
                                    // failure leaves B pending.
                                    if (receivePromise == promise) {
                                        receivePromise = null;
                                    }
                                    // Rethrowing keeps the transmit promise failed, so the caller
                                    // sees the error from transmitAsync as well as from a later
                                    // receiveAsync on the same promise.
                                    throw ex;
                                }
                        )
                        .asVoid();
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancelToken) {
                // A receive with no preceding transmit, or a second receive for the same exchange,
                // fails because the field is null.
                if (receivePromise == null) {
                    return Async.PromiseFromException(new IllegalStateException("no transceive pending"));
                }

                final Promise<byte[]> promise = receivePromise;
                // Clearing the field before returning lets the next transmitAsync start a new
                // exchange immediately. Each reply can be claimed by only one receive.
                receivePromise = null;

                // The receive caller's token is applied to the already-running transceive promise.
                // The token given to transmitAsync was the one handed to the inner transceive.
                return promise.cancelable(cancelToken, true);
            }

            @Override
            public Promise<Void> closeAsync() {
                return inner.closeAsync();
            }
        };
    }

    /**
     * Adapt an NdefConnection to a DataConnection: transceive writes an NDEF message and reads the reply.
     */
    public static DataConnection asDataConnection(NdefConnection inner) {
        // NDEF has no request/response call, so a transceive is modelled as writing the payload as
        // the tag's NDEF message and then reading back whatever NDEF message the tag holds.
        return new DataConnection() {
            @Override
            public void connect() throws IOException {
                inner.connect();
            }

            @Override
            public byte[] transceive(byte[] payload) throws IOException {
                // The write must finish before the read so that the message read back is the tag's
                // response to this payload. If the write throws, no read happens.
                inner.writeNdefMessage(payload);
                return inner.getNdefMessage();
            }

            @Override
            public void close() throws IOException {
                inner.close();
            }
        };
    }

    /**
     * Adapt a DataConnection to the IsoDepConnection interface. The timeout methods are not supported.
     */
    public static IsoDepConnection asIsoDepConnection(DataConnection inner) {
        // Every data call is delegated. The timeout is not stored anywhere: setTimeout discards
        // its value and getTimeout reports 0.
        return new IsoDepConnection() {
            @Override
            public void connect() throws IOException {
                inner.connect();
            }

            @Override
            public byte[] transceive(byte[] payload) throws IOException {
                return inner.transceive(payload);
            }

            @Override
            public void close() throws IOException {
                inner.close();
            }

            @Override
            public String describe() {
                return "DataConnectionWrapper(" + inner + ")";
            }

            @Override
            public void setTimeout(int i) {
            }

            @Override
            public int getTimeout() {
                return 0;
            }
        };
    }

    /**
     * Turn an AsyncClientServerDataConnection into a blocking DataConnection.
     */
    public static DataConnection asSyncDataConnection(AsyncClientServerDataConnection inner, CancellationToken cancelToken) {
        // The scheduler is captured when the adapter is created, not when a method is called.
        // Every blocking call therefore waits on the scheduler that was current at creation,
        // whichever thread calls it later.
        final AsyncScheduler scheduler = AsyncSchedulers.current();

        return new DataConnection() {

            @Override
            public void connect() throws IOException {
                // Each blocking method starts the matching async operation and blocks in run()
                // until its promise settles. The token given at creation applies to connect and
                // transceive; close is started without it.
                run(() -> inner.connectAsync(cancelToken));
            }

            @Override
            public byte[] transceive(byte[] payload) throws IOException {
                return run(() -> inner.transceiveAsync(payload, cancelToken));
            }

            @Override
            public void close() throws IOException {
                run(inner::closeAsync);
            }

            // Waits for the async op. When waiting fails with an AsyncException, an IOException
            // cause is rethrown unchanged so callers see the DataConnection contract. Any other
            // cause leads to the whole AsyncException being wrapped in a RuntimeException.
            private <T> T run(Func<Promise<T>, RuntimeException> op) throws IOException {
                try {
                    return AsyncWait.waitForAsyncOp(scheduler, op);
                } catch (AsyncException e) {
                    final Exception cause = e.getSyncSrcException();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Adapt an AsyncDataConnection to a TlcpMessageConnection.
     */
    public static TlcpMessageConnection asTlcpMessageConnection(AsyncDataConnection inner, int maxMessageSize) {
        // Pure delegation of the four async operations. The only added information is the fixed
        // maximum message size.
        return new TlcpMessageConnection() {

            @Override
            public Promise<Void> closeAsync() {
                return inner.closeAsync();
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                return inner.connectAsync(cancellationToken);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancellationToken) {
                return inner.receiveAsync(cancellationToken);
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancellationToken) {
                return inner.transmitAsync(message, cancellationToken);
            }

            @Override
            public int getMaxSize() {
                // Returns the value given at creation as is. It is not checked against the inner
                // connection's capacity.
                return maxMessageSize;
            }
        };
    }

    /**
     * Connects {@code connection}, runs {@code doWorkFunc} with it and closes it afterwards, all on a worker thread.
     * Exceptions raised while closing are logged and ignored.
     */
    public static <T> Promise<T> connectAndRunOnWorker(NdefConnection connection, Func1<NdefConnection, T, Exception> doWorkFunc) {
        // Connect, work and close all run inside one executeAsync task, so the work function gets
        // an already connected connection and the close follows it in the same task.
        return Async.executeAsync(() -> {

            // Open connection
            connection.connect();
            // If connect() throws, neither the work nor close() runs, and the returned promise
            // fails with the connect error.
            final T result;
            try {
                // Execute the task
                result = doWorkFunc.invoke(connection);
            } catch (Throwable t) {
                // If the task failed, swallow any exception raised in close().
                try {
                    connection.close();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Couldn't close connection.", e);
                }
                throw t;
            }
            // On success a close error is logged and ignored, and the work's result is still
            // returned.
            try {
                connection.close();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Couldn't close connection.", e);
            }

            return result;
        });
    }

    /**
     * Asynchronously disconnect a {@link NdefConnection}. This is a noop, if {@code connection} doesn't implement {@link Disconnectable}.
     */
    public static Promise<Void> disconnectAsync(NdefConnection connection) {

        // Connections that cannot force a disconnect resolve at once with null and are not opened.
        if (!(connection instanceof Disconnectable)) {
            return Async.PromiseFromResult(null);
        }

        // The cast is safe because the instanceof check above returned early for every other type.
        final Disconnectable disconnectable = (Disconnectable) connection;

        // Force the disconnection on a worker thread between connect and close; any failure is ignored.
        return ConnectionUtils.<Void>connectAndRunOnWorker(connection, cx -> {
            disconnectable.forceDisconnection();
            return null;
        }).catchOnUi(ex -> {
            // Returning null turns any failure (from connect, forceDisconnection or close) into a
            // normal Void result, so callers never see an error from this step. The exception
            // itself is not included in the log line.
            Log.d(LOG_TAG, "forceDisconnection() raised an exception - nothing to worry about.");
            return null;
        });
    }

    /**
     * Creates a new {@link DisconnectableNdefConnection} which delegates all {@link NdefConnection} calls to {@code ndef} and implements
     * {@link Disconnectable#forceDisconnection()} by a call to {@code forceDisconnectionFunc}.
     */
    public static DisconnectableNdefConnection makeDisconnectable(NdefConnection ndef, Action<IOException> forceDisconnectionFunc) {

        // Every NdefConnection method delegates unchanged to ndef. forceDisconnection is the only
        // added behaviour.
        return new DisconnectableNdefConnection() {
            @Override
            public int getMaxSize() {
                return ndef.getMaxSize();
            }

            @Override
            public String describe() {
                return ndef.describe();
            }

            @Override
            public byte[] getCachedNdefMessage() {
                return ndef.getCachedNdefMessage();
            }

            @Override
            public void connect() throws IOException {
                ndef.connect();
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                return ndef.getNdefMessage();
            }

            @Override
            public void writeNdefMessage(byte[] message) throws IOException {
                ndef.writeNdefMessage(message);
            }

            @Override
            public void close() throws IOException {
                ndef.close();
            }

            @Override
            public void forceDisconnection() throws IOException {
                // The specified action is optional. If it's null, no-op.
                if (forceDisconnectionFunc != null) {
                    // An IOException thrown by the action propagates to the caller of
                    // forceDisconnection. Through disconnectAsync such errors end up logged and
                    // ignored.
                    forceDisconnectionFunc.invoke();
                }
            }
        };
    }

    /**
     * Asynchronously runs a task and disconnects the {@link NdefConnection} afterwards via {@link #disconnectAsync(NdefConnection)}.
     */
    public static <T> Promise<T> runAndDisconnectAsync(NdefConnection connection, Func<Promise<T>, RuntimeException> task) {

        // The task is started through firstAsync, and disconnectAsync is chained as the finally
        // step of its promise, so the disconnect attempt follows the task. Because disconnectAsync
        // swallows its own failures, the outcome the caller sees should be the task's.
        return Async.firstAsync(
                task::invoke
        ).finallyAsyncOnUi(
                () -> disconnectAsync(connection)
        );
    }

    /**
     * Log the io operations performed on the provided NdefConnection.
     */
    public static NdefConnection applyLogging(NdefConnection n) {
        // Null passes straight through, so callers can wrap an optional connection without
        // checking it first.
        if (n == null) {
            return null;
        }

        // Each wrapper takes the next number from the counter it shares with the IsoDep logging
        // wrapper. For example, wrapping an NDEF connection and then an IsoDep connection labels
        // them 0 and 1, which tells log lines from concurrent wrappers apart.
        final int version = loggingConnectionVersion++;

        return new NdefConnection() {

            private void log(String str) {
                Log.d(LOG_TAG, "NdefConnection " + version + ": " + str);
            }

            @Override
            public int getMaxSize() {
                return n.getMaxSize();
            }

            @Override
            public String describe() {
                return "log->" + n.describe();
            }

            @Override
            public byte[] getCachedNdefMessage() {
                log("getCachedNdefMessage.");
                try {
                    byte[] r = n.getCachedNdefMessage();
                    // The log shows the byte count in brackets followed by the hex dump, or <null>
                    // when there is no cached message.
                    log("cached:  " + (r == null ? "<null>" : "[" + r.length + "] " + Utils.bytesToHexString(r)));
                    return r;
                } catch (Exception ex) {
                    log("Couldn't getCachedNdefMessage. " + ex.getMessage());
                    // Every exception, runtime ones included, is logged and rethrown wrapped in a
                    // RuntimeException, because this method declares no checked exceptions.
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void connect() throws IOException {
                log("Connecting.");
                try {
                    n.connect();
                    log("Connected.");
                } catch (IOException ex) {
                    log("Couldn't connect. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public byte[] getNdefMessage() throws IOException {
                log("getNdefMessage.");
                try {
                    byte[] r = n.getNdefMessage();
                    log("in:  " + (r == null ? "<null>" : "[" + r.length + "] " + Utils.bytesToHexString(r)));
                    return r;
                } catch (IOException ex) {
                    log("Couldn't getNdefMessage. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public void writeNdefMessage(byte[] message) throws IOException {
                // The outgoing payload is logged before the write, so it appears in the log even
                // when the write fails.
                log("out: " + (message == null ? "<null>" : "[" + message.length + "] " + Utils.bytesToHexString(message)));
                try {
                    n.writeNdefMessage(message);
                } catch (IOException ex) {
                    log("Couldn't writeNdefMessage. " + ex.getMessage());
                    throw ex;
                } catch (Exception ex) {
                    // Failures other than IOException are logged with their class name, because
                    // their message alone may be empty. They are rethrown wrapped in a
                    // RuntimeException, since only IOException is declared.
                    log("Couldn't writeNdefMessage. [" + ex.getClass().getName() + "] " + ex.getMessage());
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public void close() throws IOException {
                log("Closing.");
                try {
                    n.close();
                    log("Closed.");
                } catch (IOException ex) {
                    log("Couldn't close. " + ex.getMessage());
                    throw ex;
                }
            }
        };
    }

    /**
     * Log the io operations performed on the provided IsoDepConnection.
     */
    public static IsoDepConnection applyLogging(IsoDepConnection i) {
        if (i == null) {
            return null;
        }

        final int version = loggingConnectionVersion++;

        return new IsoDepConnection() {

            private void log(String str) {
                Log.d(LOG_TAG, "IsoDepConnection " + version + ": " + str);
            }

            @Override
            public String describe() {
                return "log->" + i.describe();
            }

            @Override
            public void setTimeout(int value) {
                // Timeout changes are logged and then forwarded. Reading the timeout is not
                // logged.
                log("Setting timeout to " + value + " ms.");
                i.setTimeout(value);
            }

            @Override
            public int getTimeout() {
                return i.getTimeout();
            }

            @Override
            public void connect() throws IOException {
                log("Connecting.");
                try {
                    i.connect();
                    log("Connected.");
                } catch (IOException ex) {
                    log("Couldn't connect. " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public byte[] transceive(byte[] message) throws IOException {
                // Unlike the NDEF wrapper, the IsoDep trace prints only the hex bytes, without a
                // length prefix.
                log("out: " + (message == null ? "<null>" : Utils.bytesToHexString(message)));
                try {
                    byte[] r = i.transceive(message);
                    log("in:  " + (r == null ? "<null>" : Utils.bytesToHexString(r)));
                    return r;
                } catch (IOException ex) {
                    log("Error: " + ex.getMessage());
                    throw ex;
                }
            }

            @Override
            public void close() throws IOException {
                log("Closing.");
                try {
                    i.close();
                    log("Closed.");
                } catch (IOException ex) {
                    log("Couldn't close. " + ex.getMessage());
                    throw ex;
                }
            }
        };
    }

    /**
     * Instance counter shared by both blocking logging wrappers (NdefConnection and
     * IsoDepConnection). It increases on every wrap and is never reset.
     */
    private static int loggingConnectionVersion = 0;

    /**
     * Log the io operations performed on the provided AsyncDataConnection.
     */
    public static AsyncDataConnection applyLogging(AsyncDataConnection a) {
        if (a == null) {
            return null;
        }

        // The async wrappers use their own counter, so their numbering starts at 0 independently
        // of the blocking wrappers.
        final int version = loggingAsyncDataConnectionVersion++;

        return new AsyncDataConnection() {

            private void log(String str) {
                Log.d(LOG_TAG, "AsyncDataConnection " + version + ": " + str);
            }

            @Override
            public Promise<Void> connectAsync(CancellationToken cancelToken) {
                return execAsync(
                        () -> a.connectAsync(cancelToken),
                        "connectAsync",
                        null,
                        null
                );
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancelToken) {
                // The hex trace of the outgoing message is built eagerly, when transmitAsync is
                // called, before the operation starts.
                return execAsync(
                        () -> a.transmitAsync(message, cancelToken),
                        "transmitAsync",
                        CodecUtils.toHex(message),
                        null
                );
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancelToken) {
                return execAsync(
                        () -> a.receiveAsync(cancelToken),
                        "receiveAsync",
                        null,
                        CodecUtils::toHex
                );
            }

            @Override
            public Promise<Void> closeAsync() {
                return execAsync(
                        a::closeAsync,
                        "closeAsync",
                        null,
                        null
                );
            }

            // Runs one traced operation: it logs the start, then either logs the failure and
            // rethrows it or logs completion and returns the result unchanged. Tracing therefore
            // never alters the outcome the caller sees.
            private <TOut> Promise<TOut> execAsync(Func<Promise<TOut>, RuntimeException> op,
                                                   String name,
                                                   String inTrace,
                                                   Func1<TOut, String, RuntimeException> outTrace) {

                // inTrace is labelled "Out" because it holds the data being sent to the
                // connection.
                log("" + name + " start" + (inTrace != null ? " Out: " + inTrace : ""));

                return Async.firstAsync(
                        op::invoke
                ).catchOnUi((ex) -> {
                    log("" + name + " failed. " + ex);
                    throw ex;
                }).continueOnUi((result) -> {
                    // outTrace is applied only on success and only when it is given, so the
                    // formatter never sees the result of a failed operation.
                    log("" + name + " completed" + (outTrace != null ? "In: " + outTrace.invoke(result) : ""));
                    return result;
                });
            }
        };
    }

    private static int loggingAsyncDataConnectionVersion = 0;

    /**
     * Switch the calling context of all operations performed on an AsyncDataConnection to a specified scheduler.
     */
    public static AsyncDataConnection switchScheduler(AsyncScheduler scheduler, AsyncDataConnection a) {
        // Each operation is started through switchToScheduler on the given scheduler instead of on
        // the caller's context. The arguments are captured by the lambdas unchanged.
        return new AsyncDataConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancelToken) {
                return Async.switchToScheduler(
                        scheduler,
                        () -> a.connectAsync(cancelToken)
                );
            }

            @Override
            public Promise<Void> transmitAsync(byte[] message, CancellationToken cancelToken) {
                return Async.switchToScheduler(
                        scheduler,
                        () -> a.transmitAsync(message, cancelToken)
                );
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken cancelToken) {
                return Async.switchToScheduler(
                        scheduler,
                        () -> a.receiveAsync(cancelToken)
                );
            }

            @Override
            public Promise<Void> closeAsync() {
                return Async.switchToScheduler(
                        scheduler,
                        a::closeAsync
                );
            }
        };
    }

    /**
     * Adapt a @DataConnection to an @AsyncClientServerDataConnection.
     */
    public static AsyncClientServerDataConnection asAsyncClientServerDataConnection(DataConnection n) {
        // Each call runs the blocking operation in its own executeAsync task. The token is checked
        // only before the blocking call begins, so an I/O call already in progress is not
        // interrupted by that check.
        return new AsyncClientServerDataConnection() {

            @Override
            public Promise<Void> connectAsync(CancellationToken cancelToken) {
                return Async.executeAsync(
                        () -> {
                            // A cancellation requested before the task runs fails the promise
                            // without touching the connection.
                            cancelToken.throwIfCancellationRequested();
                            n.connect();
                            return null;
                        }
                );
            }

            @Override
            public Promise<byte[]> transceiveAsync(byte[] payload, CancellationToken cancelToken) {
                return Async.executeAsync(
                        () -> {
                            cancelToken.throwIfCancellationRequested();
                            return n.transceive(payload);
                        }
                ).cancelable(cancelToken, true);
            }

            @Override
            public Promise<Void> closeAsync() {
                return Async.executeAsync(
                        () -> {
                            // Close takes no token and checks none, so it is always attempted once
                            // it is scheduled.
                            n.close();
                            return null;
                        }
                );
            }
        };
    }

    /**
     * Adapt a @DataConnection to an @AsyncDataConnection.
     */
    public static AsyncDataConnection asAsyncDataConnection(DataConnection n) {
        // Two-step composition: the DataConnection is first run on workers with a combined
        // transceive, then split into transmit/receive, with the one-pending-exchange rule of the
        // split adapter.
        return asAsyncDataConnection(asAsyncClientServerDataConnection(n));
    }
}
