/*
 * Routes command APDUs for one application ID. A SELECT by name whose data equals the stored AID
 * marks the application selected and answers with the no-error status. Commands before any
 * selection get file-not-found, and later commands go to an overridable hook whose refusal becomes
 * function-not-supported.
 */
package net.dalsalix.nfc.ce;

import java.util.Arrays;

import net.dalsalix.nfc.APDU;

public class SelectableTag {

    public static interface ResponseConsumer {

        public void sendResponseApdu(byte[] apduResponse);
    }

    private final byte[] aid;

    private final ResponseConsumer responseConsumer;

    private boolean appSelected;

    public SelectableTag(byte[] aid, ResponseConsumer responseConsumer) {
        this.aid = aid;
        this.responseConsumer = responseConsumer;
    }

    public byte[] processCommandApdu(byte[] commandApdu) {
        final  APDU commandApduObj = APDU.parse(commandApdu);

        // Handle application select
        if (commandApduObj.getCla() == 0x00
                && commandApduObj.getIns() == 0xA4
                && commandApduObj.getP1() == 0x04
                && (commandApduObj.getP2() & 0x03) == 0x00
                && Arrays.equals(commandApduObj.getData(), aid))

        {
            // A repeated SELECT with the same AID passes this check again, so onSelected runs on
            // every selection, not only the first.
            appSelected = true;
            onSelected(commandApduObj);
            return ISO7816Constants.SW_NO_ERROR;
        }

        if (!appSelected) {
            return ISO7816Constants.SW_FILE_NOT_FOUND;
        }

        if (!processCommandApduInternal(commandApduObj)) {
            return  ISO7816Constants.SW_FUNC_NOT_SUPPORTED;
        }
        // Null means the hook accepted the command without a reply here; the subclass sends its
        // reply later through the ResponseConsumer.
        return null;
    }

    public void onDeactivated()
    {
        appSelected = false;
    }

    protected void onSelected(APDU forApdu) {


    }

    protected boolean processCommandApduInternal(APDU commandApdu)
    {
        return false;
    }
}
