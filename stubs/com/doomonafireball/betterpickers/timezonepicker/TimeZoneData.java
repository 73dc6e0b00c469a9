/*
 * Stand-in for the betterpickers library's TimeZoneData: the time zones the picker offers (one per
 * location, from ICU), each with its country, ordered by offset at a given time and then by name.
 */
package com.doomonafireball.betterpickers.timezonepicker;

import android.content.Context;
import android.icu.util.TimeZone.SystemTimeZoneType;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TimeZoneData {

    private final List<TimeZoneInfo> mTimeZones = new ArrayList<TimeZoneInfo>();

    /**
     * @param defaultTimeZoneId a zone to offer even when it names no location (like "UTC")
     * @param time the time at which offsets and names are taken
     */
    public TimeZoneData(Context context, String defaultTimeZoneId, long time) {
        Set<String> ids = android.icu.util.TimeZone.getAvailableIDs(
                SystemTimeZoneType.CANONICAL_LOCATION, null, null);
        for (String id : ids) {
            mTimeZones.add(newInfo(id, time));
        }
        if (!TextUtils.isEmpty(defaultTimeZoneId) && findIndexByTimeZoneIdSlow(defaultTimeZoneId) < 0) {
            mTimeZones.add(newInfo(defaultTimeZoneId, time));
        }
        Collections.sort(mTimeZones, new Comparator<TimeZoneInfo>() {
            @Override
            public int compare(TimeZoneInfo lhs, TimeZoneInfo rhs) {
                if (lhs.mRawOffset != rhs.mRawOffset) {
                    return lhs.mRawOffset < rhs.mRawOffset ? -1 : 1;
                }
                return lhs.mTzId.compareTo(rhs.mTzId);
            }
        });
    }

    private static TimeZoneInfo newInfo(String id, long time) {
        String country = null;
        String region = android.icu.util.TimeZone.getRegion(id);
        // "001" is the region of zones that belong to no country
        if (region != null && region.length() == 2) {
            country = new Locale("", region).getDisplayCountry();
        }
        return new TimeZoneInfo(TimeZone.getTimeZone(id), country, time);
    }

    public int size() {
        return mTimeZones.size();
    }

    public TimeZoneInfo get(int position) {
        return mTimeZones.get(position);
    }

    /**
     * Position of the zone with the id, or else with the id's canonical form (for an alias such as
     * "US/Eastern"), by a walk over all zones; -1 when it is not offered.
     */
    public int findIndexByTimeZoneIdSlow(String timeZoneId) {
        if (timeZoneId == null) {
            return -1;
        }
        int index = indexOf(timeZoneId);
        if (index < 0) {
            String canonicalId = android.icu.util.TimeZone.getCanonicalID(timeZoneId);
            if (canonicalId != null && !canonicalId.equals(timeZoneId)) {
                index = indexOf(canonicalId);
            }
        }
        return index;
    }

    private int indexOf(String timeZoneId) {
        for (int i = 0; i < mTimeZones.size(); i++) {
            if (mTimeZones.get(i).mTzId.equals(timeZoneId)) {
                return i;
            }
        }
        return -1;
    }
}
