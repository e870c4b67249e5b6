package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

/**
 * Implements the Tapkey BLE transport protocol.
 */
public class TkBleTransport implements AsyncDataConnection
{
    /** Frame format:
    * Every frame ends with a two byte header.
    *
    * The second last byte holds the ID of the frame itself:
    * most significant bit requests confirmation from the peer
    * remaining bits hold the frame ID, or 0x7F if the frame carries no payload
    *
    * The last byte acknowledges the frames received from the peer:
    * most significant bit indicates that package loss was detected
    * remaining bits hold the ID of the last frame received
    *
    * The last byte of a control frame contains 0xFF.
    */

    // Application level line parameters. This information is included in first back and forth
    // packages to inform peer on supported protocol version and frame size.

    /**
    * Header control frame indicator. This is the last byte of a control frame.
    */
    private static final byte TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR = (byte)0xFF;

    private static final byte TK_BLE_TRANSPORT_VERSION = 0x02;                  // Negotiation feature.

    /**
    * The minimum lengths for each frame. Every frame must have a two byte header.
    */
    private static final int FRAME_HEADER_SIZE = 2;


    /**
     * This bit sits in the last byte (the ack byte), while the next flag is the same bit in the
     * second-last byte (the frame ID byte).
     */
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss = 0x80;
    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation = 0x80;


    private static final int TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask = 0x7F;

    private static final int TK_BLE_TRANSPORT_INVALID_FRAMEID = 0x7F;
    private static final int TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS = 0x7F;


    private static final byte TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES = 0x3F;
    private static final byte TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES = 0x06;

    /**
     * Default window size.
     */
    private static final byte TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES = 0x10;
    private static final byte TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect = 0x01;
    private static final byte TK_BLE_CONTROL_FRAME_TYPE_Hello = 0x01;


    private static int TK_BLE_TRANSPORT_NEXT_FRAME_ID(int current)
    {
        // IDs run from 0 to 0x7E and wrap, so 0x7F is never produced and stays free to mark a
        // frame without payload. For example, 0x7E is followed by 0.
        return (current + 1) % (TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS);
    }

    /**
     * Gives the forward distance from other to current, modulo 0x7F. For example, current 2 and
     * other 125 gives 2 + 127 - 125 = 4.
     */
    private static int TK_BLE_TRANSPORT_FRAMEID_MINUS(int current, int other)
    {
        if (current >= other)
        {
            return current - other;
        }
        else
        {
            return current + TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS - other;
        }
    }

    private static boolean TK_BLE_TRANSPORT_IS_IN_WINDOW(int last, int new_, int window_size)
    {
        // An ID below last is treated as having wrapped. For example, last 120 and new 3 becomes
        // 130, which is within a window of 63 (limit 183).
        int new_delta = new_ + ((new_ < last) ? TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS : 0);

        // Returns false only when new is more than window_size IDs ahead of last after unwrapping.
        // An ID equal to last counts as in the window.
        if (new_delta > last + window_size)
        {
            return false;
        }

        return true;
    }

    /** Checks whether {@code value} is within {@code rangeStart} (inclusive) and {@code rangeEnd} (exclusive), taking wrap-around into account. */
    static boolean tkBleTrans_isBetweenFrameIds(int rangeStart, int rangeEnd, int value)
    {
        // For example, range 120..5 becomes 120..132, and value 2 becomes 129, so it lies inside.
        if (rangeEnd < rangeStart)
        {
            rangeEnd += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
        }

        if (value < rangeStart)
        {
            value += TK_BLE_TRANSPORT_MAXNOF_FRAMEIDS;
        }

        return rangeStart <= value && value < rangeEnd;
    }

    private static final String LOG_TAG = "TkBleTransport";

    private final AsyncIoConnection innerConnection;
    private final int suggestedWindowSizeNofFrames;

    /**
     * Buffers incoming frames until they're processed.
     */
    private final AsyncQueue<byte[]> rxInFramesQueue = new AsyncQueue<>();

    /**
     * Buffers the payloads of received frames until they are returned to the caller.
     */
    private final Queue<byte[]> rxOutBuffer = new ArrayDeque<>();

