package net.dalsalix.mc.model.relay;

/**
 * Phone → backend, one per data request frame: "connSeq" and either "response" (the lock's raw
 * answer) or "state" (written by name).
 */
public class WebSocketResponseFrame {

    public enum ResponseFrameState {
        /** The response digest did not match; the sequence is broken. */
        UnexpectedResponse,
        /** The tag was lost for now; the backend may retry with a new sequence. */
        TempError,
        /** The lock could not be reached; the relay ends. */
        PermError
    }

    private int connSeq;
    private byte[] response;
    private ResponseFrameState state;

    public WebSocketResponseFrame(int connSeq, byte[] response) {
        this.connSeq = connSeq;
        this.response = response;
    }

    public WebSocketResponseFrame(int connSeq, ResponseFrameState state) {
        this.connSeq = connSeq;
        this.state = state;
    }

    public int getConnSeq() {
        return connSeq;
    }

    public byte[] getResponse() {
        return response;
    }

    public ResponseFrameState getState() {
        return state;
    }
}
