package com.lorvirel.dradelor.logan;

import java.util.Calendar;

/**
 * Day arithmetic for the day-file logs.
 */
public final class LogDefaultHighPerformance {

    /**
     * Start of today in local time, in ms.
     */
    public static long currentDayTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