    /**
     * Used until a version 2+ peer's frame size is adopted, which only happens once all sent bytes
     * are acknowledged.
     */
    private int currentMaxFrameSize = 20;   // default BLE frame size
    private HelloFrameData peerParameters = null;
    private int currentWindowSizeNofFrames = -1;

    private int lastTransmittedFrameNo;
    private int lastReceivedFrameNo;

    /**
     * Read timeout is applied to each wait for an incoming frame. Write timeout is applied to each
     * single frame transmit.
     */
    private long readTimeoutMs = 750;
    private long writeTimeoutMs = 2000;

    /**
     * Flag that is set on connection loss. Non-null while {@code transmitReceiveAsync} is running.
     */
    private Holder<Boolean> pendingTransmitReceiveConnectionLost;

    /** Registration for connection-lost notifications. */
    private ObserverRegistration connectionLostListenerRegistration;
    /** Registration for data received notifications */
    private ObserverRegistration dataReceivedListenerRegistration;

    private enum ConnectionState
    {
        NotConnected,
        Connecting,
        Connected
    }

    private ConnectionState connectionState = ConnectionState.NotConnected;


    public TkBleTransport(AsyncIoConnection connection, int suggestedWindowSizeNofFrames)
    {
        // The suggested window must be between 1 and 0x3F frames, the largest window this class
        // will accept from a peer.
        if (suggestedWindowSizeNofFrames <= 0 || suggestedWindowSizeNofFrames > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
        {
            throw new IllegalArgumentException();
        }

        this.innerConnection = connection;
        this.suggestedWindowSizeNofFrames = suggestedWindowSizeNofFrames;
    }

    private void cleanup()
    {
        if (connectionLostListenerRegistration != null)
        {
            connectionLostListenerRegistration.close();
            connectionLostListenerRegistration = null;
        }
        if (dataReceivedListenerRegistration != null)
        {
            dataReceivedListenerRegistration.close();
            dataReceivedListenerRegistration = null;
        }

        rxInFramesQueue.clearAndCancelPending();
    }

    /**
     * Decodes Hello frame.
     *
     * @return Decoded parameters, or {@code null} if the frame does not appear to be compatible with this implementation.
     * @throws IOException If a parsing error occurred.
     */
    private static HelloFrameData decodeHelloFrame(byte[] frame, boolean checkTkmDetectedFlag) throws IOException
    {
        // A null frame yields null, and a header-only frame is taken as version 1 with a 20-byte
        // frame and a 16-frame window.
        if (frame == null)
        {
            return null;
        }
        else if (frame.length == FRAME_HEADER_SIZE)
        {
            // Legacy implementations send a header-only frame.
            return new HelloFrameData(1, 20, TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES);
        }

        // The minimum is type, version and two frame-size bytes, followed by the two-byte header.
        if (frame.length < 4 + FRAME_HEADER_SIZE)
        {
            Log.i(LOG_TAG, "Unexpected hello response length.");
            return null;
        }

        if (frame[frame.length - 1] != TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR)
        {
            Log.i(LOG_TAG, "Unexpected hello response indicator.");
            return null;
        }

        // During negotiation the peer's reply must have a zero flag byte. A Hello arriving inside
        // a transfer must have it set.
        boolean tkmFlagSet = frame[frame.length - 2] != 0;
        if (tkmFlagSet != checkTkmDetectedFlag)
        {
            // Flags must be set exactly if they are expected.
            Log.i(LOG_TAG, "Unexpected hello response flags.");
            return null;
        }

        if (frame[0] != TK_BLE_CONTROL_FRAME_TYPE_Hello)
        {
            Log.i(LOG_TAG, "Unexpected hello response message type.");
            return null;
        }

        byte version = frame[1];
        // Versions 1 and below throw instead of returning null, which aborts negotiation rather
        // than retrying.
        if (version <= 1)
        {
            // This implementation does not support versions prior to 2.
            throw new IOException();
        }

        // The frame size is little-endian. For example, bytes 0x00, 0x01 give 256.
        int maxFrameSize = (0xFF & (int)frame[2]) + ((0xFF & (int)frame[3]) << 8);
        if (maxFrameSize < 20)
        {
            // Value must be at least 20.
            throw new IOException();
        }

        int windowSize = TK_BLE_TRANSPORT_DEFAULT_WINDOW_SIZE_NOF_FRAMES;
        // The window byte is present only when the frame is longer than 6 bytes. It is clamped to
        // the range 1..0x3F.
        if (4 < frame.length - FRAME_HEADER_SIZE)
        {
            // Window size is optional for backwards compatibility.
            windowSize = (0xFF & (int)frame[4]);

            if (windowSize < 1)
            {
                windowSize = 1;
            }

            if (windowSize > TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES)
            {
                windowSize = TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES;
            }
        }

        return new HelloFrameData(version, maxFrameSize, windowSize);
    }

    private byte[] encodeHelloControlFrame(HelloFrameData helloFrameData, boolean requestConfirmation)
    {
        byte[] frame = new byte[7];

        frame[0] = TK_BLE_CONTROL_FRAME_TYPE_Hello;
        frame[1] = (byte)helloFrameData.getVersion();
        // Written little-endian, so 65535 goes out as 0xFF 0xFF.
        frame[2] = (byte)(helloFrameData.getWillAcceptMaxFrameSize() & 0xFF);
        frame[3] = (byte)((helloFrameData.getWillAcceptMaxFrameSize() >> 8) & 0xFF);
        // Truncated to a byte. This holds for any window up to 0x3F.
        frame[4] = (byte)(helloFrameData.getWindowSizeNofFrames());

        // byte 5 holds frame status information:
        frame[5] = requestConfirmation
                   ? (byte)(TK_BLE_TRANSPORT_NEXT_FRAME_ID(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo))
                            | TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation)
                   : 0;

        // last byte represents the frame end:
        frame[6] = TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR;

        return frame;
    }

