/*
 * Turns epoch-millisecond timestamps into localized date and time labels for messages. Each label
 * is either a today or yesterday string resource or a plain-date template, filled with text from
 * DateUtils.formatDateRange. All formatting writes into one shared StringBuilder through a
 * Formatter bound to it. Each method clears the buffer first and returns a String copy, so a
 * result stays valid after the next call reuses the buffer.
 */
package com.valnonix.slim.im.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.valnonix.slim.R;

import java.util.Formatter;

public class FormattedDateBuilder {
    private final Context context;
    private final Formatter dateFormatter;
    private final StringBuilder sb;

    public FormattedDateBuilder(Context context) {
        this.context = context;
        sb = new StringBuilder();
        dateFormatter = new Formatter(sb);
    }

    CharSequence formatShortDate(long when) {
        // The buffer is shared by every format method, so it must be emptied first; otherwise this
        // date would be appended after the previous result.
        sb.setLength(0);
        // Passing the same instant as both start and end makes formatDateRange print a single date
        // rather than a range.
        DateUtils.formatDateRange(context, dateFormatter, when, when,
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return sb.toString();
    }

    CharSequence formatShortDateWithoutYear(long when) {
        sb.setLength(0);
        DateUtils.formatDateRange(context, dateFormatter, when, when,
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        return sb.toString();
    }

    public CharSequence formatLongDateTime(long when) {
        Resources res = context.getResources();
        if (DateUtils.isToday(when)) {
            return res.getString(R.string.date_message_received_today, formatLongTime(when));
        } else if (isYesterday(when)) {
            return res.getString(R.string.date_message_received_yesterday, formatLongTime(when));
        } else {
            // Both arguments are evaluated before getString runs. Each helper returns a String
            // copy before the next one clears sb, so the day-and-date text is not overwritten by
            // the time text.
            return res.getString(R.string.date_message_received, formatLongDayAndDate(when), formatLongTime(when));
        }
    }

    public CharSequence formatLongDate(long when) {
        Resources res = context.getResources();
        return res.getString(R.string.short_date_message_received, formatShortDate(when));
    }

    private CharSequence formatLongDayAndDate(long when) {
        sb.setLength(0);
        DateUtils.formatDateRange(context, dateFormatter, when, when,
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return sb.toString();
    }

    public CharSequence formatLongTime(long when) {
        sb.setLength(0);
        DateUtils.formatDateRange(context, dateFormatter, when, when, DateUtils.FORMAT_SHOW_TIME);
        return sb.toString();
    }

    public CharSequence formatHumanFriendlyShortDate(long when) {
        Resources res = context.getResources();
        if (DateUtils.isToday(when)) {
            return res.getString(R.string.short_date_message_received_today);
        } else if (isYesterday(when)) {
            return res.getString(R.string.short_date_message_received_yesterday);
        } else {
            return res.getString(R.string.short_date_message_received, formatShortDate(when));
        }
    }

    public CharSequence formatHumanFriendlyDateTime(long when) {
        Resources res = context.getResources();
        if (DateUtils.isToday(when)) {
            return res.getString(R.string.date_message_received_today_time, formatLongTime(when));
        } else if (isYesterday(when)) {
            // Unlike formatHumanFriendlyShortDateTime, yesterday here gets the bare label with no
            // time appended.
            return res.getString(R.string.short_date_message_received_yesterday);
        } else if (isThisYear(when)) {
            // Only reached for days before yesterday; dates in the current calendar year drop the
            // year to keep the label short.
            return res.getString(R.string.short_date_message_received, formatShortDateWithoutYear(when));
        } else {
            return res.getString(R.string.short_date_message_received, formatShortDate(when));
        }
    }

    public CharSequence formatHumanFriendlyShortDateTime(long when) {
        Resources res = context.getResources();
        if (DateUtils.isToday(when)) {
            return res.getString(R.string.date_message_received_today, formatLongTime(when));
        } else if (isYesterday(when)) {
            return res.getString(R.string.date_message_received_yesterday, formatLongTime(when));
        } else {
            return res.getString(R.string.short_date_message_received, formatShortDate(when));
        }
    }

    /**
     * Compares the year fields of both instants after each is placed in the device's default time
     * zone, the zone a new Time uses.
     */
    private static boolean isThisYear(long when) {
        Time then = new Time();
        then.set(when);

        int thenYear = then.year;

        Time now = new Time();
        now.set(System.currentTimeMillis());

        int currentYear = now.year;

        return thenYear == currentYear;
    }

    private static boolean isYesterday(long when) {
        Time then = new Time();
        // set fills gmtoff for the local zone, which getJulianDay needs so days are counted in
        // local time rather than UTC.
        then.set(when);

        // compare Julian days so that month and year boundaries are handled
        int thenJulianDay = Time.getJulianDay(when, then.gmtoff);

        Time now = new Time();
        long currentTime = System.currentTimeMillis();
        now.set(currentTime);

        int currentJulianDay = Time.getJulianDay(currentTime, now.gmtoff);

        // Take a message sent late on the last day of a month and checked the next morning: its
        // Julian day is exactly one less than now, so it counts as yesterday even though the month
        // changed.
        return thenJulianDay == currentJulianDay - 1;
    }

}
