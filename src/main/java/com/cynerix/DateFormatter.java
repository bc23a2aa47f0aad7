/*
 * Parses date strings in one of two patterns, compares two such strings by time and formats
 * milliseconds as minute-precision text. compare builds on parseDate, so any text parseDate
 * rejects makes compare return -1. Every call creates its own SimpleDateFormat, so no formatter
 * instance is shared between threads.
 */
package com.cynerix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期解析、比较和格式化
 */
public final class DateFormatter {

    private static final String MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    private DateFormatter() {
    }

    /**
     * 按"yyyy-MM-dd HH:mm"解析，不成功再按"yyyy-MM-dd"解析；都不成功返回null
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String[] formats = {MINUTE_FORMAT, DAY_FORMAT};
        // The minute pattern is tried first. For example, "2024-01-01" fails it and then matches
        // the day pattern as midnight.
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over into the next year.
            sdf.setLenient(false);
            try {
                return sdf.parse(text.trim());
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        return null;
    }

    /**
     * 返回b - a的符号：b晚于a为1，相同为0，b早于a为-1；任一日期无法解析时返回-1
     */
    public static int compare(String a, String b) {
        Date dateA = parseDate(a);
        Date dateB = parseDate(b);
        if (dateA == null || dateB == null) {
            return -1;
        }
        // Example: compare("2024-01-01", "2024-01-02") gives 1, since the difference is positive.
        // The signum keeps large differences from overflowing an int.
        return Long.signum(dateB.getTime() - dateA.getTime());
    }

    /**
     * 毫秒时间格式化为"yyyy-MM-dd HH:mm"
     */
    public static String format(long millis) {
        return new SimpleDateFormat(MINUTE_FORMAT, Locale.CHINA).format(new Date(millis));
    }
}
