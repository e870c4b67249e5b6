/*
 * Stands in for an NFC tag in the phone's field as Android's NFC service presents it: an android.nfc.INfcTag behind
 * a real android.nfc.Tag, so that the app reads and writes it through the real IsoDep and Ndef classes. tap() brings
 * the tag into the field (a new Tag with a new service handle), leave() takes it out: every call on a Tag that is no
 * longer in the field fails as on a lost tag. Subclasses answer what the app sends: the lock as an NDEF tag
 * (StandInNfcLock), a card with files behind ISO-DEP (StandInCard). Under Robolectric the test runs with the
 * pass-through shadows below, @Config(shadows = {IsoDepPassThrough.class, BasicTagTechnologyPassThrough.class}), so
 * that the real technology code runs. Not part of the library.
 */
package standin;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implements;

public abstract class StandInNfcTag {

    /** Replaces Robolectric's canned IsoDep shadow: the real IsoDep talks to the tag service. */
    @Implements(IsoDep.class)
    public static class IsoDepPassThrough {
    }

    /** Replaces Robolectric's flag-only connect: the real connect, close and transceive talk to the tag service. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class BasicTagTechnologyPassThrough {
    }

    private static final int SUCCESS = 0;
    private static final int ERROR_IO = -1;

    private final byte[] uid;
    private int lastHandle;
    /** The service handle of the Tag now in the field; 0 while the tag is out of it. */
    private int presentHandle;
    private int glitches;
    private int timeout;

    protected StandInNfcTag(byte[] uid) {
        this.uid = uid.clone();
    }

    /** Brings the tag into the field, as at discovery: a new Tag, with a new service handle. */
    public synchronized Tag tap() {
        int handle = ++lastHandle;
        presentHandle = handle;
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> serve(handle, method.getName(), args));
        return new Tag(uid, technologies(), technologyExtras(), handle, handle, service);
    }

    /** Takes the tag out of the field. */
    public synchronized void leave() {
        presentHandle = 0;
    }

    /** The next exchange is lost on the air once (the app sees a lost tag), while the tag stays in the field. */
    public synchronized void glitchOnce() {
        glitches++;
    }

    /** The technologies of the tag, as TagTechnology constants, and their extras. */
    protected abstract int[] technologies();

    protected abstract Bundle[] technologyExtras();

    /** The tag's answer to a command APDU. */
    protected byte[] transceive(byte[] command) {
        throw new UnsupportedOperationException("No ISO-DEP.");
    }

    protected NdefMessage ndefRead() {
        throw new UnsupportedOperationException("No NDEF.");
    }

    protected void ndefWrite(NdefMessage message) {
        throw new UnsupportedOperationException("No NDEF.");
    }

    /** NFC-A extras of a typical ISO 14443-4 tag. */
    protected static Bundle nfcAExtras() {
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x20);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return nfcA;
    }

    private synchronized Object serve(int handle, String method, Object[] args) {
        boolean present = handle == presentHandle;
        switch (method) {
            case "isTagUpToDate":
            case "ndefIsWritable":
            case "getExtendedLengthApdusSupported":
                return true;
            case "isPresent":
            case "isNdef":
                return present;
            case "connect":
            case "reconnect":
                return present ? SUCCESS : ERROR_IO;
            case "setTimeout":
                timeout = (Integer) args[1];
                return SUCCESS;
            case "getTimeout":
                return timeout;
            case "getMaxTransceiveLength":
                return 0xFEFF;
            case "resetTimeouts":
                // As the NFC service does when a technology is closed.
                timeout = 0;
                return null;
            case "asBinder":
                return null;
            case "transceive":
                if (!present || glitches > 0) {
                    glitches = Math.max(0, glitches - 1);
                    return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                }
                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, transceive((byte[]) args[1]));
            case "ndefRead":
                return present ? ndefRead() : null;
            case "ndefWrite":
                if (!present) {
                    return ERROR_IO;
                }
                ndefWrite((NdefMessage) args[1]);
                return SUCCESS;
            default:
                throw new UnsupportedOperationException(method);
        }
    }
}
