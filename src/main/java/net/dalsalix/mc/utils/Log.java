package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Logger;

/** 
 * Log class logs messages to the output console using a 
 * provided Logger interface. Outputs can be redirected by
 * providing an own implementation of the interface via setLogger.
 */
public class Log
{
    // Priorities passed to the logger: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
    private static Logger _logger = new DefaultLogger();

    /**
     * Static-only holder; all output goes through the logger set with setLogger.
     */
    private Log()
    { 
    }

    /**
     * Sends a debug message.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     */
    public static void d( final String tag, final String msg ) 
    { 
        d(tag, msg, null); 
    }
    
    /**
     * Sends a debug message and logs the exception.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void d( final String tag, final String msg, final Throwable tr ) 
    { 
        println(android.util.Log.DEBUG, tag, msg, tr); 
    }

    /**
     * Sends an error message.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     */
    public static void e( final String tag, final String msg ) 
    { 
        e(tag, msg, null); 
    }
    
    /**
     * Sends an error message and logs the exception.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void e( final String tag, final String msg, final Throwable tr ) 
    { 
        println(android.util.Log.ERROR, tag, msg, tr); 
    }

    /**
     * Returns null once setLogger(null) has been called.
     */
    public static Logger getLogger()
    {
        return _logger;
    }
    
    /**
     * Sends an info message.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     */
    public static void i( final String tag, final String msg )
    { 
        i(tag, msg, null); 
    }
    
    /**
     * Sends an info message and logs the exception.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void i( final String tag, final String msg, final Throwable tr )
    { 
        println(android.util.Log.INFO, tag, msg, tr); 
    }
    
    private static void println(final int priority, final String tag, final String msg, final Throwable tr)
    {
        // The logger is read once into a local. A concurrent setLogger(null) between the null
        // check and the call then cannot cause a NullPointerException.
        final Logger logger = _logger;
        // A null logger silently drops every message at every level.
        if ( logger == null )
            return;

        logger.println(priority, tag, msg, tr);
    }
    private static void println(final int priority, final String tag, final String msg)
    {
        println(priority, tag, msg, null);
    }
    
    /**
     * Replaces the sink for all callers process-wide. Passing null turns logging off.
     */
    public static void setLogger( final Logger logger )
    {
    	_logger = logger;
    }
    
    /**
     * Sends a verbose log message.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     */
    public static void v( final String tag, final String msg )
    { 
        v(tag, msg, null); 
    }
    
    /**
     * Sends a verbose log message and logs the exception.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void v( final String tag, final String msg, final Throwable tr )
    { 
        println(android.util.Log.VERBOSE, tag, msg, tr); 
    }
    
    /**
     * Sends a warning message.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     */
    public static void w( final String tag, final String msg )
    { 
        w(tag, msg, null); 
    }
    
    /**
     * Sends a warning message and logs the exception.
     * @param tag The class or base tag.
     * @param msg The message you would like logged.
     * @param tr An exception to log.
     */
    public static void w( final String tag, final String msg, final Throwable tr )
    { 
    	println(android.util.Log.WARN, tag, msg, tr); 
    }
}
