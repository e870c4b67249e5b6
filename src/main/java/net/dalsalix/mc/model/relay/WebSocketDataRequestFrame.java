package net.dalsalix.mc.model.relay;

/**
 * Backend → phone: TLCP data for the lock. "connSeq" numbers the connection sequence, "k0" is an
 * optional 16-byte AES key for "data", "responseDigest" the optional expected tail of the
 * response digest.
 */
public class WebSocketDataRequestFrame extends WebSocketRequestFrame {

    private int connSeq;
    private byte[] data;
    private byte[] k0;
    private byte[] responseDigest;

    public WebSocketDataRequestFrame(int connSeq, byte[] data, byte[] k0, byte[] responseDigest, String writeState, Float progress) {
        super(writeState, progress);
        this.connSeq = connSeq;
        this.data = data;
        this.k0 = k0;
        this.responseDigest = responseDigest;
    }

    public int getConnSeq() {
        return connSeq;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getK0() {
        return k0;
    }

    public byte[] getResponseDigest() {
        return responseDigest;
    }
}
