/*
 * Stand-in for the recurrence picker's EventRecurrenceFormatter: words an EventRecurrence for the
 * user, e.g. "Every 2 weeks on Mon, Wed; until Jan 5, 2027".
 */
package com.android.calendar.recurrencepicker;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import java.util.Calendar;

public class EventRecurrenceFormatter {

    private static final String[] ORDINALS = {"first", "second", "third", "fourth", "fifth"};

    private EventRecurrenceFormatter() {
    }

    /**
     * @param displayEnd whether the rule's end (a count or an until date) is worded too
     * @return the wording, or null for a frequency it does not know
     */
    public static String getRepeatString(Context context, Resources r, EventRecurrence recurrence,
            boolean displayEnd) {
        StringBuilder sb = new StringBuilder();
        int interval = recurrence.interval <= 1 ? 1 : recurrence.interval;
        Time start = recurrence.startDate;

        switch (recurrence.freq) {
            case EventRecurrence.PARENT:
                return "With parent";
            case EventRecurrence.DAILY:
                sb.append(interval == 1 ? "Daily" : "Every " + interval + " days");
                break;
            case EventRecurrence.WEEKLY:
                if (interval == 1 && isWeekdays(recurrence)) {
                    sb.append("Every weekday (Mon\u2013Fri)");
                    break;
                }
                sb.append(interval == 1 ? "Weekly" : "Every " + interval + " weeks");
                if (recurrence.bydayCount > 0) {
                    sb.append(" on ");
                    for (int i = 0; i < recurrence.bydayCount; i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(dayName(recurrence.byday[i], DateUtils.LENGTH_MEDIUM));
                    }
                } else if (start != null) {
                    sb.append(" on ").append(DateUtils.getDayOfWeekString(start.weekDay + Calendar.SUNDAY,
                            DateUtils.LENGTH_MEDIUM));
                }
                break;
            case EventRecurrence.MONTHLY:
                sb.append(interval == 1 ? "Monthly" : "Every " + interval + " months");
                if (recurrence.bydayCount == 1) {
                    int num = recurrence.bydayNum[0];
                    sb.append(" (on ");
                    if (num == 0) {
                        sb.append("every ");
                    } else if (num == -1) {
                        sb.append("the last ");
                    } else if (num > 0 && num <= ORDINALS.length) {
                        sb.append("the ").append(ORDINALS[num - 1]).append(' ');
                    } else {
                        sb.append("the ").append(num).append(". ");
                    }
                    sb.append(dayName(recurrence.byday[0], DateUtils.LENGTH_LONG)).append(')');
                } else if (recurrence.bymonthdayCount > 0) {
                    sb.append(" (on day ");
                    for (int i = 0; i < recurrence.bymonthdayCount; i++) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(recurrence.bymonthday[i] == -1 ? "last" : String.valueOf(recurrence.bymonthday[i]));
                    }
                    sb.append(')');
                } else if (start != null) {
                    sb.append(" (on day ").append(start.monthDay).append(')');
                }
                break;
            case EventRecurrence.YEARLY:
                sb.append(interval == 1 ? "Yearly" : "Every " + interval + " years");
                if (start != null && recurrence.bymonthCount == 0 && recurrence.bydayCount == 0) {
                    sb.append(" (on ").append(DateUtils.formatDateTime(context, start.toMillis(false),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH))
                            .append(')');
                }
                break;
            default:
                return null;
        }

        if (displayEnd) {
            if (recurrence.count > 0) {
                sb.append(recurrence.count == 1 ? "; once" : "; " + recurrence.count + " times");
            } else if (recurrence.until != null) {
                try {
                    Time until = new Time();
                    until.parse(recurrence.until);
                    sb.append("; until ").append(DateUtils.formatDateTime(context, until.toMillis(false),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH));
                } catch (TimeFormatException e) {
                    sb.append("; until ").append(recurrence.until);
                }
            }
        }
        if (recurrence.repeatFrom == 1) {
            sb.append(", from completion date");
        }
        return sb.toString();
    }

    private static boolean isWeekdays(EventRecurrence recurrence) {
        if (recurrence.bydayCount != 5) {
            return false;
        }
        int days = 0;
        for (int i = 0; i < recurrence.bydayCount; i++) {
            if (recurrence.bydayNum[i] != 0) {
                return false;
            }
            days |= recurrence.byday[i];
        }
        return days == (EventRecurrence.MO | EventRecurrence.TU | EventRecurrence.WE
                | EventRecurrence.TH | EventRecurrence.FR);
    }

    private static String dayName(int day, int length) {
        return DateUtils.getDayOfWeekString(EventRecurrence.day2CalendarDay(day), length);
    }
}
