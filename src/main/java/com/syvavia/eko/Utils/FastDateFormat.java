package com.syvavia.eko.Utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe date formatter, DateFormatter's type. The formatting is commons-lang3's
 * FastDateFormat (same API).
 */
public class FastDateFormat extends org.apache.commons.lang3.time.FastDateFormat {

    protected FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        super(pattern, timeZone, locale);
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(pattern, TimeZone.getDefault(), locale);
    }
}
