package net.dalsalix.mc.relay;

import java.io.IOException;

/**
 * The tag left the field but may come back; the operation can be retried once it is present again.
 */
public class TagTemporarilyLostException extends IOException {

    public TagTemporarilyLostException(Exception cause) {
        super("Tag temporarily lost.", cause);
    }
}