    /**
     * Returns the maximum number of payload bytes for this connection, taking the header
     * into account.
     */
    private int getFrameMaxPayloadSize()
    {
        // For example, a 20-byte frame carries 18 payload bytes.
        return currentMaxFrameSize - FRAME_HEADER_SIZE;
    }

    private Promise<Void> negotiateParametersAsync(CancellationToken ct)
    {
        // Hello is resent after every read timeout or frame that is not a Hello reply, with no
        // retry limit. Only cancellation or a decode error ends the loop early.
        return Async.loopAsync(() -> Async.firstAsync(() ->
            // send negotiation command
            innerConnection.transmitAsync(encodeHelloControlFrame(new HelloFrameData(
                TK_BLE_TRANSPORT_VERSION, 65535,
                suggestedWindowSizeNofFrames), true), ct)).continueAsyncOnUi(ignored ->

            rxInFramesQueue.dequeueAsync(readTimeoutMs, ct)
        ).continueOnUi((response) ->
            {
                if (response == null || response.value == null)
                {
                    // Timeout; send hello again.
                    return LoopResult.Continue;
                }

                ct.throwIfCancellationRequested();

                peerParameters = decodeHelloFrame(response.value, false);
                if (peerParameters == null)
                {
                    // Not a Hello reply; send hello again.
                    return LoopResult.Continue;
                }

                // The peer's window size replaces the suggested one for all later transfers.
                currentWindowSizeNofFrames = peerParameters.getWindowSizeNofFrames();
                return LoopResult.Break;
            }
        ));
    }

