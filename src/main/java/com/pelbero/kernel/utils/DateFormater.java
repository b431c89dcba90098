/*
 * Formats millisecond timestamps or Date objects into strings with a caller-supplied pattern,
 * using two shared static SimpleDateFormat instances. Every method is synchronized on the class
 * because it changes a shared formatter's pattern, and for the GMT variant its time zone, right
 * before formatting. Any exception thrown while applying the pattern or formatting, such as an
 * invalid pattern, makes the method return null.
 */
package com.pelbero.kernel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateFormater {
    /**
     * Default-locale date formatter shared by both dateString overloads; it keeps whichever
     * pattern the last call applied.
     */
    public static SimpleDateFormat mSimpleDateFormat=(SimpleDateFormat) SimpleDateFormat.getDateInstance();
    /** 时区不同 */

    public static SimpleDateFormat deviceSimpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

    /**
     * 根据时间戳转字符串按照制定的格式输出
     * @param times
     * @param format
     * @return
     */
    public synchronized static String dateString(long times, String format) {
        try {
            mSimpleDateFormat.applyPattern(format);
            return mSimpleDateFormat.format(times);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * GMT时区+0
     * @param times
     * @param format
     * @return
     */
    public synchronized static String formatDeviceGMT(long times, String format) {
        try {
            // A zero raw offset gives GMT output regardless of the device zone, e.g. 0L with
            // pattern yyyy-MM-dd formats as 1970-01-01.
            SimpleTimeZone deviceTimeZone = new SimpleTimeZone(0, "GMT");
            deviceSimpleDateFormat.setTimeZone(deviceTimeZone);
            deviceSimpleDateFormat.applyPattern(format);
            return deviceSimpleDateFormat.format(times);
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * 根据日期转字符串按照制定的格式输出
     * @param date
     * @param format
     * @return
     */
    public synchronized static String dateString(Date date, String format) {
        try {
            mSimpleDateFormat.applyPattern(format);
            return mSimpleDateFormat.format(date);
        } catch (Exception e) {
        }
        return null;
    }
}
