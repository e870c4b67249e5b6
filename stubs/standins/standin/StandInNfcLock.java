/*
 * Stands in for a lock that the phone meets as an NFC tag (reader mode): the tag's NDEF message, read by Android at
 * discovery, is the lock's hello; each NDEF message the app writes carries one TLCP message, and the lock puts its
 * answer up as the tag's NDEF content, where the app reads it. Messages are framed with the library's own
 * TapkeyNdefUtils. The TLCP side is the stand-in lock's core (StandInLock: hello, process). Not part of the library.
 */
package standin;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.dalsalix.mc.nfc.TapkeyNdefUtils;
import net.dalsalix.mc.tlcp.ProtocolException;

public class StandInNfcLock extends StandInNfcTag {

    /** The largest NDEF message the tag holds. */
    public static final int MAX_NDEF_SIZE = 2048;

    private final Supplier<byte[]> hello;
    private final UnaryOperator<byte[]> process;
    private NdefMessage content;

    public StandInNfcLock(byte[] uid, StandInLock lock) {
        this(uid, lock::hello, lock::process);
    }

    public StandInNfcLock(byte[] uid, Supplier<byte[]> hello, UnaryOperator<byte[]> process) {
        super(uid);
        this.hello = hello;
        this.process = process;
    }

    /** Each tap starts a new session: the tag shows a fresh hello. */
    @Override
    public synchronized android.nfc.Tag tap() {
        content = ndef(hello.get());
        return super.tap();
    }

    @Override
    protected int[] technologies() {
        return new int[] {TagTechnology.NFC_A, TagTechnology.NDEF};
    }

    @Override
    protected Bundle[] technologyExtras() {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, content);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX_NDEF_SIZE);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        return new Bundle[] {nfcAExtras(), ndef};
    }

    @Override
    protected NdefMessage ndefRead() {
        return content;
    }

    /** A message that holds no TLCP message leaves the content as it is. */
    @Override
    protected void ndefWrite(NdefMessage message) {
        try {
            content = ndef(process.apply(TapkeyNdefUtils.unwrapMessageFromNdef(message.toByteArray())));
        } catch (ProtocolException e) {
            // not for the lock
        }
    }

    private static NdefMessage ndef(byte[] tlcpMessage) {
        try {
            return new NdefMessage(TapkeyNdefUtils.wrapMessageIntoNdef(tlcpMessage));
        } catch (FormatException e) {
            throw new IllegalStateException(e);
        }
    }
}