    /**
     * Implements the actual transmission / reception of a message.
     *
     * @param message The message to send to the peer, or {@code null} in receive-only operation. Empty messages (length 0) are not allowed
     * @return The response received from the peer, or {@code null} in send-only operation.
     */
    private Promise<byte[]> transmitReceiveAsync(byte[] message, boolean waitForResponse, CancellationToken ct)
    {
        if (message != null && message.length == 0)
        {
            // Don't allow empty messages, since the only way to deal with them would
            // be to transmit a single frame header.
            return Async.PromiseFromException(new IllegalArgumentException());
        }

        // Only one transfer may run at a time. The connection-lost holder doubles as the marker
        // for the running operation.
        if (pendingTransmitReceiveConnectionLost != null)
        {
            return Async.PromiseFromException(new IllegalStateException("operation already pending"));
        }

        if (connectionState != ConnectionState.Connected)
        {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        // return data that was already received.
        if (waitForResponse)
        {
            // Payloads buffered by an earlier operation are returned one per call before anything
            // is sent.
            byte[] response = rxOutBuffer.poll();
            if (response != null)
            {
                return Async.PromiseFromResult(response);
            }
        }

        // Set when the connection is lost during this operation.
        final Holder<Boolean> connectionLost = pendingTransmitReceiveConnectionLost = new Holder<>(false);

        int messageSize = message != null ? message.length : 0;
        // This offset assumes every acknowledged frame carried a full payload. A short last frame
        // makes it overshoot, which the >= comparisons tolerate.
        final Holder<Integer> nextUnAckedFrameOffset = new Holder<>(0);
        final Holder<Integer> nextUnAckedFrameID = new Holder<>(TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo));

        final Holder<Integer> lastTransmitedMessageOffset = new Holder<>(0);
        // Highest message offset ever sent. Once it equals the acknowledged offset, nothing is in
        // flight.
        final Holder<Integer> maxLastTransmitedMessageOffsetLong = new Holder<>(0);
        final Holder<Integer> transmitedSinceAckFrameCount = new Holder<>(0);

        // Receive-only calls start with writing done, and send-only calls start with reading done.
        final Holder<Boolean> readCompleted = new Holder<>(!waitForResponse);
        final Holder<Boolean> writeCompleted = new Holder<>(message == null || messageSize == 0);

        return Async.firstWithAsyncStackTraceEnabled(false).continueAsyncOnUi(ignored -> Async.loopAsync(() ->
        {
            Holder<Boolean> retransmitRequested = new Holder<>(false);
            Holder<Boolean> requestAck = new Holder<>(false);

            int nofFramesNotYetAckedInThisSendRun;

            // Determine whether another frame can be sent right now.
            // Frame must not be sent if window size limit is exceeded
            // or if all bytes have been sent already.
            nofFramesNotYetAckedInThisSendRun =
               TK_BLE_TRANSPORT_FRAMEID_MINUS(
                          TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                          nextUnAckedFrameID.value);

            // When receiving is needed, the loop waits up to the read timeout. Otherwise the queue
            // is polled with timeout 0 so sending is not delayed.
            boolean needToRecv = (message == null ||
                                  nofFramesNotYetAckedInThisSendRun >= currentWindowSizeNofFrames ||
                                  lastTransmitedMessageOffset.value >= messageSize);

            return Async.firstAsync(() -> {
                if (connectionLost.value)
                {
                    return Async.PromiseFromException(new ConnectionLostException());
                }

                return this.rxInFramesQueue.dequeueAsync(needToRecv ? readTimeoutMs :0, ct)
                        .catchOnUi((ex) -> {
                            if (connectionLost.value)
                            {
                                // connection-lost handler does not take ct into account, so it may trigger while
                                // cancellation is actually requested.
                                throw new ConnectionLostException();
                            }

                            throw ex;
                        });
            }).continueAsyncOnUi(frame ->
            {
                // A null result means no frame arrived within the timeout.
                if (frame != null)
                {
                    int frameSize = frame.value.length;
                    byte[] buffer = frame.value;

                    if (frameSize < FRAME_HEADER_SIZE)
                    {
                        throw new IOException();
                    }

                    int peerStatusHeaderIdx = frameSize - 2;
                    int peerFrameIdHeader = 0xFF & (int) buffer[peerStatusHeaderIdx];

                    int peerAckHeader = (0xFF & (int) buffer[frameSize -1]);
                    int peerMessageFrameID = peerAckHeader & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

                    // A last byte of 0xFF marks a control frame, even inside a data exchange.
                    if (peerAckHeader == (0xFF & TK_BLE_TRANSPORT_HEADER_CONTROL_FRAME_INDICATOR))
                    {
                        // This is a control frame (even though it is in an I-Frame).

                        if (peerFrameIdHeader != 0)
                        {
                            // Try parsing a Hello
                            HelloFrameData peerParameters = decodeHelloFrame(buffer, true);
                            // A Hello received mid-transfer re-negotiates. It is answered without
                            // a confirmation request, and the frame is not handled as data.
                            if (peerParameters != null)
                            {
                                // Adopt the peer's parameters.
                                this.peerParameters = peerParameters;
                                currentWindowSizeNofFrames = peerParameters.getWindowSizeNofFrames();

                                // Reply with our own Hello message.
                                byte[] replyFrame = encodeHelloControlFrame(new HelloFrameData(
                                    TK_BLE_TRANSPORT_VERSION, 0xFFFF,
                                    suggestedWindowSizeNofFrames), false);
                                retransmitRequested.value = false;
                                return this.innerConnection.transmitAsync(replyFrame, ct);
                            }
                        }
                    }
                    else if (peerMessageFrameID != TK_BLE_TRANSPORT_INVALID_FRAMEID)
                    {
                        // Only acks for IDs sent but not yet acknowledged advance the window. For
                        // example, with unacked 10, next-to-send 15 and ack 12, three frames are
                        // confirmed and unacked becomes 13.
                        if (tkBleTrans_isBetweenFrameIds(nextUnAckedFrameID.value, TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                                peerMessageFrameID))
                        {
                            // When new frame was acknowledged increase last acknowledged frame boundery
                            int nofAckedFrames = TK_BLE_TRANSPORT_FRAMEID_MINUS(peerMessageFrameID, nextUnAckedFrameID.value) + 1;
                            nextUnAckedFrameID.value = TK_BLE_TRANSPORT_NEXT_FRAME_ID(peerMessageFrameID);
                            // Because of this multiplication, the payload size must not change
                            // while frames are in flight.
                            nextUnAckedFrameOffset.value += nofAckedFrames * getFrameMaxPayloadSize();

                            // On reported loss, sending rewinds to the frame after the
                            // acknowledged one and the confirmation counter restarts.
                            if ((peerAckHeader & TK_BLE_TRANSPORT_HEADER_FLAG_DetectedPackageLoss) != 0)
                            {
                                // Detected package loss.
                                lastTransmittedFrameNo = peerMessageFrameID;
                                lastTransmitedMessageOffset.value = nextUnAckedFrameOffset.value;
                                transmitedSinceAckFrameCount.value = 0;

                                Log.i(LOG_TAG, "Peer detected package loss after frame " + peerMessageFrameID + "; retransmitting.");
                            }
                        }
                        else
                        {
                            // Acks up to 0x3F IDs behind the window are stale duplicates and are
                            // dropped silently. Anything else is logged.
                            int minId = TK_BLE_TRANSPORT_FRAMEID_MINUS(nextUnAckedFrameID.value, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES);
                            int maxId = nextUnAckedFrameID.value;

                            if (!tkBleTrans_isBetweenFrameIds(minId, maxId, peerMessageFrameID))
                            {
                                // ACK in the future, package ignored.
                                // A peer should not send ACKs for messages which were not yet sent (and cannot receive
                                // a response while not having sent anything).
                                Log.d(LOG_TAG, "Peer confirmed unexpected frame ID; expected between " + minId + " and " + maxId + " but received " + peerMessageFrameID + "; ignoring.");
                            }
                        }
                    }

                    int messageFrameNo = peerFrameIdHeader & TK_BLE_TRANSPORT_HEADER_FLAG_FrameIdMask;

                    if (messageFrameNo != TK_BLE_TRANSPORT_INVALID_FRAMEID)
                    {
                        int expectedChunkNo = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);
                        // The peer's 0x80 bit forces a reply frame this round, even when there is
                        // nothing to send.
                        retransmitRequested.value = (peerFrameIdHeader & TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation) != 0;

                        // Only the next in-order frame is kept. Out-of-order frames are never
                        // buffered, and each kept payload is delivered as its own result.
                        if (messageFrameNo == expectedChunkNo)
                        {
                            rxOutBuffer.add(Arrays.copyOfRange(buffer, 0, buffer.length - FRAME_HEADER_SIZE));
                            lastReceivedFrameNo = messageFrameNo;

                            readCompleted.value = true;
                            requestAck.value = false;
                        }
                        else if (TK_BLE_TRANSPORT_IS_IN_WINDOW(lastReceivedFrameNo, messageFrameNo, TK_BLE_TRANSPORT_MAX_WINDOW_SIZE_NOF_FRAMES))
                        {
                            requestAck.value = true;
                            retransmitRequested.value = true;

                            Log.i(LOG_TAG, "Packages lost, retransmitting; expected " + expectedChunkNo + ", received " + messageFrameNo + ".");
                        }
                        else
                        {
                            Log.i(LOG_TAG, "Received unexpected frame ID; ignoring; expected " + expectedChunkNo + ", received " + messageFrameNo + ".");
                        }
                    }
                    else if (frameSize != FRAME_HEADER_SIZE)
                    {
                        // Control frames are sent with no payload.
                        throw new IOException();
                    }
                }
                else
                {
                    int expectedChunkNo = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastReceivedFrameNo);

                    if (needToRecv) // only a timeout if a frame was expected
                    {
                        // A timeout with unacknowledged data rewinds to the last acknowledged
                        // frame and shrinks the window, never below 6. For example, 16 goes to 12,
                        // then 9, then 6.
                        if (lastTransmitedMessageOffset.value > nextUnAckedFrameOffset.value)
                        {
                            //timeout
                            lastTransmittedFrameNo = TK_BLE_TRANSPORT_FRAMEID_MINUS(nextUnAckedFrameID.value, 1);
                            lastTransmitedMessageOffset.value = nextUnAckedFrameOffset.value;

                            // Reduce the window size by 25%. This may slow down the communication for a while.
                            transmitedSinceAckFrameCount.value = 0;
                            currentWindowSizeNofFrames = Math.max((currentWindowSizeNofFrames * 3) / 4, TK_BLE_TRANSPORT_MIN_WINDOW_SIZE_NOF_FRAMES);
                            Log.i(LOG_TAG, "Receive timeout while expecting frame " + expectedChunkNo + ". Requesting retransmission. New window size: " + currentWindowSizeNofFrames + " frames");
                        }
                        else
                        {
                            Log.i(LOG_TAG, "Receive timeout while expecting frame " + expectedChunkNo + ".");
                        }
                    }
                }

                // In receive-only mode a frame is sent only when a reply is required.
                if (retransmitRequested.value == false && lastTransmitedMessageOffset.value >= messageSize)
                {
                    // Nothing left to do
                    return Async.first();
                }

                // The frame size is changed only when everything sent is acknowledged, keeping the
                // offset arithmetic valid. It is changed only for peers of version 2 or higher.
                if (Objects.equals(maxLastTransmitedMessageOffsetLong.value, nextUnAckedFrameOffset.value) &&
                    peerParameters != null && peerParameters.getVersion() >= 2)
                {
                    // Bandwidth increase.
                    int peerMaxFrameSize = this.peerParameters.getWillAcceptMaxFrameSize();
                    int myMaxFrameSize = this.innerConnection.getMaxFrameSize();
                    // Always choose minimum as maximum frame size
                    currentMaxFrameSize = Math.min(myMaxFrameSize, peerMaxFrameSize);
                }

                // Send a frame if there's bytes left to send / resend.
                // Otherwise, just send a reply to the frame we received (or, rather, to whichever frame
                // we consider "last" on our side). This is used to confirm a received message, but may
                // also be sent if neither side has data to send ATM.
                int maxSendBytesLong = Math.min(
                        getFrameMaxPayloadSize(), lastTransmitedMessageOffset.value < messageSize ? messageSize - lastTransmitedMessageOffset.value : 0);

                int nofFramesNotYetAcked = TK_BLE_TRANSPORT_FRAMEID_MINUS(
                          TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo),
                          nextUnAckedFrameID.value);

                // With a full window, only a header frame carrying the current ack goes out.
                if (nofFramesNotYetAcked >= currentWindowSizeNofFrames)
                {
                    Log.d(LOG_TAG, "Window size limit reached; pausing.");
                    maxSendBytesLong = 0;
                }

                // The header goes in the last two bytes, after the payload.
                byte[] txFrame = new byte[maxSendBytesLong + FRAME_HEADER_SIZE];
                int lastChunkToAck = lastReceivedFrameNo;

                if (requestAck.value)
                {
                    lastChunkToAck |= TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation;
                }

                int mine = TK_BLE_TRANSPORT_INVALID_FRAMEID;

                if (maxSendBytesLong == 0)
                {
                    // nothing to send; confirm incoming frame.
                    mine = TK_BLE_TRANSPORT_INVALID_FRAMEID;
                }
                else
                {
                    int nextMsgChunkToTransmit = TK_BLE_TRANSPORT_NEXT_FRAME_ID(lastTransmittedFrameNo);

                    /** Confirmation is requested after this fraction of the window size. */
                    final int confirmationRate = 2;

                    /** Indicator that lets the other end know that it should immediately
                     * confirm our current transmission. */
                    boolean frameConfirmationRequested = false;

                    // Confirmation is requested after half a window of frames and on the final
                    // chunk. For example, a window of 16 asks every 8 frames.
                    if (transmitedSinceAckFrameCount.value >= currentWindowSizeNofFrames / confirmationRate || lastTransmitedMessageOffset.value + maxSendBytesLong >= message.length)
                    {
                        // The current window size is used to determine the nof frames that
                        // may be sent before acknowledging.
                        frameConfirmationRequested = true;
                        transmitedSinceAckFrameCount.value = 1;
                    }
                    else
                    {
                        transmitedSinceAckFrameCount.value = transmitedSinceAckFrameCount.value + 1;
                    }


                    // copy next payload
                    System.arraycopy(
                            message, lastTransmitedMessageOffset.value, txFrame, 0, maxSendBytesLong);

                    mine = nextMsgChunkToTransmit;

                    lastTransmittedFrameNo = nextMsgChunkToTransmit;

                    lastTransmitedMessageOffset.value += maxSendBytesLong;
                    maxLastTransmitedMessageOffsetLong.value = Math.max(lastTransmitedMessageOffset.value, maxLastTransmitedMessageOffsetLong.value);

                    if (frameConfirmationRequested)
                    {
                        mine |= TK_BLE_TRANSPORT_HEADER_FLAG_RequestConfirmation;
                    }

                    writeCompleted.value = writeCompleted.value || lastTransmitedMessageOffset.value >= messageSize;
                }

                // The second last byte of any frame - no matter whether control or I-frame - is
                // a frame counter (perhaps with the confirmation request indicator).
                // This frame just might not have a counter / not send any other data at this point
                // (in this case, the counter byte contains 0x7F).
                txFrame[txFrame.length - 2] = (byte)mine;

                txFrame[txFrame.length - 1] = (byte)lastChunkToAck;

                // Each frame's write is limited by writeTimeoutMs as well as by ct.
                return this.innerConnection.transmitAsync(txFrame, CancellationTokens.withTimeout(ct, (int)writeTimeoutMs));
            }).continueOnUi((res) -> {
                // Continue looping until the incoming message has been received and all outgoing bytes have been acknowledged.
                if (readCompleted.value && nextUnAckedFrameOffset.value >= messageSize)
                {
                    return LoopResult.Break;
                }

                ct.throwIfCancellationRequested();

                return LoopResult.Continue;
            }).catchOnUi((ex) -> {
                // Connection-lost may be triggered while cancellation is requested.
                Exception syncSrcException = ex instanceof AsyncException ? ((AsyncException) ex).getSyncSrcException() :ex;

                // Connection loss or cancellation after both directions have finished counts as
                // success.
                if (syncSrcException instanceof ConnectionLostException || syncSrcException instanceof CancellationException)
                {
                    // Reading and writing have both been completed already.
                    if (readCompleted.value && writeCompleted.value)
                    {
                        return LoopResult.Break;
                    }
                }

                // Propagate any other exceptions.
                throw ex;
            });
        }).continueOnUi(done -> {
            if (!waitForResponse)
            {
                return null;
            }

            // Returns the oldest buffered payload, which may predate this call's frames.
            return rxOutBuffer.remove();
        }).finallyOnUi(() -> {
            // Marks the holder so late callbacks fail fast, and clears the pending marker so the
            // next operation can start.
            connectionLost.value = true;
            this.pendingTransmitReceiveConnectionLost = null;
        }));
    }

    @Override
    public Promise<Void> closeAsync()
    {
        // The disconnect byte is sent only if negotiation had reached Connected. It is limited to
        // 500 ms plus a 50 ms flush delay.
        boolean wasConnected = connectionState == ConnectionState.Connected;

        connectionState = ConnectionState.NotConnected;
        cleanup();

        Promise<Void> closePrevConnPromise;

        if (wasConnected)
        {
            CancellationToken ct = CancellationTokens.fromTimeout(500);

            closePrevConnPromise = this.innerConnection.transmitAsync(new byte[] { TK_BLE_TRANSPORT_SIMPLE_CONTROL_CMD_Disconnect }, ct)
                .continueAsyncOnUi(ignored ->
                    // give some time for the buffers to be flushed.
                    Async.delayAsync(50, ct)
                ).catchOnUi((ex) -> {
                    // We're disconnecting anyway, so we don't care if this failed.
                    Log.i(LOG_TAG, "Couldn't send disconnect frame to BLE peer. " + ex.getMessage());

                    // Send failures are logged and swallowed, so the inner connection is always
                    // closed.
                    return null;
                });
        }
        else
        {
            closePrevConnPromise = Async.first();
        }

        return closePrevConnPromise.continueAsyncOnUiWithAsyncResult(ignored -> this.innerConnection.closeAsync());
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken ct)
    {
        // Connecting is allowed only from NotConnected. Close first to reconnect.
        if (connectionState != ConnectionState.NotConnected)
        {
            return Async.PromiseFromException(new IllegalStateException("already connected"));
        }

        // Observers are registered once per connection. cleanup removes them, so a reconnect
        // registers them again.
        if (connectionLostListenerRegistration == null)
        {
            connectionLostListenerRegistration = this.innerConnection.getOnConnectionLost().addObserver(aVoid ->
            {
                // Called when disconnect occurs without applications knowledge.
                if (pendingTransmitReceiveConnectionLost != null)
                {
                    pendingTransmitReceiveConnectionLost.value = true;
                    // pendingTransmitReceiveConnectionLost can be reset by the transmitReceiveAsync function.
                }

                connectionState = ConnectionState.NotConnected;

                cleanup();
            });
        }

        if (dataReceivedListenerRegistration == null)
        {
            dataReceivedListenerRegistration = this.innerConnection.getOnDataReceived().addObserver(data ->
            {
                // ignore call if we already shut down the connection.
                if (connectionState == ConnectionState.NotConnected)
                {
                    return;
                }

                rxInFramesQueue.enqueue(data);
            });
        }

        peerParameters = null;
        lastTransmittedFrameNo = lastReceivedFrameNo = 0;

        connectionState = ConnectionState.Connecting;

        // connect and negotiate parameters
        return Async.firstAsync(() -> this.innerConnection.connectAsync(ct))
                .continueAsyncOnUi((ignored) ->
        {
            // Any failure during connect or negotiation closes the transport and rethrows the
            // original exception.
            connectionState = ConnectionState.Connected;
            return negotiateParametersAsync(ct);
        }).catchAsyncOnUi((ex) ->
            closeAsync().continueOnUi((ignored) -> {throw ex;})
        );
    }

    @Override
    public Promise<byte[]> receiveAsync(CancellationToken ct)
    {
        return transmitReceiveAsync(null, true, ct);
    }

    public void setReadTimeoutMs(long readTimeoutMs)
    {
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     *
     * @param writeTimeoutMs The timeout for writing a single frame. Note that the passed {@code CancellationToken} may
     *                       expire sooner if it has a smaller timeout set.
     */
    public void setWriteTimeoutMs(long writeTimeoutMs)
    {
        this.writeTimeoutMs = writeTimeoutMs;
    }

    public Promise<byte[]> transceiveAsync(byte[] message, CancellationToken ct)
    {
        return transmitReceiveAsync(message, true, ct);
    }

    @Override
    public Promise<Void> transmitAsync(byte[] message, CancellationToken ct)
    {
        return transmitReceiveAsync(message, false, ct).asVoid();
    }

    /**
     * The parameters negotiated during the hello message exchange.
     *
     * BLE transport implementations v1 do not support parameter negotiation.
     */
    private static class HelloFrameData
    {
        private final int version;
        private final int willAcceptMaxFrameSize;
        private final int windowSizeNofFrames;

        public HelloFrameData(int version, int willAcceptMaxFrameSize, int windowSizeNofFrames)
        {
            this.version = version;
            this.willAcceptMaxFrameSize = willAcceptMaxFrameSize;
            this.windowSizeNofFrames = windowSizeNofFrames;
        }

        public int getVersion()
        {
            return this.version;
        }

        public int getWillAcceptMaxFrameSize()
        {
            return this.willAcceptMaxFrameSize;
        }

        public int getWindowSizeNofFrames() { return this.windowSizeNofFrames; }
    }

}
