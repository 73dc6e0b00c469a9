/*
 * Stand-in for the betterpickers library's TimeZonePickerUtils: the mark shown beside zones that keep
 * daylight saving time.
 */
package com.doomonafireball.betterpickers.timezonepicker;

public class TimeZonePickerUtils {

    /** A sun (U+2600). */
    private static final String DST_SYMBOL = "\u2600";

    private TimeZonePickerUtils() {
    }

    public static String getDstSymbol() {
        return DST_SYMBOL;
    }
}
