package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Logger;

/**
 * The default log sink: Android's log, with the throwable's stack trace appended.
 */
public class DefaultLogger implements Logger {

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String text = msg != null ? msg : "";
        if (tr != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag, text);
    }
}
