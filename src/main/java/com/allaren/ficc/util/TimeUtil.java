/*
 * Turns dates into display strings: a run of consecutive day strings, labels relative to today,
 * relative comment times, and fixed-pattern output. Fixed patterns use static shared
 * SimpleDateFormat instances. Server times in the form yyyy-MM-dd'T'HH:mm:ss'Z' are parsed as UTC
 * and shown in the default time zone. Parse failures give "" for text results and -1 for numeric
 * ones.
 */
package com.allaren.ficc.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    private static final SimpleDateFormat BTIME_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale
            .getDefault());
    private static final SimpleDateFormat
            MONTH_DAY_FORMAT =
            new SimpleDateFormat("MM月dd日", Locale.getDefault());
    private static final SimpleDateFormat
            NEWS_MONTH_DAY_FORMAT =
            new SimpleDateFormat("MM-dd", Locale.getDefault());
    private static final SimpleDateFormat
            DATE_WEEK_FORMAT =
            new SimpleDateFormat("E", Locale.getDefault());
    private static final SimpleDateFormat QTIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd",
            Locale
            .getDefault());
    private static final SimpleDateFormat TIME_HOUR_MIN = new SimpleDateFormat("HH:mm", Locale
            .getDefault());

    /**
     * 24 hours in milliseconds, used as the step between days and as the width of the relative-day
     * windows.
     */
    private static final long ONE_DAY = 86400 * 1000L;

    public static String[] getBTimeTwoWeeks(int timerange) {
        // timerange must be at least 1: with 0 the write to times[0] throws
        // ArrayIndexOutOfBoundsException.
        String[] times = new String[timerange];
        Calendar c = Calendar.getInstance();

        c.set(Calendar.YEAR, c.get(Calendar.YEAR));
        c.set(Calendar.MONTH, c.get(Calendar.MONTH));
        c.set(Calendar.DATE, c.get(Calendar.DATE));

        long k_time = c.getTimeInMillis();

        times[0] = BTIME_FORMAT.format(k_time);

        // times[0] is today and each later entry is one day further, all as yyyyMMdd strings.
        for (int i = 1; i < times.length; i++) {
            k_time += ONE_DAY;
            times[i] = BTIME_FORMAT.format(k_time);
        }

        return times;
    }

    public static CharSequence getQTimeDisplay(String bTime) {
        String rst;
        String week;
        try {
            // Formatting and reparsing with a date-only pattern cuts now down to local midnight,
            // so the differences below count whole days.
            long today = QTIME_FORMAT.parse(QTIME_FORMAT.format(new Date())).getTime();
            Date bDate = QTIME_FORMAT.parse(bTime);
            long tt = bDate.getTime();
            week = DATE_WEEK_FORMAT.format(bDate);
            // A difference under one day, including any past date, gives "今天"; the next two
            // windows give "明天" and "后天", and later dates show the weekday.
            if (tt - today < ONE_DAY) {
                rst = "今天";
            } else if (tt - today < 2 * ONE_DAY) {
                rst = "明天";
            } else if (tt - today < 3 * ONE_DAY) {
                rst = "后天";
            } else {
                rst = week;
            }
            // The result is the input string followed by the label in parentheses, or "" when
            // bTime cannot be parsed.
            return String.format("%s (%s)", bTime, rst);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static CharSequence getBTimeDisplay(String bTime) {
        String rst;
        String week;
        try {
            // Same day windows as getQTimeDisplay, but for yyyyMMdd input; later dates show month
            // and day, and the weekday goes on a second line.
            long today = BTIME_FORMAT.parse(BTIME_FORMAT.format(new Date())).getTime();
            Date bDate = BTIME_FORMAT.parse(bTime);
            long tt = bDate.getTime();
            week = DATE_WEEK_FORMAT.format(bDate);

            if (tt - today < ONE_DAY) {
                rst = "今天";
            } else if (tt - today < 2 * ONE_DAY) {
                rst = "明天";
            } else if (tt - today < 3 * ONE_DAY) {
                rst = "后天";
            } else {
                rst = MONTH_DAY_FORMAT.format(bDate);
            }
            return String.format("%s\n(%s)", rst, week);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * time_ms is used as epoch milliseconds.
     */
    public static String getTimeCommentFormat(long time_ms) {
        Calendar calendar = Calendar.getInstance();
        // Milliseconds elapsed since local midnight; a time within that span of now counts as
        // today.
        long ms = (3600L * calendar.get(Calendar.HOUR_OF_DAY) + 60L *
                calendar.get(Calendar.MINUTE)
                + calendar.get
                (Calendar.SECOND)) * 1000L;
        long ms_now = System.currentTimeMillis();
        Date date = new Date(time_ms);
        String string;

        if (ms_now - time_ms < ms) {// today
            long sub = ms_now - time_ms;
            Date subDate = new Date(sub);
            // Under a minute gives "刚刚"; under an hour formats the minute count of the elapsed
            // time with the pattern "m分钟前".
            if (sub < 60 * 60 * 1 * 1000L) {
                if (sub < 60 * 1000L) {
                    string = "刚刚";
                } else {
                    DateFormat formatter = new SimpleDateFormat("m分钟前", Locale.getDefault());
                    string = formatter.format(subDate);
                }
            } else {
                Date nowDate = new Date(ms_now);
                int createHour = date.getHours();
                int nowHour = nowDate.getHours();
                int createMin = date.getMinutes();
                int nowMin = nowDate.getMinutes();
                int subMin = nowMin - createMin;
                int subHour = nowHour - createHour;
                // Hours come from the clock fields, rounded by the minute gap: created 09:50 and
                // now 11:10 gives subHour 2 and subMin -40, which drops it to "1小时前".
                if (subMin < -30) {
                    subHour--;
                } else if (subMin > 30) {
                    subHour++;
                }
                string = subHour + "小时前";
            }
        } else if (ms_now - time_ms < ONE_DAY + ms) {// 昨天
            String startDesc = "昨天";
            DateFormat endFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String endDesc = endFormatter.format(date);
            string = startDesc + " " + endDesc;
        } else if (ms_now - time_ms < 2 * ONE_DAY + ms) {
            String startDesc = "前天";
            DateFormat endFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String endDesc = endFormatter.format(date);
            string = startDesc + " " + endDesc;
        } else {// 再往前，显示月日时分
            DateFormat formatter = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            string = formatter.format(date);
        }
        return string;
    }

    /**
     * 日期的年月日格式
     *
     * @param time
     * @return
     */
    public static String getYMDDate(long time) {
        DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        return formatter.format(new Date(time));
    }

    /**
     * 根据时间格式化时间  08:00
     *
     * @param date
     * @return
     */
    public static String getLiveTime(String date) {
        if (TextUtils.isEmpty(date)) return "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale
                .getDefault());
        // The trailing Z is matched as a literal, so the zone is set to UTC explicitly;
        // TIME_HOUR_MIN then prints in the default zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = "";
        try {
            format = TIME_HOUR_MIN.format(df.parse(date));
        } catch (ParseException e) {
        }
        return format;
    }

    /**
     * 根据时间格式化时间 03-11
     *
     * @param date
     * @return
     */
    public static String getNewsTime(String date) {
        if (TextUtils.isEmpty(date)) return "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale
                .getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = "";
        try {
            // Prints as MM-dd, or "" when the input is empty or unparsable.
            format = NEWS_MONTH_DAY_FORMAT.format(df.parse(date));
        } catch (ParseException e) {
        }
        return format;
    }

    /**
     * 根据时间格式化时间 03月11日
     *
     * @param date
     * @return
     */
    public static String getLiveGroupTime(String date) {
        if (TextUtils.isEmpty(date)) return "";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale
                .getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = "";
        try {
            // Prints as MM月dd日, or "" when the input is empty or unparsable.
            format = MONTH_DAY_FORMAT.format(df.parse(date));
        } catch (ParseException e) {
        }
        return format;
    }

    /**
     * 根据时间格式化时间 返回毫秒值
     *
     * @param date
     * @return
     */
    public static long getMillisSecond(String date) {
        if (TextUtils.isEmpty(date)) {
            return -1;
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale
                    .getDefault());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = -1;
            try {
                // Returns epoch milliseconds, or -1 when the input is empty or unparsable.
                millis = df.parse(date).getTime();
            } catch (ParseException e) {
            }
            return millis;
        }
    }

    /**
     * 根据时间格式化时间 返回秒值
     *
     * @param date
     * @return
     */
    public static long getLiveTimeMillis(String date) {
        if (TextUtils.isEmpty(date)) {
            return -1;
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale
                    .getDefault());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            long sec = -1;
            try {
                // Divides by 1000, so the result is whole seconds; -1 for empty or unparsable
                // input.
                sec = df.parse(date).getTime() / 1000;
            } catch (ParseException e) {
            }
            return sec;
        }
    }
}
