/*
 * Static helpers that turn text into numbers and time strings into milliseconds and back. Every
 * parse method returns 0 or null for bad input instead of throwing, so callers such as VastParser
 * can pass missing attributes straight in.
 */
package com.velnodex.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Conversions between text and numbers or times.
 */
public class ConversionUtils
{
    /**
     * <p>
     * A time as "HH:MM:SS" or "HH:MM:SS.mmm".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile( "(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?" );

    /**
     * <p>
     * Convert a time string to milliseconds.
     *
     * @param time  The time, as "HH:MM:SS" or "HH:MM:SS.mmm".
     *
     * @return The milliseconds, or 0 for null, empty or any other text.
     */
    public static int timeStringtoMillis( String time )
    {
        // The whole trimmed text must match, so a null, empty or partial string such as "10:00"
        // returns 0, while leading or trailing spaces are allowed.
        Matcher m = ( time == null ) ? null : TIME_PATTERN.matcher( time.trim() );
        if( ( m == null ) || !m.matches() )
        {
            return 0;
        }

        // The fraction is read as decimal seconds, so ".5" is 500 ms.
        String fraction = ( m.group( 4 ) == null ) ? "0" : ( m.group( 4 ) + "00" ).substring( 0, 3 );
        // Example: "01:02:03.05" pads the fraction to "050", giving ((1*60+2)*60+3)*1000+50 =
        // 3723050.
        return ( ( Integer.parseInt( m.group( 1 ) ) * 60 + Integer.parseInt( m.group( 2 ) ) ) * 60 + Integer.parseInt( m.group( 3 ) ) ) * 1000 + Integer.parseInt( fraction );
    }

    /**
     * <p>
     * Convert milliseconds to a time string.
     *
     * @param millis  The milliseconds.
     *
     * @return The time as "HH:MM:SS.mmm".
     */
    public static String millisToTimeString( long millis )
    {
        // Hours are not wrapped at 24: 90000000 gives "25:00:00.000", and 3723004 gives
        // "01:02:03.004".
        return String.format( Locale.US, "%02d:%02d:%02d.%03d", millis / 3600000, ( millis / 60000 ) % 60, ( millis / 1000 ) % 60, millis % 1000 );
    }

    /**
     * <p>
     * Convert text to a float.
     *
     * @param value  The text.
     *
     * @return The float, or null where the text is no number.
     */
    public static Float toFloat( String value )
    {
        try
        {
            // A null value throws inside the try and so also yields null.
            return Float.valueOf( value.trim() );
        }
        catch( Throwable t )
        {
            return null;
        }
    }

    /**
     * <p>
     * Convert text to an integer.
     *
     * @param value  The text.
     *
     * @return The integer, or null where the text is no number.
     */
    public static Integer toInteger( String value )
    {
        try
        {
            // Text such as " 42 " yields 42, while "4.2" or a value beyond the int range yields
            // null.
            return Integer.valueOf( value.trim() );
        }
        catch( Throwable t )
        {
            return null;
        }
    }
}
