package com.mivorio.dev430593.app578365;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of feeds and tracks: RFC 822 (RSS pubDate), ISO 8601 and a bare year.
 */
public final class DateParser {

    /**
     * Formats are tried in this order, and the first one that reads the whole string wins. "Z"
     * reads numeric offsets such as "+0000"; "z" reads zone names such as "GMT".
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy",
    };

    private DateParser() {
    }

    /**
     * Returns null for a null or empty string. The screens call getTime() on the result of any
     * other string, so one that no format reads gives the start of the epoch.
     */
    public static Date parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        for (String format : FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            // A format with no zone, such as "yyyy-MM-dd", is read as UTC, so "2020-01-05" gives
            // midnight UTC.
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            // parse stops at the first character it cannot read. Requiring the index at the end
            // rejects a prefix match, so "yyyy-MM-dd" does not accept "2020-01-05T10:00".
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        return new Date(0);
    }
}
