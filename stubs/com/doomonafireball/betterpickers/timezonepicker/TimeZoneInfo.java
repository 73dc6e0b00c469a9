/*
 * Stand-in for the betterpickers library's TimeZoneInfo: one time zone offered by the time zone
 * picker, with the country it lies in and its offset from GMT at the picker's time.
 */
package com.doomonafireball.betterpickers.timezonepicker;

import java.util.TimeZone;

public class TimeZoneInfo {

    public String mTzId;
    /** Name of the zone's country in the default locale, or null when the zone has none. */
    public String mCountry;
    public String mDisplayName;
    /** Offset from GMT in milliseconds at the time the info was made for. */
    public int mRawOffset;
    public boolean mUsesDst;

    public TimeZoneInfo(TimeZone timeZone, String country, long time) {
        mTzId = timeZone.getID();
        mCountry = country;
        mRawOffset = timeZone.getOffset(time);
        mUsesDst = timeZone.useDaylightTime();
        mDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(new java.util.Date(time)),
                TimeZone.LONG);
    }

    /**
     * The offset as "GMT+5:30", "GMT-8" or "GMT".
     */
    public String getGmtDisplayName() {
        StringBuilder sb = new StringBuilder("GMT");
        if (mRawOffset != 0) {
            int minutes = Math.abs(mRawOffset) / 60000;
            sb.append(mRawOffset > 0 ? '+' : '-');
            sb.append(minutes / 60);
            if (minutes % 60 != 0) {
                sb.append(':');
                if (minutes % 60 < 10) {
                    sb.append('0');
                }
                sb.append(minutes % 60);
            }
        }
        return sb.toString();
    }
}
