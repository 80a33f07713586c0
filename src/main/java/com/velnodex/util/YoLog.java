/*
 * Thin static wrappers over android.util.Log; only debug messages are filtered, while warnings and
 * errors are always logged.
 */
package com.velnodex.util;

import android.util.Log;

/**
 * Logging through android.util.Log, with debug messages gated by Constant.DEBUG_FLAGS.
 */
public class YoLog
{
    /**
     * Log a debug message when its flag is set in Constant.DEBUG_FLAGS.
     *
     * @param flag the debug flag of the message
     * @param tag  the log tag
     * @param msg  the message
     */
    public static void d( int flag, String tag, String msg )
    {
        // Bitwise test: with DEBUG_FLAGS 0b0101, flag 0b0100 logs and flag 0b0010 does not, and a
        // flag of 0 never logs.
        if( ( Constant.DEBUG_FLAGS & flag ) != 0 )
        {
            Log.d( tag, msg );
        }
    }

    public static void w( String tag, String msg )
    {
        Log.w( tag, msg );
    }

    public static void e( String tag, String msg )
    {
        Log.e( tag, msg );
    }

    public static void e( String tag, String msg, Throwable t )
    {
        Log.e( tag, msg, t );
    }
}
