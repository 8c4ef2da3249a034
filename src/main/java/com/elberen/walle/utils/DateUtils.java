/*
 * Converts between Joda DateTime values and ISO 8601 strings, and turns ISO strings into short
 * display labels. The sanitizing and display methods all parse through fromIso8601String, so a
 * string that parser rejects makes them throw. ISO output is always printed in UTC without
 * milliseconds.
 */
package com.elberen.walle.utils;

import android.content.Context;

import com.elberen.walle.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class DateUtils {

    public static String toIso8601String(DateTime dateTime) {
        // Prints in UTC with a trailing Z and whole seconds; any milliseconds in the value are
        // dropped, not rounded.
        final DateTimeFormatter fmt = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
        return fmt.print(dateTime);
    }

    /**
     * Input with a '.' before its fractional seconds gets the millisecond pattern; other input
     * gets the whole-seconds pattern. Null input throws.
     */
    public static DateTime fromIso8601String(String iso8601DateTime) {
        DateTimeFormatter fmt;
        // strings containing a '.' carry fractional seconds
        if (!iso8601DateTime.contains(".")) {
            fmt = ISODateTimeFormat.dateTimeNoMillis();
        } else {
            fmt = ISODateTimeFormat.dateTime();
        }
        return fmt.parseDateTime(iso8601DateTime);
    }


    public static String toIso8601String(long milliseconds) {
        // The argument is multiplied by 1000 before the DateTime is built, so it is read as
        // seconds since the epoch: 90 becomes 90000 ms, printed as one minute thirty seconds past
        // the epoch.
        final Long t = 1000 * milliseconds;
        return toIso8601String(new DateTime(t));
    }

    /**
     * Round-trips the string, so any accepted offset or fractional seconds come back in the UTC,
     * no-millisecond form that toIso8601String prints.
     */
    public static String sanitizeIso8601String(String iso8601String) {
        final DateTime dt = fromIso8601String(iso8601String);
        return toIso8601String(dt);
    }

    public static CharSequence formatForDisplay(Context c, String iso8601DateTime) {
        final DateTime dt = fromIso8601String(iso8601DateTime);
        final String result;
        // Checks run from newest to oldest and the first match wins; anything less than a minute
        // old, including a time in the future, shows the just-now text.
        if (dt.plusMinutes(1).isAfterNow()) {
            result = c.getString(R.string.timestamp_just_now);

        } else if (dt.plusMinutes(30).isAfterNow()) {
            // Covers one to thirty minutes old: a time 12 minutes and 40 seconds ago gives Joda's
            // whole-minute count 12, shown as "12 mins".
            result = Minutes.minutesBetween(dt, new DateTime()).getMinutes() + " mins";
        } else if (android.text.format.DateUtils.isToday(dt.toDate().getTime())) {

            // Older than thirty minutes but still on the current calendar day shows only the time,
            // in the device's default locale and time zone.
            final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            result = sdf.format(dt.toDate());
        } else if (dt.plusDays(6).isAfterNow()) {

            // Within the last six days shows the abbreviated weekday with the time.
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE h:mm a");
            result = sdf.format(dt.toDate());
        } else {
            // Anything older falls back to the locale's default date style, with no time.
            result = DateFormat.getDateInstance().format(dt.toDate());
        }
        return result;
    }

    public static CharSequence formatForTitle(Context c, String iso8601DateTime) {
        final DateTime dt = fromIso8601String(iso8601DateTime);
        // Uses the stand-alone abbreviated month, the day of month and 12-hour time, in the
        // default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("LLL d, h:mm a");
        return sdf.format(dt.toDate());
    }

}
