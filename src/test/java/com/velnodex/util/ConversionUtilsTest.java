/*
 * Checks ConversionUtils: time strings to milliseconds and back, and strings to Float or Integer.
 * Unparsable input gives 0 for times and null for numbers.
 */
package com.velnodex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConversionUtilsTest
{
    @Test
    public void timeStringsConvertToMillisAndOtherTextToZero()
    {
        // One hour, two minutes and three seconds: 3600000 + 120000 + 3000 = 3723000.
        assertEquals(3723000, ConversionUtils.timeStringtoMillis("01:02:03"));
        assertEquals(15250, ConversionUtils.timeStringtoMillis("00:00:15.250"));
        // A fraction is read as a decimal part of a second, so .5 gives 500, not 5.
        assertEquals(500, ConversionUtils.timeStringtoMillis("00:00:00.5"));
        assertEquals(0, ConversionUtils.timeStringtoMillis(null));
        assertEquals(0, ConversionUtils.timeStringtoMillis(""));
        assertEquals(0, ConversionUtils.timeStringtoMillis("start"));
        assertEquals(0, ConversionUtils.timeStringtoMillis("25%"));
    }

    @Test
    public void millisConvertToTimeStrings()
    {
        assertEquals("01:02:03.045", ConversionUtils.millisToTimeString(3723045));
        assertEquals("00:00:00.000", ConversionUtils.millisToTimeString(0));
    }

    @Test
    public void numbersParseAndOtherTextGivesNull()
    {
        assertEquals(Float.valueOf(2.5f), ConversionUtils.toFloat("2.5"));
        assertEquals(Integer.valueOf(42), ConversionUtils.toInteger("42"));
        assertNull(ConversionUtils.toFloat("abc"));
        // 4.2 is not an integer, so it gives null rather than being cut to 4.
        assertNull(ConversionUtils.toInteger("4.2"));
        assertNull(ConversionUtils.toInteger(null));
    }
}
