/*
 * Converts between the feed's UTC timestamp text and Java dates through one shared static
 * formatter with millisecond precision and a literal trailing Z. Parse and format errors are
 * logged and return null instead of throwing.
 */
package com.fenvera.gdata;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GEntry
{
    private static final String logTag = "GEntry";

    private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static
    {
        // The trailing Z marks the feed's times as UTC.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static Date toDate(String dateXml)
    {
        Date t = null;
        try
        {
            t = df.parse(dateXml);
        } catch (Exception ex)
        {
            Log.e(logTag, ex.getMessage());
        }
        return t;
    }

    public static String toTimeString(long date)
    {
        String strDate = null;
        try
        {
            // date is milliseconds since the epoch, and the result is written in UTC.
            Date t = new Date(date);
            strDate = df.format(t);
        } catch (Exception ex)
        {
            Log.e(logTag, ex.getMessage());
        }
        return strDate;
    }
}
