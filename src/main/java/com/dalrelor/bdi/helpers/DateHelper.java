/*
 * Formats time spans, dates and timezone offsets for display, taking format strings from app
 * resources and using the device default time zone and locale. getCurrentTimezoneOffset supplies
 * the millisecond offset that getCurrentTimezoneOffsetFormatted turns into a signed hours:minutes
 * string.
 */
package com.dalrelor.bdi.helpers;

import android.content.Context;

import com.dalrelor.bdi.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateHelper
{
    public static String getFormattedTimespan(final Context appContext, final long timeMilliseconds, boolean includeMilliseconds)
    {
        if (appContext == null)
            throw new IllegalArgumentException("context must not be null");

        // Hours wrap at 24, so whole days are dropped: 90,061,001 ms (1 day, 1 h, 1 min, 1 s, 1
        // ms) gives 1, 1, 1 and 1.
        long hours = TimeUnit.MILLISECONDS.toHours(timeMilliseconds) % 24;
        long mins  = TimeUnit.MILLISECONDS.toMinutes(timeMilliseconds) % 60;
        long secs  = TimeUnit.MILLISECONDS.toSeconds(timeMilliseconds) % 60;
        long mills = timeMilliseconds % 1000;

        String formatString;
        // The millisecond format is used only when asked for and the remainder is non-zero; both
        // formats receive hours, minutes, seconds and milliseconds in that order.
        if (includeMilliseconds && mills > 0)
            formatString = appContext.getResources().getString(R.string.time_format_timespan_ms);
        else
            formatString = appContext.getResources().getString(R.string.time_format_timespan);

        return String.format(formatString, hours, mins, secs, mills);
    }

    public static String getFormattedDateAndTime(final Context appContext, Date value)
    {
        TimeZone tz = TimeZone.getDefault();
        return getFormattedDateAndTime(appContext, tz, value);
    }

    public static String getFormattedDateAndTime(final Context appContext, TimeZone tz, Date value)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(appContext.getResources().getString(R.string.date_time_format), Locale.getDefault());
        formatter.setTimeZone(tz);

        return formatter.format(value);
    }



    public static int getCurrentTimezoneOffset()
    {
        final TimeZone tz = TimeZone.getDefault();
        // The offset is taken at the current instant, so it includes any daylight saving in force
        // now.
        return tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
    }


    /**
     * Return a string representing the time offset.
     * e.g. "+01:00" (UTC +1 hour)
     *
     * @param locale Locale to represent the number in
     * @param offset Time offset in milliseconds
     * @return Timezone offset e.g. "-00:30" for UTC-30minutes
     */
    public static String getCurrentTimezoneOffsetFormatted(Locale locale, int offset)
    {
        // The sign comes from the whole offset and both parts are made absolute: -5,400,000 ms
        // gives 1 hour and -90 % 60 = -30 minutes, so the result is -01:30.
        String formatted = String.format(locale,"%02d:%02d", Math.abs(offset / 3600000), Math.abs(offset / 60000 % 60));
        return (offset >= 0 ? "+" : "-") + formatted;
    }
}
