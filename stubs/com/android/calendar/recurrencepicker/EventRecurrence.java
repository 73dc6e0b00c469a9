/*
 * Stand-in for the recurrence picker's EventRecurrence: the parts of an RFC 5545 RRULE body
 * ("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE") that the picker and its formatter deal with, plus the
 * app's "FREQ=PARENT" (repeat with the parent task), the start date the rule is read against and
 * whether the task repeats from its due or its completion date.
 */
package com.android.calendar.recurrencepicker;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventRecurrence {

    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;
    /** The app's own frequency: the task repeats when its parent does. */
    public static final int PARENT = 8;

    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    private static final int[] DAYS = {SU, MO, TU, WE, TH, FR, SA};
    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final int[] FREQS = {DAILY, WEEKLY, MONTHLY, YEARLY, PARENT};
    private static final String[] FREQ_NAMES = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY", "PARENT"};

    public Time startDate;
    public int repeatFrom;

    public int freq;
    /** 0 when the rule gives none (every period). */
    public int interval;
    /** 0 when the rule gives none. */
    public int count;
    /** The UNTIL value as written in the rule, or null. */
    public String until;
    /** BYDAY days ({@link #SU} .. {@link #SA}); bydayNum holds each day's ordinal, 0 for every. */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;

    public static class InvalidFormatException extends RuntimeException {
        public InvalidFormatException(String message) {
            super(message);
        }
    }

    public void setStartDate(Time startDate) {
        this.startDate = startDate;
    }

    public void setRepeatFrom(int repeatFrom) {
        this.repeatFrom = repeatFrom;
    }

    /**
     * @param calendarDay {@link Calendar#SUNDAY} .. {@link Calendar#SATURDAY}
     * @return {@link #SU} .. {@link #SA}
     */
    public static int calendarDay2Day(int calendarDay) {
        if (calendarDay < Calendar.SUNDAY || calendarDay > Calendar.SATURDAY) {
            throw new IllegalArgumentException("bad day of week: " + calendarDay);
        }
        return DAYS[calendarDay - Calendar.SUNDAY];
    }

    /**
     * @return {@link Calendar#SUNDAY} .. {@link Calendar#SATURDAY}
     */
    public static int day2CalendarDay(int day) {
        return dayIndex(day) + Calendar.SUNDAY;
    }

    /**
     * @return the day's two letters in a rule, "MO" for {@link #MO}
     */
    public static String day2String(int day) {
        return DAY_NAMES[dayIndex(day)];
    }

    private static int dayIndex(int day) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i] == day) {
                return i;
            }
        }
        throw new IllegalArgumentException("bad day argument: " + day);
    }

    /**
     * Reads a rule body; an "RRULE:" prefix is skipped. Parts the picker does not deal with are
     * skipped too.
     *
     * @throws InvalidFormatException when a known part is malformed or FREQ is missing
     */
    public void parse(String recur) {
        freq = 0;
        interval = 0;
        count = 0;
        until = null;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthday = null;
        bymonthdayCount = 0;
        bymonth = null;
        bymonthCount = 0;

        if (recur == null) {
            throw new InvalidFormatException("no rule");
        }
        String rule = recur.trim();
        if (rule.toUpperCase(Locale.US).startsWith("RRULE:")) {
            rule = rule.substring("RRULE:".length());
        }
        for (String part : rule.split(";")) {
            if (part.length() == 0) {
                continue;
            }
            int equals = part.indexOf('=');
            if (equals <= 0) {
                throw new InvalidFormatException("missing '=' in " + part);
            }
            String name = part.substring(0, equals).toUpperCase(Locale.US);
            String value = part.substring(equals + 1).toUpperCase(Locale.US);
            if ("FREQ".equals(name)) {
                freq = parseFreq(value);
            } else if ("INTERVAL".equals(name)) {
                interval = parsePositive(name, value);
            } else if ("COUNT".equals(name)) {
                count = parsePositive(name, value);
            } else if ("UNTIL".equals(name)) {
                until = value;
            } else if ("BYDAY".equals(name)) {
                String[] days = value.split(",");
                byday = new int[days.length];
                bydayNum = new int[days.length];
                for (int i = 0; i < days.length; i++) {
                    parseDay(days[i], i);
                }
                bydayCount = days.length;
            } else if ("BYMONTHDAY".equals(name)) {
                bymonthday = parseInts(name, value);
                bymonthdayCount = bymonthday.length;
            } else if ("BYMONTH".equals(name)) {
                bymonth = parseInts(name, value);
                bymonthCount = bymonth.length;
            }
        }
        if (freq == 0) {
            throw new InvalidFormatException("FREQ is missing in " + recur);
        }
    }

    private static int parseFreq(String value) {
        for (int i = 0; i < FREQ_NAMES.length; i++) {
            if (FREQ_NAMES[i].equals(value)) {
                return FREQS[i];
            }
        }
        throw new InvalidFormatException("bad FREQ: " + value);
    }

    private static int parsePositive(String name, String value) {
        try {
            int number = Integer.parseInt(value);
            if (number > 0) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new InvalidFormatException("bad " + name + ": " + value);
    }

    private static int[] parseInts(String name, String value) {
        String[] items = value.split(",");
        int[] numbers = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                numbers[i] = Integer.parseInt(items[i].startsWith("+") ? items[i].substring(1) : items[i]);
            } catch (NumberFormatException e) {
                throw new InvalidFormatException("bad " + name + ": " + value);
            }
        }
        return numbers;
    }

    /** Reads "MO", "2TU", "+1WE" or "-1FR" into byday[i] and bydayNum[i]. */
    private void parseDay(String value, int i) {
        if (value.length() < 2) {
            throw new InvalidFormatException("bad BYDAY: " + value);
        }
        int split = value.length() - 2;
        byday[i] = DAYS[indexOfDayName(value.substring(split))];
        bydayNum[i] = 0;
        if (split > 0) {
            String number = value.substring(0, split);
            try {
                bydayNum[i] = Integer.parseInt(number.startsWith("+") ? number.substring(1) : number);
            } catch (NumberFormatException e) {
                throw new InvalidFormatException("bad BYDAY: " + value);
            }
            if (bydayNum[i] == 0 || Math.abs(bydayNum[i]) > 53) {
                throw new InvalidFormatException("bad BYDAY: " + value);
            }
        }
    }

    private static int indexOfDayName(String value) {
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equals(value)) {
                return i;
            }
        }
        throw new InvalidFormatException("bad day: " + value);
    }

    /**
     * The rule body, without "RRULE:"; parts left unset are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FREQ=");
        for (int i = 0; i < FREQS.length; i++) {
            if (FREQS[i] == freq) {
                sb.append(FREQ_NAMES[i]);
            }
        }
        if (freq == PARENT) {
            return sb.toString();
        }
        if (!TextUtils.isEmpty(until)) {
            sb.append(";UNTIL=").append(until);
        }
        if (count != 0) {
            sb.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            sb.append(";INTERVAL=").append(interval);
        }
        if (bydayCount > 0) {
            List<String> days = new ArrayList<String>();
            for (int i = 0; i < bydayCount; i++) {
                days.add((bydayNum[i] != 0 ? String.valueOf(bydayNum[i]) : "") + day2String(byday[i]));
            }
            sb.append(";BYDAY=").append(TextUtils.join(",", days));
        }
        appendInts(sb, "BYMONTHDAY", bymonthday, bymonthdayCount);
        appendInts(sb, "BYMONTH", bymonth, bymonthCount);
        return sb.toString();
    }

    private static void appendInts(StringBuilder sb, String name, int[] numbers, int count) {
        if (count > 0) {
            sb.append(';').append(name).append('=');
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(numbers[i]);
            }
        }
    }
}
