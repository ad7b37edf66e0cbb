/*
 * Date arithmetic on java.util.Calendar in the JVM's default time zone, plus text for second
 * counts and ISO-8601 parsing.
 */
package com.lannetra.server.common;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * Midnight in the server's default time zone on the same calendar day.
     */
    public static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The last millisecond of the same day, so a range from startOfDay to endOfDay covers the
     * whole day inclusively.
     */
    public static Date endOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /**
     * 秒数转为 x天x小时x分钟x秒（省略前面为 0 的单位）
     */
    public static String duration(long seconds) {
        // Example: 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, written 1天1小时1分钟1秒;
        // 3600 gives 1小时0分钟0秒, because smaller units are kept once a larger one appears.
        long d = seconds / 86400, h = seconds % 86400 / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (d > 0) {
            sb.append(d).append("天");
        }
        if (d > 0 || h > 0) {
            sb.append(h).append("小时");
        }
        if (d > 0 || h > 0 || m > 0) {
            sb.append(m).append("分钟");
        }
        return sb.append(s).append("秒").toString();
    }

    /**
     * 秒数转为 x年x天（一年按 365 天）
     */
    public static String durationYear(long seconds) {
        long days = seconds / 86400;
        // Example: 400 days gives 1年35天; seconds below a whole day are dropped.
        return days >= 365 ? days / 365 + "年" + days % 365 + "天" : days + "天";
    }

    /**
     * 两个时间之间相差的秒数（end - start）
     */
    public static long daysBetween(Date start, Date end) {
        // Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
        return (end.getTime() - start.getTime()) / 1000;
    }

    public static Date getFirstDayDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        // Sets midnight first, so the result is 00:00:00.000 on day 1 of the same month.
        c.setTime(startOfDay(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Integer getDaysOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // getActualMaximum accounts for month length and leap years, giving 29 for February in a
        // leap year.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * ISO-8601 时间串（如 Harbor 返回的 2020-01-01T08:00:00.123456Z）转为 Date
     */
    public static Date tranDate(String time) {
        // OffsetDateTime.parse needs an offset such as Z or +08:00, and text without one throws
        // DateTimeParseException; digits finer than milliseconds are lost in the Date.
        return time == null ? null : Date.from(OffsetDateTime.parse(time).toInstant());
    }

    public static Date toDate(String time) {
        return tranDate(time);
    }

    public static String dateToNumber(Date date) {
        // Fourteen digits with second precision, in the default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }
}
