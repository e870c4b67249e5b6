/*
 * Wraps an input stream and, when enabled at construction, writes each byte a read returns to a
 * second output stream, so the data can be captured as it is consumed.
 */
package net.dalsalix.mc.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the wrapped stream to a second stream, while enabled.
 */
public class SniffingInputStream extends FilterInputStream {

    private final OutputStream sniff;
    private final boolean enabled;

    public SniffingInputStream(InputStream in, OutputStream sniff, boolean enabled) {
        super(in);
        this.sniff = sniff;
        this.enabled = enabled;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not copied.
        if (enabled && b >= 0) {
            sniff.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only the n bytes actually read are copied, starting at off; -1 at end and 0 copy
        // nothing.
        if (enabled && n > 0) {
            sniff.write(b, off, n);
        }
        return n;
    }
}
