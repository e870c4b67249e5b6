package net.dalsalix.mc.diagnostics;

/**
 * A timed span with string attributes, e.g. one lock interaction.
 */
public interface Trace
{
    void start();

    void stop();

    void putAttribute(String name, String value);
}
