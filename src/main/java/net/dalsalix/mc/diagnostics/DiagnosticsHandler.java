package net.dalsalix.mc.diagnostics;

import java.util.Map;

/**
 * Receives the core's diagnostics: handled exceptions, analytics events and performance traces.
 */
public interface DiagnosticsHandler
{
    void logHandledException(String message, Exception e);

    /**
     * Returns a new, not yet started trace, or null when traces are not collected.
     */
    Trace createTrace(String name);

    void logEvent(String name, Map<String, Object> bundle);
}
