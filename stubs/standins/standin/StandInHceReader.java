/*
 * Stands in for a lock that reads the phone as a card (host card emulation, the phone as the tag): the lock's NFC
 * reader, speaking the reverse link of the library's TapkeyReverseConnectionTag to the phone's
 * APDU entry (what the app's HostApduService forwards: TapkeyHceConnectionHandler.transceiveAsync). It selects the
 * AID, opens the reverse link with an empty 74 72, and then answers each TLCP message the phone sends as a response
 * APDU (message ‖ 90 00) in the data of its next 74 72: the phone's opening message with the lock's hello, every
 * later one with the lock's reply (StandInLock: hello, process). A bare 90 00 ends the link. Runs on the main looper.
 * Not part of the library.
 */
package standin;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public class StandInHceReader {

    private final Function<byte[], Promise<byte[]>> phone;
    private final Supplier<byte[]> hello;
    private final UnaryOperator<byte[]> process;
    private int messages;

    /**
     * @param phone The phone's APDU entry: a command APDU in, a promise of the response APDU out.
     */
    public StandInHceReader(Function<byte[], Promise<byte[]>> phone, StandInLock lock) {
        this.phone = phone;
        this.hello = lock::hello;
        this.process = lock::process;
    }

    /** One session with the phone in the field; yields the number of TLCP messages the phone sent. */
    public Promise<Integer> readAsync(byte[] aid) {
        messages = 0;
        byte[] select = new byte[5 + aid.length];
        select[1] = (byte) 0xA4;
        select[2] = 0x04;
        select[4] = (byte) aid.length;
        System.arraycopy(aid, 0, select, 5, aid.length);
        final byte[][] response = new byte[1][];
        return phone.apply(select)
                .continueAsyncOnUi(sw -> {
                    expectOk(sw);
                    return phone.apply(reverse(null));
                })
                .continueAsyncOnUi(first -> {
                    response[0] = first;
                    return Async.loopAsync(() -> {
                        byte[] r = response[0];
                        if (Arrays.equals(r, new byte[] {(byte) 0x90, 0x00})) {
                            return Async.PromiseFromResult(LoopResult.Break);
                        }
                        expectOk(r);
                        byte[] message = Arrays.copyOf(r, r.length - 2);
                        byte[] answer = messages++ == 0 ? hello.get() : process.apply(message);
                        return phone.apply(reverse(answer)).continueOnUi(next -> {
                            response[0] = next;
                            return LoopResult.Continue;
                        });
                    });
                })
                .continueOnUi(v -> messages);
    }

    /** 74 72 00 00, with the data in short or extended form. */
    private static byte[] reverse(byte[] data) {
        if (data == null) {
            return new byte[] {0x74, 0x72, 0x00, 0x00};
        }
        boolean extended = data.length > 255;
        int header = extended ? 7 : 5;
        byte[] apdu = new byte[header + data.length];
        apdu[0] = 0x74;
        apdu[1] = 0x72;
        if (extended) {
            apdu[5] = (byte) (data.length >> 8);
            apdu[6] = (byte) data.length;
        } else {
            apdu[4] = (byte) data.length;
        }
        System.arraycopy(data, 0, apdu, header, data.length);
        return apdu;
    }

    private static void expectOk(byte[] response) {
        int n = response.length;
        if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0x00) {
            throw new IllegalStateException("The phone answered " + net.dalsalix.nfc.Utils.bytesToHexString(response) + ".");
        }
    }
}
