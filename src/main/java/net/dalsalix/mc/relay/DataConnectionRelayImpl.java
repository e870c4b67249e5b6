/*
 * Tunnels a local client-server data connection (NFC/BLE) through a WebSocket to a backend.
 * relayAsync creates the WebSocket and connects both sides in parallel. It then loops: it receives
 * a request frame, decrypts its data when a key is known, transceives the data with the data
 * connection and checks an optional response digest. Response frames go back in order through one
 * chained transmit promise. Holders shared by the loop's callbacks keep the connection sequence
 * number, a broken-sequence flag, the digest that keys the next frame, and timing counters. The
 * loop ends on a result frame or a closed socket; both connections are then closed and the result
 * frame becomes a string or an exception.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;

import java.io.IOException;
import java.util.Arrays;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.MessageDigest;
import net.dalsalix.crypt.MessageDigests;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.nfc.AsyncClientServerDataConnection;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.tlcp.crypt.CryptoAlgorithms;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

/**
 * A relay that tunnels data connection traffic via WebSockets.
 */
public class DataConnectionRelayImpl
implements DataConnectionRelay
{
    /**
     * Static, so it is shared by every instance; it is read when a connection is created (logging
     * wrapper) and when a relay ends (statistics).
     */
    private static boolean DEBUG;

    private static final String LOG_TAG = DataConnectionRelayImpl.class.getSimpleName();

    /**
     * Returned unchanged by getProtocolVersion.
     */
    public static final int PROTOCOL_VERSION = 5;

    /**
     * Used once per relayAsync call, wrapped with the request interceptor for that call when one
     * is given.
     */
    private final AsyncWebSocketFactory webSocketFactory;

    /**
     * Default relay protocol constructor.
     * @param webSocketFactory A WebSocketFactory appropriate to the current platform.
     */
    public DataConnectionRelayImpl(WebSocketFactory webSocketFactory) {
        // Adapts the listener-style factory so both constructors end up with an
        // AsyncWebSocketFactory.
        this(AsyncWebSocketFactoryAdapter.create(webSocketFactory));
    }

    public DataConnectionRelayImpl(AsyncWebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    /**
     * The exception carries the server's descriptor when the result frame holds one, else a
     * descriptor built from the given error.
     */
    private static TkException buildException(ValidityError error, WebSocketResultFrame resultFrame) {
        return new TkException(getErrorDescriptor(error, resultFrame));
    }

    @Override
    public int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    private static String buildResponseFrame(WebSocketResponseFrame responseFrame){
        return GsonUtils.toJson(responseFrame);
    }

    /**
     * Enables or disables debug logging of communication data between websocket and NFC/BLE connection.
     * @param enable Whether debug logging should be enabled or disabled.
     */
    public static void enableDebugLogging(boolean enable){
        DEBUG = enable;
    }

    /**
     * Uses the server's descriptor only when the frame has a non-null result whose resultType is
     * exactly "TkErrorDescriptor". In every other case, and when parsing yields null, it falls
     * back to error.toString(), with Generic standing in for a null error. For example,
     * ServerSideError with resultType "String" gives the descriptor "ServerSideError".
     */
    private static TkErrorDescriptor getErrorDescriptor(ValidityError error, WebSocketResultFrame resultFrame) {
        if(resultFrame == null || resultFrame.getResult() == null || !"TkErrorDescriptor".equals(resultFrame.getResultType())) {
            return new TkErrorDescriptor(
                    (error == null ? ValidityError.Generic : error).toString(),
                    null,
                    null);
        }

        TkErrorDescriptor errorDescriptor = GsonUtils.getInstance().getAdapter(TkErrorDescriptor.class)
                 .fromJsonTree(resultFrame.getResult());

        if(errorDescriptor == null){
            Log.e(LOG_TAG, "Failed to parse TkErrorDescriptor from result frame: " + resultFrame.getResult());
            return new TkErrorDescriptor(
                    (error == null ? ValidityError.Generic : error).toString(),
                    null,
                    null);
        }

        return errorDescriptor;
    }

    /**
     * Any parse error thrown here is caught in receiveFunc and turned into a
     * TransportProtocolError.
     */
    private static WebSocketRequestFrame parseMessage(String payload) {
        return GsonUtils.fromJson(payload, WebSocketRequestFrame.class);
    }

    @Override
    public Promise<String> relayAsync(HttpRequestInterceptor httpRequestInterceptor,
                                      AsyncClientServerDataConnection dataConnection,
                                      String url,
                                      Integer requestTimeoutMs,
                                      Action1<Float, RuntimeException> onProgress,
                                      CancellationToken cancellationToken) {

        // The internal source lets a failed response transmit cancel pending WebSocket receives
        // and transmits. The combined token fires on either the caller's or the internal
        // cancellation; connectAsync and transceiveAsync use only the caller's token.
        CancellationTokenSource internalCts = new CancellationTokenSource();
        CancellationToken combinedCancellationToken = CancellationTokens.any(cancellationToken, internalCts.getToken());

        return Async.first(() -> {
            HttpRequest wsConnectionRequest = new HttpRequest.Builder()
                    .setUri(url)
                    .build();

            // The interceptor wraps the factory only for this call; with no interceptor the plain
            // factory is used.
            AsyncWebSocketFactory actualWebSocketFactory = httpRequestInterceptor != null ?
                    HttpUtils.applyRequestInterceptor(webSocketFactory, httpRequestInterceptor) :
                    webSocketFactory;

            AsyncWebSocketConnection wsConnectionWithoutLogging = actualWebSocketFactory.create(wsConnectionRequest, requestTimeoutMs);

            // The logging wrapper is chosen once, when the connection is created; changing DEBUG
            // mid-relay does not affect it.
            return DEBUG ?
                WebSocketUtils.applyLogging(wsConnectionWithoutLogging) :
                    wsConnectionWithoutLogging;
        })
        .continueAsyncOnUi(wsConnection -> Async.firstAsync(() -> Async.whenAll(
                wsConnection.connectAsync(cancellationToken),
                dataConnection.connectAsync(cancellationToken))
        )
        .continueAsyncOnUi(connectResults -> {
            // Set only when a result frame arrives; it stays null if the backend closes the socket
            // first, which later leads to the IOException below.
            final Holder<WebSocketResultFrame> finalResultFrame = new Holder<>();
            // Null until the first data frame; afterwards it holds the newest sequence seen, and
            // lower numbers are ignored.
            final Holder<Integer> connectionSequenceNumber = new Holder<>();
            // When true, frames of the current sequence are skipped and progress is not reported
            // until a newer sequence number arrives.
            final Holder<Boolean> isBrokenConnection = new Holder<>(false);
            // A single cipher instance is re-keyed for each encrypted frame.
            final CipherAlgorithm cipherAlgorithm = CryptoAlgorithms.createCipherAlgorithm(SymmetricCipherAlgorithm.Aes);
            final MessageDigest messageDigest = MessageDigests.getInstance("SHA-256");
            // SHA-256 digest of the previous encrypted exchange; its first 16 bytes key the next
            // frame that carries no K0. Cleared when a new sequence starts.
            final Holder<byte[]> lastKeyMessageDigest = new Holder<>();
            // Wait times accumulate by subtracting the start time and adding the end time: a wait
            // from 1000 to 1250 ms adds -1000 + 1250 = 250.
            final Holder<Long> nfcWaitDuration = new Holder<>(0L);
            final Holder<Long> wsTxWaitDuration = new Holder<>(0L);
            final Holder<Long> wsRxWaitDuration = new Holder<>(0L);
            // Counted for the debug statistics; previewCount counts frames that carry a response
            // digest.
            final Holder<Integer> totalFrameCount = new Holder<>(0);
            final Holder<Integer> previewCount = new Holder<>(0);
            final long startTime = System.currentTimeMillis();

            // Receives one message with the combined token and times the wait. A null message
            // (socket closed) passes through as null and ends the loop; an unparsable one fails
            // with TransportProtocolError.
            Func<Promise<WebSocketRequestFrame>, RuntimeException> receiveFunc = () -> Async.firstAsync(() -> {
                wsRxWaitDuration.value -= System.currentTimeMillis();
                return wsConnection.receiveAsync(combinedCancellationToken);
            })
            .finallyOnUi(() -> wsRxWaitDuration.value += System.currentTimeMillis())
            .continueOnUi(message -> {
                if(message == null){
                    return null;
                }

                try {
                    return parseMessage(message);
                }
                catch(Exception ex)
                {
                    Log.e(LOG_TAG, "Couldn't parse received message.", ex);
                    throw buildException(ValidityError.TransportProtocolError, null);
                }
            });

            // Tail of the serial transmit chain. It starts as a completed promise, and each
            // response is appended, so frames leave in order even though receiving overlaps
            // transceiving.
            final Holder<Promise<Void>> asyncTxPromiseHolder = new Holder<>();
            // Holds a receive started early during the previous transceive. The loop takes it once
            // and clears it, so the same frame is never consumed twice.
            final Holder<Promise<WebSocketRequestFrame>> nextRequestFramePromiseHolder = new Holder<>();

            asyncTxPromiseHolder.value = Async.first();

            // The loop body handles one request frame per iteration and yields Continue or Break.
            return Async.firstWithAsyncStackTraceEnabled(false).continueAsyncOnUi(a -> Async.loopAsync(() -> {
                    Promise<WebSocketRequestFrame> nextRequestFramePromise = Async.firstAsync(() -> {
                        // Uses the prefetched receive if there is one, otherwise starts a new
                        // receive.
                        Promise<WebSocketRequestFrame> nextRequestFramePromiseTmp = nextRequestFramePromiseHolder.value;
                        nextRequestFramePromiseHolder.value = null;

                        if (nextRequestFramePromiseTmp == null) {
                            nextRequestFramePromiseTmp = receiveFunc.invoke();
                        }

                        return nextRequestFramePromiseTmp;
                    });

                    return nextRequestFramePromise
                        .continueAsyncOnUi(requestFrame -> {
                            // The backend closed the socket: end the loop without a result frame.
                            if (requestFrame == null) return Async.PromiseFromResult(LoopResult.Break);
                            // Progress is a fraction, so 0.425 is logged as "42.5".
                            Log.d(LOG_TAG, "Relay state '" + requestFrame.getWriteState() + "', progress: " +
                                    (requestFrame.getProgress() == null ? "n/a" : String.format("%.1f",requestFrame.getProgress() * 100F )));

                            // Progress is not reported while the current connection sequence is
                            // broken, nor for a frame without progress.
                            if(onProgress!=null && !isBrokenConnection.value && requestFrame.getProgress() != null) {
                                onProgress.invoke(requestFrame.getProgress());
                            }

                            // A result frame is stored and ends the loop; it is not transceived.
                            boolean terminateLoop = requestFrame instanceof WebSocketResultFrame;

                            if(terminateLoop) {
                                finalResultFrame.value = (WebSocketResultFrame) requestFrame;
                                return Async.PromiseFromResult(LoopResult.Break);
                            }
                            else {
                                // Every frame that is not a result frame is treated as a data
                                // request.
                                WebSocketDataRequestFrame dataRequestFrame = (WebSocketDataRequestFrame) requestFrame;

                                totalFrameCount.value++;

                                if(dataRequestFrame.getResponseDigest() != null){
                                    previewCount.value++;
                                }

                                // A different, higher sequence number starts a new sequence: it
                                // clears the broken flag and the digest chain. With the current
                                // sequence at 3, a frame with 2 gives 2 - 3 = -1 <= 0 and is
                                // ignored, while a frame with 4 is adopted.
                                if (connectionSequenceNumber.value == null ||
                                        dataRequestFrame.getConnSeq() != connectionSequenceNumber.value) {
                                    if (connectionSequenceNumber.value != null &&
                                            dataRequestFrame.getConnSeq() - connectionSequenceNumber.value <= 0){
                                        Log.w(LOG_TAG, "Frame from old connection sequence received. Ignoring.");
                                        return Async.PromiseFromResult(LoopResult.Continue);
                                    }

                                    connectionSequenceNumber.value = dataRequestFrame.getConnSeq();
                                    isBrokenConnection.value = false;
                                    lastKeyMessageDigest.value = null;
                                    Log.i(LOG_TAG, "New connection sequence no: " + dataRequestFrame.getConnSeq());
                                }

                                // After a digest mismatch or a transceive failure, the rest of
                                // that sequence is dropped without a response.
                                if (isBrokenConnection.value) {
                                    Log.i(LOG_TAG, "Frame from broken connection sequence received. Ignoring.");
                                    return Async.PromiseFromResult(LoopResult.Continue);
                                }

                                boolean dataIsEncrypted;
                                byte[] encryptionKey;

                                byte[] decryptedData;
                                try {
                                    // Decide which key to use and whether the received data is encrypted.
                                    if(dataRequestFrame.getK0() != null) {
                                        encryptionKey = dataRequestFrame.getK0();
                                    }
                                    else {
                                        byte[] lastKeyMessageDigestHash = lastKeyMessageDigest.value;
                                        encryptionKey = lastKeyMessageDigestHash == null ?
                                                null :
                                                Arrays.copyOfRange(lastKeyMessageDigestHash, 0, 16);
                                    }

                                    dataIsEncrypted = encryptionKey != null;

                                    if (dataIsEncrypted) {
                                        // Decrypt received data.
                                        cipherAlgorithm.setKey(encryptionKey);
                                        // Each encrypted frame is decrypted with a 16-byte
                                        // all-zero IV, so only the key differs between frames.
                                        cipherAlgorithm.setIv(new byte[16]);

                                        decryptedData = cipherAlgorithm.createDecrypter().doFinal(dataRequestFrame.getData(), 0, dataRequestFrame.getData().length);
                                    } else {
                                        decryptedData = dataRequestFrame.getData();
                                    }
                                }
                                catch(Exception ex)
                                {
                                    // A decryption failure rejects the loop, which ends the whole
                                    // relay after cleanup.
                                    return Async.PromiseFromException(ex);
                                }

                                // Set for IO failures, so the error is thrown only after the
                                // PermError response has been queued for the backend.
                                final Holder<ValidityError> transceiveError = new Holder<>();

                                // Transceive the data and already start receiving the next request frame.
                                nfcWaitDuration.value -= System.currentTimeMillis();

                                // An effectively final copy is needed for use inside the lambda.
                                final byte[] decryptedDataCopy = decryptedData;

                                // The transceive uses only the caller's token, so an internal
                                // cancellation does not interrupt an ongoing tag exchange.
                                Promise<byte[]> writePromise = Async.firstAsync(() -> dataConnection.transceiveAsync(decryptedDataCopy, cancellationToken))
                                        .finallyOnUi(() -> nfcWaitDuration.value += System.currentTimeMillis());

                                // Starts receiving the next frame while the tag is busy,
                                // overlapping WebSocket latency with the transceive; the next
                                // iteration picks it up from the holder.
                                nextRequestFramePromiseHolder.value = receiveFunc.invoke();

                                // Compute a digest out of the received and decrypted data
                                if (dataIsEncrypted) {
                                    // The chain digest is SHA-256(ciphertext || plaintext ||
                                    // response). The response is added below, and the next
                                    // iteration starts only after this one completes, so the
                                    // shared digest is never interleaved.
                                    messageDigest.reset();
                                    messageDigest.update(dataRequestFrame.getData());
                                    messageDigest.update(decryptedData);
                                }

                                return Async.firstAsync(() -> writePromise).continueOnUi(response -> {
                                    byte[] responseToCheck;

                                    // Complete the digest with the response if the data is encrypted.
                                    if (dataIsEncrypted) {
                                        // The finished digest is both the value that is checked
                                        // and the source of the next frame's key.
                                        responseToCheck = messageDigest.digest(response);
                                        lastKeyMessageDigest.value = responseToCheck;
                                    } else {
                                        responseToCheck = response;
                                    }

                                    // Compares the trailing bytes of the digest (or of the raw
                                    // response when unencrypted) with the expected digest. An
                                    // 8-byte expectation against a 32-byte digest checks bytes
                                    // 24..31. A response shorter than the expectation is used
                                    // whole and fails on length.
                                    if (dataRequestFrame.getResponseDigest() != null) {
                                        // Extract the trailing bytes to compare with the expected response digest.
                                        byte[] actualMac = Arrays.copyOfRange(
                                                responseToCheck,
                                                Math.max(0, responseToCheck.length - dataRequestFrame.getResponseDigest().length),
                                                responseToCheck.length);

                                        // Check the expected response digest.
                                        if (!Arrays.equals(dataRequestFrame.getResponseDigest(), actualMac)) {
                                            // A mismatch marks the sequence broken and tells the
                                            // backend, but the loop keeps running.
                                            Log.w(LOG_TAG, "Received unexpected response. Aborting current sequence.");
                                            isBrokenConnection.value = true;
                                            return new WebSocketResponseFrame(dataRequestFrame.getConnSeq(),
                                                    WebSocketResponseFrame.ResponseFrameState.UnexpectedResponse);
                                        }
                                    }

                                    // Build and return the response frame.
                                    return new WebSocketResponseFrame(dataRequestFrame.getConnSeq(), response);
                                })
                                .catchOnUi(ex -> {
                                    // Every transceive failure breaks the sequence. A temporarily
                                    // lost tag yields TempError and the loop goes on. An
                                    // IOException yields PermError and then fails the relay with
                                    // LockCommunicationError. Any other exception is rethrown and
                                    // ends the loop.
                                    Log.i(LOG_TAG, "Transceiving to tag failed. Marking connection as broken.");
                                    isBrokenConnection.value = true;
                                    Exception innerEx = ex.getSyncSrcException();

                                    if (innerEx instanceof TagTemporarilyLostException) {
                                        Log.i(LOG_TAG,  "Tag temporarily lost. Will allow to retry.", innerEx);
                                        return new WebSocketResponseFrame(dataRequestFrame.getConnSeq(),
                                                WebSocketResponseFrame.ResponseFrameState.TempError);
                                    }
                                    else if (innerEx instanceof IOException) {
                                        Log.d(LOG_TAG, "Couldn't transceive data; aborting", innerEx);
                                        transceiveError.value = ValidityError.LockCommunicationError;
                                        return new WebSocketResponseFrame(dataRequestFrame.getConnSeq(),
                                                WebSocketResponseFrame.ResponseFrameState.PermError);
                                    }

                                    throw ex;
                                })
                                .continueOnUi(responseFrame -> {
                                    // Appends this response to the transmit chain without waiting
                                    // for it; the chain is drained only after the loop ends. A
                                    // transmit failure cancels the internal token, which aborts
                                    // pending receives, and fails with NetworkRelatedError.
                                    asyncTxPromiseHolder.value = asyncTxPromiseHolder.value
                                            // build response message and transmit it; this must be serial to preserve message sequence!
                                            .continueOnUi(m -> buildResponseFrame(responseFrame))
                                            .continueAsyncOnUi(resp -> Async.firstAsync(() -> {
                                                wsTxWaitDuration.value -= System.currentTimeMillis();
                                                return wsConnection.transmitAsync(resp, combinedCancellationToken);
                                            })
                                            .finallyOnUi(() -> wsTxWaitDuration.value += System.currentTimeMillis())
                                            .catchOnUi(ex -> {
                                                internalCts.requestCancellation("Transmitting a response frame failed.");
                                                Log.d(LOG_TAG, "Couldn't transmit response frame via websocket.", ex.getSyncSrcException());
                                                throw buildException(ValidityError.NetworkRelatedError, null);
                                            }));

                                    // The loop continues without waiting for the transmit.
                                    return null;
                                })
                                .continueOnUi(o -> {
                                    // Thrown after queuing, so the backend still gets the
                                    // PermError frame before the relay fails.
                                    if (transceiveError.value != null) {
                                        throw buildException(transceiveError.value, null);
                                    }

                                    return LoopResult.Continue;
                                });
                            }
                        })
                        .continueOnUi(loopResult -> {
                            // Caller cancellation is checked only between iterations; Break passes
                            // through even if cancellation has been requested.
                            if (loopResult == LoopResult.Continue) {
                                cancellationToken.throwIfCancellationRequested();
                            }

                            return loopResult;
                        });
                    }))
                    .finallyAsyncOnUi(() -> asyncTxPromiseHolder.value)
                    .continueOnUi(o -> finalResultFrame.value)
                    .finallyOnUi(() ->{
                        // Logged after the transmit chain has drained, so the TX time includes
                        // every queued response.
                        if(DEBUG) {
                            Log.d(LOG_TAG, "Relay statistics:\n" +
                                    String.format("        overall duration:     %d ms\n", System.currentTimeMillis() - startTime) +
                                    String.format("        WS RX waiting time:   %d ms\n", wsRxWaitDuration.value) +
                                    String.format("        WS TX waiting time:   %d ms\n", wsTxWaitDuration.value) +
                                    String.format("        NFC/BLE waiting time: %d ms\n", nfcWaitDuration.value) +
                                    String.format("        Frames with preview/Total frames: %d/%d", previewCount.value, totalFrameCount.value));
                        }
                    });
        })
        .finallyAsyncOnUi(() -> Async.whenAll(Async.firstAsync(() -> wsConnection.disconnectAsync())
                    .continueOnUi(closeStatus -> {
                        // Some disconnects report no close status, so null is handled.
                        if (closeStatus != null) {
                            Log.d(LOG_TAG, "wbesocket disconnected with code " + closeStatus.getCode() + ", reason '" + closeStatus.getReason() + "'.");
                        } else {
                            Log.d(LOG_TAG, "wbesocket disconnected without code.");
                        }

                        return null;
                    })
                    .catchOnUi(ex -> {
                        // Disconnect errors are swallowed so that cleanup never replaces the
                        // relay's own result or error; both closes run in parallel.
                        Log.e(LOG_TAG, "couldn't disconnect websocket connection");
                        return null;
                    }),

                Async.firstAsync(() -> dataConnection.closeAsync())
                    .catchOnUi(ex -> {
                        Log.e(LOG_TAG, "couldn't disconnect data connection");
                        return null;
                    }))
                .asVoid()))
        .continueOnUi(resultFrame -> {
            // Reached when the backend closed the socket without sending a result frame.
            if(resultFrame == null) {
                throw new IOException("Didn't receive result frame.");
            }

            // Any result code other than exactly "Ok" becomes a server-side error, using the
            // server's descriptor when one is present.
            if(!"Ok".equals(resultFrame.getResultCode())) {
                throw buildException(ValidityError.ServerSideError, resultFrame);
            }

            // An absent or JSON-null result gives null; otherwise the JSON value is returned as a
            // string.
            return resultFrame.getResult() == null ||
                    resultFrame.getResult().isJsonNull() ?
                null :
                resultFrame.getResult().getAsString();
        });
    }
}
