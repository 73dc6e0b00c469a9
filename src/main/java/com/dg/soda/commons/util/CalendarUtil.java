/*
 * Finds the current week's bounds by walking today back to the configured first weekday, then six
 * days forward for the last day.
 */
package com.dg.soda.commons.util;

import java.util.Calendar;

public class CalendarUtil {
    /**
     * Public and mutable; changing it shifts both methods' results.
     */
    public static int firstDayOfWeek = Calendar.MONDAY;


    public static Calendar getFirstDayOfWeek() {
        Calendar calendar = Calendar.getInstance();

        // Steps back one day at a time, at most six steps, keeping the current time of day.
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DATE, -1);
        }

        return calendar;
    }

    public static Calendar getLastDayOfWeek() {
        Calendar calendar = getFirstDayOfWeek();
        calendar.add(Calendar.DATE, 6);

        return calendar;
    }
}
