/*
 * Formats the current time and measures the gap between two stamps in yyyy-MM-dd HH:mm:ss, the
 * format SysClient stores in Cache.
 */
package com.bribetor.iflow.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelper {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentTime() {
        return new SimpleDateFormat(FORMAT).format(new Date());
    }

    /**
     * 两个时间之间相隔的整分钟数
     */
    public static long getDateMinune(String from, String to) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        // Division truncates: 12:00:00 to 12:05:59 on the same day is 359000 ms, giving 5; a "to"
        // earlier than "from" gives a negative count.
        return (format.parse(to).getTime() - format.parse(from).getTime()) / 60000;
    }
}
