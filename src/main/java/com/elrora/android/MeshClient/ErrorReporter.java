/*
 * Turns an exception into a one-line summary of its cause chain, logs it with the stack trace, and
 * sends it to Google Analytics as a non-fatal exception through EasyTracker.
 */
package com.elrora.android.MeshClient;

import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class ErrorReporter
{
    /**
     * Joins "(class) message" for at most 10 links of the cause chain with ", ". For example, a
     * RuntimeException("a") caused by IllegalStateException("b") gives
     * "(java.lang.RuntimeException) a, (java.lang.IllegalStateException) b".
     */
    private static String getMessage(Throwable e)
    {
        String msg = "";
        int i=0;
        Throwable t = e;
        while (i<10 && t != null)
        {
            String n = "("+t.getClass().getName()+") "+t.getMessage();
            if (n != null && n.length() > 0)
            {
                if (msg.length() > 0)
                    msg += ", ";
                msg += n;
            }
            t = t.getCause();
            i++;
        }
        return msg;
    }

    public static void r(String tag, Throwable e)
    {
        r(tag, "", e);
    }

    public static void r(String tag, String msg, Throwable e)
    {
        if (msg.length() > 0)
        {
            msg += ": ";
        }
        msg += getMessage(e);
        Log.e(tag, msg, e);

        EasyTracker.getTracker().sendException(msg, false); // false = non-fatal
    }
}
