/*
 * Stands in for an access card behind ISO-DEP (ISO 14443-4): an ISO 7816-4 card with one application holding one
 * transparent file, the master file the backend writes (layout: the library's MasterFileCodec). It answers the
 * standard commands: SELECT by DF name (00 A4 04 00 Lc aid) and by file id (00 A4 00 0C 02 fid), READ BINARY
 * (00 B0 off_hi off_lo Le, Le 00 = 256) and UPDATE BINARY (00 D6 off_hi off_lo Lc data), with the standard status
 * words. The application id and file id are this stand-in's choice; the stand-in backend's card routes
 * (StandInCardBackend) use these constants. The library itself only relays these APDUs. Not part of the library.
 */
package standin;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public class StandInCard extends StandInNfcTag {

    /** The card application: F0 (proprietary) and "card" in ASCII. */
    public static final byte[] APPLICATION_AID = {(byte) 0xF0, 0x63, 0x61, 0x72, 0x64};
    public static final int MASTER_FILE_ID = 0x0001;
    public static final int MASTER_FILE_SIZE = 1024;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_WRONG_LENGTH = {0x67, 0x00};
    private static final byte[] SW_NO_CURRENT_EF = {0x69, (byte) 0x86};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_NOT_ENOUGH_MEMORY = {0x6A, (byte) 0x84};
    private static final byte[] SW_WRONG_P1P2 = {0x6A, (byte) 0x86};
    private static final byte[] SW_OFFSET_OUTSIDE = {0x6B, 0x00};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};
    private static final byte[] SW_CLA_NOT_SUPPORTED = {0x6E, 0x00};

    private final byte[] masterFile = new byte[MASTER_FILE_SIZE];
    private boolean applicationSelected;
    private boolean fileSelected;
    private int commandCount;

    /** A blank card: the master file is all zeros. */
    public StandInCard(byte[] uid) {
        super(uid);
    }

    /** A card powers up in the field with nothing selected. */
    @Override
    public synchronized android.nfc.Tag tap() {
        applicationSelected = false;
        fileSelected = false;
        return super.tap();
    }

    /** The master file's bytes, as the card holds them. */
    public synchronized byte[] getMasterFile() {
        return masterFile.clone();
    }

    /** The number of command APDUs the card has answered. */
    public synchronized int getCommandCount() {
        return commandCount;
    }

    @Override
    protected int[] technologies() {
        return new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP};
    }

    @Override
    protected Bundle[] technologyExtras() {
        return new Bundle[] {nfcAExtras(), new Bundle()};
    }

    @Override
    protected synchronized byte[] transceive(byte[] apdu) {
        commandCount++;
        if (apdu.length < 4) {
            return SW_WRONG_LENGTH;
        }
        if (apdu[0] != 0x00) {
            return SW_CLA_NOT_SUPPORTED;
        }
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length != 5 + lc && apdu.length != 6 + lc) {
            return SW_WRONG_LENGTH;
        }
        byte[] data = Arrays.copyOfRange(apdu, apdu.length > 5 ? 5 : 4, apdu.length > 5 ? 5 + lc : 4);
        switch (apdu[1] & 0xFF) {
            case 0xA4:
                return select(p1, data);
            case 0xB0:
                if (apdu.length != 5) {
                    return SW_WRONG_LENGTH;
                }
                return readBinary((p1 << 8) | p2, apdu[4] == 0 ? 256 : apdu[4] & 0xFF);
            case 0xD6:
                return updateBinary((p1 << 8) | p2, data);
            default:
                return SW_INS_NOT_SUPPORTED;
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            applicationSelected = Arrays.equals(data, APPLICATION_AID);
            fileSelected = false;
            return applicationSelected ? SW_OK : SW_NOT_FOUND;
        }
        if (p1 == 0x00 && data.length == 2) {
            fileSelected = applicationSelected && (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) == MASTER_FILE_ID;
            return fileSelected ? SW_OK : SW_NOT_FOUND;
        }
        return SW_WRONG_P1P2;
    }

    private byte[] readBinary(int offset, int length) {
        if (!fileSelected) {
            return SW_NO_CURRENT_EF;
        }
        if (offset > MASTER_FILE_SIZE) {
            return SW_OFFSET_OUTSIDE;
        }
        byte[] read = Arrays.copyOfRange(masterFile, offset, Math.min(MASTER_FILE_SIZE, offset + length));
        byte[] response = Arrays.copyOf(read, read.length + 2);
        System.arraycopy(SW_OK, 0, response, read.length, 2);
        return response;
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (!fileSelected) {
            return SW_NO_CURRENT_EF;
        }
        if (offset + data.length > MASTER_FILE_SIZE) {
            return SW_NOT_ENOUGH_MEMORY;
        }
        System.arraycopy(data, 0, masterFile, offset, data.length);
        return SW_OK;
    }
}
