package com.zallevo.mobile.utils;

import net.dalsalix.mc.utils.Log;

/**
 * Routes all SDK logging.
 */
public final class Logs {

    private Logs() {
    }

    /**
     * Replaces the sink of all SDK logging process-wide. Passing null turns logging off.
     */
    public static void setLogger(Logger logger) {
        Log.setLogger(logger);
    }
}
