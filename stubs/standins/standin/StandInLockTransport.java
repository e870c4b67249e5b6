/*
 * Stand-in for a lock's firmware: the lock side of the TkBleTransport framing (hello reply, frame ids, acks,
 * disconnect byte), shared by the stand-in lock over Robolectric's GATT and the stand-in gateway. Each whole TLCP
 * message goes to the stand-in lock's core; its answer goes back in one frame. Not part of the library.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Consumer;

class StandInLockTransport {

    /** Announced in the transport hello: window 63, so bit 7 of a frame id ends a message. */
    private static final int WINDOW_SIZE = 0x3F;

    private final StandInLock lock;
    private final Consumer<byte[]> notifyPhone;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private int lastPhoneFrameId;
    private int lastLockFrameId;

    StandInLockTransport(StandInLock lock, Consumer<byte[]> notifyPhone) {
        this.lock = lock;
        this.notifyPhone = notifyPhone;
    }

    /**
     * A frame the phone wrote: [payload][id byte][ack byte]; control frames end in FF; a lone 01 is disconnect.
     * maxFrameSize is announced in the hello reply.
     */
    void onFrame(byte[] frame, int maxFrameSize) {
        if (frame.length < 2) {
            message.reset();
            return;
        }
        int idByte = frame[frame.length - 2] & 0xff;
        if ((frame[frame.length - 1] & 0xff) == 0xff) {
            if (frame.length == 7 && frame[0] == 0x01 && idByte != 0) {
                // The phone's hello [01 ver maxLo maxHi window flag FF], flag = (its next id + 1) | 0x80.
                lastPhoneFrameId = ((idByte & 0x7f) + 0x7f - 2) % 0x7f;
                lastLockFrameId = 0;
                message.reset();
                notifyPhone.accept(new byte[] {0x01, 0x02, (byte) maxFrameSize, (byte) (maxFrameSize >> 8), WINDOW_SIZE, 0, (byte) 0xff});
                sendMessage(lock.hello());
            }
            return;
        }
        int id = idByte & 0x7f;
        if (id == 0x7f) {
            return; // an ack of the lock's frames
        }
        if (id != (lastPhoneFrameId + 1) % 0x7f) {
            notifyPhone.accept(new byte[] {0x7f, (byte) (lastPhoneFrameId | 0x80)}); // loss: resend after the last one kept
            return;
        }
        lastPhoneFrameId = id;
        message.write(frame, 0, frame.length - 2);
        if ((idByte & 0x80) == 0) {
            return;
        }
        // With window 63 the phone asks for confirmation on every 31st frame and on a message's last frame; TLCP
        // messages stay far below 31 frames, so a confirmation request ends the message.
        byte[] request = message.toByteArray();
        message.reset();
        byte[] answer = lock.process(request);
        if (answer == null) {
            notifyPhone.accept(new byte[] {0x7f, (byte) lastPhoneFrameId});
        } else {
            sendMessage(answer);
        }
    }

    /** One TLCP message in one frame, asking for confirmation, acknowledging the phone's last frame. */
    private void sendMessage(byte[] tlcpMessage) {
        lastLockFrameId = (lastLockFrameId + 1) % 0x7f;
        byte[] frame = Arrays.copyOf(tlcpMessage, tlcpMessage.length + 2);
        frame[frame.length - 2] = (byte) (lastLockFrameId | 0x80);
        frame[frame.length - 1] = (byte) lastPhoneFrameId;
        notifyPhone.accept(frame);
    }
}
