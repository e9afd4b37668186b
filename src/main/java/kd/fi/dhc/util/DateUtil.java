/*
 * Date helpers.
 */
package kd.fi.dhc.util;

import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 两个日期相差的天数（第二个减第一个）
     */
    public static long getDistanceOfTwoDate(Date before, Date after) {
        // Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
        return (after.getTime() - before.getTime()) / DAY_MILLIS;
    }
}
