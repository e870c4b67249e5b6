/*
 * Wraps a signed millisecond offset and converts to and from java.util.Date by subtracting or
 * adding one fixed constant.
 */
package net.dalsalix.mc.tlcp.model;

import java.util.Date;

/**
 * A lock time: milliseconds since 2000-01-01T00:00:00Z.
 */
public class TkDateTime
{
    /**
     * 2000-01-01T00:00:00Z in Java milliseconds.
     */
    private static final long EPOCH_2000_MS = 946684800000L;

    private final long millisSince2000;

    public TkDateTime(long millisSince2000)
    {
        this.millisSince2000 = millisSince2000;
    }

    public long getMillisSince2000()
    {
        return millisSince2000;
    }

    public static TkDateTime fromDate(Date date)
    {
        // A Date whose getTime() is 946684800000 + 86400000 yields 86400000, one day; earlier
        // instants yield negative values.
        return new TkDateTime(date.getTime() - EPOCH_2000_MS);
    }

    public Date toDate()
    {
        return new Date(millisSince2000 + EPOCH_2000_MS);
    }
}
