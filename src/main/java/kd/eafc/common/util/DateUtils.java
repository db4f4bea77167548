package kd.eafc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting and parsing. The default pattern is yyyy-MM-dd: format(date) writes it and
 * parseDate reads it back.
 */
public final class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Now in the given pattern, e.g. getDate("yyyyMMdd") gives "20240115".
     */
    public static String getDate(String pattern) {
        return format(new Date(), pattern);
    }

    /**
     * The start of today (00:00), which a date already past falls before.
     */
    public static Date getToday() {
        return parseDate(getDate(DEFAULT_PATTERN));
    }

    /**
     * The date in the default pattern; null for null.
     */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /**
     * The date in the given pattern; null for null.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * A Date as it is, or text in the default pattern (or with a time, yyyy-MM-dd HH:mm:ss) as a
     * Date; null for null or empty text.
     */
    public static Date parseDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > DEFAULT_PATTERN.length() ? DATE_TIME_PATTERN : DEFAULT_PATTERN;
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
