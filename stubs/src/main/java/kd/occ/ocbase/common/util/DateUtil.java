// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

public class DateUtil {

    public static Date asDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getNowDate() {
        return TimeServiceHelper.now();
    }

    public static Date getNextDate(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getDayFirst(Date date) {
        return dayAt(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getDayLast(Date date) {
        return dayAt(date, 23, 59, 59, 999);
    }

    /** 00:00 of the first day of the current month. */
    public static Date getFirstDayOfMonth() {
        Calendar c = Calendar.getInstance();
        c.setTime(getDayFirst(getNowDate()));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static String getDateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getDateTimeFormat(Date date) {
        return getDateFormat(date, "yyyy-MM-dd HH:mm:ss");
    }

    private static Date dayAt(Date date, int hour, int minute, int second, int milli) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, milli);
        return c.getTime();
    }
}
