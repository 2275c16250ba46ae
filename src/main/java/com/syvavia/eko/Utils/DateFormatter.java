/*
 * Builds date and time formatters for the device locale and uses them to format epoch-millisecond
 * timestamps for chat headers, full date-times and home-list entries. recreateFormatters runs once
 * when the class loads and can be called again to rebuild the formatters after the locale or the
 * clock setting changes. It reads Eko.applicationContext, so that context has to be set before the
 * class is first used.
 */
package com.syvavia.eko.Utils;

import android.text.format.DateFormat;

import com.syvavia.App.Eko;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private static FastDateFormat formatterYear, formatterDay, fullDateTime, chatFullDate;

    static {
        recreateFormatters();
    }

    public static void recreateFormatters() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if (lang == null)
            lang = "en";

        // English uses month-first short dates, while Spanish and all other languages use
        // day-first dates, and Spanish also spells out 'de' between the parts of the long date.
        if (lang.equals("en")) {
            formatterYear = FastDateFormat.getInstance("M/dd/yy", locale);
            chatFullDate = FastDateFormat.getInstance("MMMM d, yyyy", locale);
            fullDateTime = FastDateFormat.getInstance("M/dd/yy, h:mm a", locale);

        } else if (lang.startsWith("es")) {
            formatterYear = FastDateFormat.getInstance("dd/MM/yy", locale);
            chatFullDate = FastDateFormat.getInstance("d 'de' MMMM 'de' yyyy", locale);
            fullDateTime = FastDateFormat.getInstance("dd/MM/yy, h:mm a", locale);

        } else {
            formatterYear = FastDateFormat.getInstance("dd/MM/yy", locale);
            chatFullDate = FastDateFormat.getInstance("d MMMM yyyy", locale);
            fullDateTime = FastDateFormat.getInstance("dd/MM/yy, h:mm a", locale);
        }

        // The time-of-day format follows the device's 24-hour setting. In 12-hour mode only Arabic
        // keeps the device locale for the AM/PM marker, and every other language uses Locale.US.
        if(DateFormat.is24HourFormat(Eko.applicationContext)) {
            formatterDay = FastDateFormat.getInstance("HH:mm", locale);
        } else {
            if(lang.toLowerCase().equals("ar"))
                formatterDay = FastDateFormat.getInstance("h:mm a", locale);
            else
                formatterDay = FastDateFormat.getInstance("h:mm a", Locale.US);
        }
    }

    public static String formatDateChat(long date) {
        return chatFullDate.format(date);
    }

    public static String formatDay(long date) {
        return formatterDay.format(date);
    }

    public static String formatFullDateTime(long date) {
        return fullDateTime.format(date);
    }

    /**
     * A timestamp from today, or from yesterday within the last eight hours, shows only the time,
     * and other timestamps show the short date. Days are compared by day of year; today's must also
     * be this year's.
     */
    public static String HomeViewDateFormat(long epochMilliseconds) {
        Calendar rightNow = Calendar.getInstance();
        int currentDay = rightNow.get(Calendar.DAY_OF_YEAR);
        int currentYear = rightNow.get(Calendar.YEAR);
        rightNow.setTimeInMillis(epochMilliseconds);
        int timeStampDay = rightNow.get(Calendar.DAY_OF_YEAR);
        // Example: it is now day 100 at 03:00 and the timestamp is day 99 at 22:00, so
        // dayDifference is -1. Five hours have passed, which is under the 28800000 ms (8 hours)
        // limit, so only the time is shown.
        int dayDifference = timeStampDay - currentDay;

        if ((dayDifference == 0 && rightNow.get(Calendar.YEAR) == currentYear) || (dayDifference == -1 && (System.currentTimeMillis() - epochMilliseconds < 28800000)))
            return formatterDay.format(new Date(epochMilliseconds));
        else
            return formatterYear.format(new Date(epochMilliseconds));
    }
}
