package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.TkDateTime;

/**
 * The compact form of a TkDateTime, a u32 on the wire: whole
 * seconds since 2000-01-01T00:00:00Z (the TkDateTime epoch), which reaches to 2136.
 */
final class CompactTimestamps
{
    private CompactTimestamps()
    {
    }

    static TkDateTime toDateTime(long compact)
    {
        return new TkDateTime(compact * 1000);
    }

    /**
     * Milliseconds are dropped.
     */
    static long toCompact(TkDateTime dateTime)
    {
        return dateTime.getMillisSince2000() / 1000;
    }
}
