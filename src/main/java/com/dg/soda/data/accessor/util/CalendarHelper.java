/*
 * Builds, rounds and compares timestamps for task dates, times and reminders. Most helpers take
 * epoch milliseconds plus an optional time-zone ID, fall back to the device zone when the ID is
 * empty, and treat a ts of 0 or less as unset, using now or today instead. getNextOccurrence gives
 * an RFC 5545 recurrence iterator a start from getTodayNoonUTCIfNotSet and uses notNextDate to
 * skip occurrences that are not after that start. changeTimeZoneKeepAbsoluteNumbers rewrites a
 * task's due, start and reminder times so their calendar and clock numbers stay the same in a new
 * zone.
 */
package com.dg.soda.data.accessor.util;

import android.text.format.Time;
import android.util.Log;

import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarHelper
{
  static final String TAG = CalendarHelper.class.getSimpleName();

  /**
   * Returns now, or ts when positive, in tzId's zone, with seconds and milliseconds cleared; hour
   * and minute are kept, so 10:20:45 becomes 10:20:00.
   */
  public static Calendar getNowNoSecIfNotSet(long ts, String tzId)
  {

    Calendar now = StringUtils.isNotEmpty(tzId) ? Calendar.getInstance(TimeZone.getTimeZone(tzId)) : Calendar.getInstance();
    if (ts > 0)
      now.setTimeInMillis(ts);

    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);

    return now;
  }

  /**
   * Takes the value from getNowNoSecIfNotSet up to the start of the next hour: one hour is added,
   * carrying into the next day when needed, and the minute cleared, so 10:20 becomes 11:00.
   */
  public static Calendar setRoundOffHour(long ts, String tzId)
  {
    Calendar now = getNowNoSecIfNotSet(ts, tzId);

    now.add(Calendar.HOUR_OF_DAY, 1);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);

    return now;
  }

  /**
   * When isTimeSet is true, ts comes back untouched. Otherwise ts keeps its date, takes the
   * current clock hour and minute through replaceTime, and is moved to the next full hour; with
   * the clock at 14:37 the result is 15:00 on ts's date.
   */
  public static long setRoundOffHourIfTimeNotSet(long ts, boolean isTimeSet, String tzId)
  {
    if (isTimeSet)
      return ts;

    ts = replaceTime(ts, System.currentTimeMillis());

    // if time is not set then round off time
    Calendar roundedNow = setRoundOffHour(ts, tzId);
    return roundedNow.getTimeInMillis();
  }

  /**
   * A positive ts is returned as is, in tzId's zone. Otherwise today's year, month and day in the
   * device zone are placed at 12:00:00.000 UTC, which falls on that same calendar day in any zone
   * less than twelve hours from UTC.
   */
  public static Calendar getTodayNoonUTCIfNotSet(long ts, String tzId)
  {

    Calendar calendar;

    if (ts > 0)
    {
      calendar = StringUtils.isNotEmpty(tzId) ? Calendar.getInstance(TimeZone.getTimeZone(tzId)) : Calendar.getInstance();
      calendar.setTimeInMillis(ts);
    }
    else
    {
      Calendar now = Calendar.getInstance();

      calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
      calendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
      calendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
      calendar.set(Calendar.HOUR_OF_DAY, 12);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
    }

    return calendar;
  }

  /**
   * A positive ts is returned in tzId's zone; otherwise the result is local midnight of today from
   * getTodayBod.
   */
  public static Calendar getTodayBodIfNotSet(long ts, String tzId)
  {

    Calendar calendar;

    if (ts > 0)
    {
      calendar = StringUtils.isNotEmpty(tzId) ? Calendar.getInstance(TimeZone.getTimeZone(tzId)) : Calendar.getInstance();
      calendar.setTimeInMillis(ts);
    }
    else
      calendar = getTodayBod();

    return calendar;
  }

  /**
   * Today at 00:00:00.000 in the device zone.
   */
  public static Calendar getTodayBod()
  {
    Calendar now = Calendar.getInstance();
    now.set(Calendar.HOUR_OF_DAY, 0);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);

    return now;
  }

  /**
   * Calendar.add carries over month and year ends, so a delta of -1 on the first of a month gives
   * midnight on the last day of the month before.
   */
  public static Calendar getTodayBodPlusDelta(int dayDelta)
  {
    Calendar now = getTodayBod();
    now.add(Calendar.DATE, dayDelta);

    return now;
  }

  /**
   * Moves ts by dayDelta calendar days in the device zone and keeps its clock time.
   */
  public static Calendar applyDaysOffset(long ts, int dayDelta)
  {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(ts);
    now.add(Calendar.DATE, dayDelta);

    return now;
  }

  /**
   * Today's last millisecond, 23:59:59.999, in the device zone; together with getTodayBod it
   * bounds today inclusively.
   */
  public static Calendar getTodayEod()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);

    return calendar;
  }

  /**
   * Steps back one day before fixing the clock fields, giving yesterday at 23:59:59.999 in the
   * device zone.
   */
  public static Calendar getYesterdayEod()
  {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, -1);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);

    return calendar;
  }

  /**
   * unit is a Calendar field constant: getNowPlusDelta(Calendar.HOUR, 2) is now plus two hours,
   * and a negative delta moves backwards.
   */
  public static Calendar getNowPlusDelta(int unit, int delta)
  {
    Calendar now = Calendar.getInstance();
    now.add(unit, delta);

    return now;
  }

  /**
   * The delta is in minutes and may be negative: addDelta(ts, -15) is fifteen minutes before ts.
   */
  public static Calendar addDelta(long ts, int minutes)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(ts);
    calendar.add(Calendar.MINUTE, minutes);

    return calendar;
  }

  /**
   * Keeps ts's UTC date and sets 12:00:00.000 UTC, so any two instants on the same UTC day map to
   * one value.
   */
  public static long removeTime(long ts)
  {
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(ts);
    calendar.set(Calendar.HOUR_OF_DAY, 12);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar.getTimeInMillis();
  }

  /**
   * A timeTs of 0 means no time, and dateTs comes back unchanged. Otherwise both values are read
   * in the device zone: year, month and day come from dateTs, hour and minute from timeTs, and
   * seconds are cleared.
   */
  public static long replaceTime(long dateTs, long timeTs)
  {

    if (timeTs == 0)
      return dateTs;

    Calendar resultCal = Calendar.getInstance();
    Calendar sourceCal = Calendar.getInstance();

    resultCal.setTimeInMillis(dateTs);
    sourceCal.setTimeInMillis(timeTs);

    resultCal.set(Calendar.HOUR_OF_DAY, sourceCal.get(Calendar.HOUR_OF_DAY));
    resultCal.set(Calendar.MINUTE, sourceCal.get(Calendar.MINUTE));
    resultCal.set(Calendar.SECOND, 0);
    resultCal.set(Calendar.MILLISECOND, 0);

    return resultCal.getTimeInMillis();
  }

  /**
   * Returns the first occurrence of rrule after the start (ts, or today at noon UTC when ts is not
   * positive) as a Time in tzId's zone. If the iterator yields nothing, the start itself is
   * returned. A rule that fails strict RFC 5545 parsing is logged and rethrown as
   * IllegalStateException.
   */
  public static Time getNextOccurrence(String rrule, long ts, String tzId)
  {
    TimeZone timeZone = StringUtils.isNotEmpty(tzId) ? TimeZone.getTimeZone(tzId) : TimeZone.getDefault();
    Time time = new Time(timeZone.getID());

    Calendar todayUTC = getTodayNoonUTCIfNotSet(ts, tzId);
    time.set(todayUTC.getTimeInMillis());

    time.normalize(false);

    try
    {
      Log.d(TAG, String.format("iCal pattern: %s", rrule));
      // The start is expressed in the chosen zone, so the recurrence is expanded over that zone's
      // local dates.
      org.dmfs.rfc5545.DateTime startDate = new org.dmfs.rfc5545.DateTime(timeZone, time.toMillis(false));

      org.dmfs.rfc5545.recur.RecurrenceRule rule = new org.dmfs.rfc5545.recur.RecurrenceRule(rrule, org.dmfs.rfc5545.recur.RecurrenceRule.RfcMode.RFC5545_STRICT);
      // a COUNT of 1 is treated as a COUNT of 2
      if (rule.getCount() != null && rule.getCount() == 1)
        rule.setCount(2);

      org.dmfs.rfc5545.recur.RecurrenceRuleIterator it = rule.iterator(startDate);

      org.dmfs.rfc5545.DateTime dt = startDate;
      if (it.hasNext())
      {
        // dt starts at the first occurrence and advances only while notNextDate says it is not
        // after startDate.
        dt = it.nextDateTime();

        // i is a countdown that only infinite rules use; a finite rule is walked until it runs out
        // or an occurrence passes the start.
        int i = 10;
        // skip occurrences that are not after the start date
        while (it.hasNext() && notNextDate(startDate, dt, rrule))
        {
          if (rule.isInfinite())
            if (i-- <= 0) // for infinite rules at most 10 more occurrences are checked
              break;

          dt = it.nextDateTime();
        }
      }

      // Copies the chosen occurrence's date, hour and minute into time, which stays in tzId's
      // zone; seconds keep the start's value, and normalize recomputes the derived fields.
      time.year = dt.getYear();
      time.month = dt.getMonth();
      time.monthDay = dt.getDayOfMonth();
      time.hour = dt.getHours();
      time.minute = dt.getMinutes();
      time.normalize(false);
    }
    catch (org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException e)
    {
      Log.e(TAG, "Error parsing iCal RRULE: " + rrule, e);
      throw new IllegalStateException(e);
    }

    return time;
  }

  /**
   * Returns true while nextDate is not strictly after currentDate. Days are compared as strings
   * from TaskBinding.getFormattedDate, so that format must sort in date order. A candidate on the
   * same day counts as later only for HOURLY (a later hour) or MINUTELY (a later hour, or the same
   * hour and a later minute). For example, with a start at 12:00 and an HOURLY rule, 12:00 on the
   * same day is skipped and 13:00 is accepted.
   */
  private static boolean notNextDate(org.dmfs.rfc5545.DateTime currentDate, org.dmfs.rfc5545.DateTime nextDate, String rrule)
  {
    String currentDateStr = TaskBinding.getFormattedDate(currentDate.getTimestamp(), false);
    String nextDateStr = TaskBinding.getFormattedDate(nextDate.getTimestamp(), false);

    boolean validDate = nextDateStr.compareTo(currentDateStr) > 0;
    // on the same day hourly and minutely rules compare the time as well
    boolean isSameDay = nextDateStr.compareTo(currentDateStr) == 0;
    if (isSameDay)
    {
      if (rrule.contains("HOURLY"))
        validDate = nextDate.getHours() > currentDate.getHours();
      else if (rrule.contains("MINUTELY"))
        validDate = nextDate.getHours() > currentDate.getHours() | (nextDate.getHours() == currentDate.getHours() && nextDate.getMinutes() > currentDate.getMinutes());
    }

    return !validDate;
  }

  /**
   * Keeps each stored time's calendar and clock numbers while moving it to newTimeZone, so 09:00
   * in the old zone becomes 09:00 in the new one, which is a different instant. Empty zone IDs
   * mean the device zone. Dates and alarms of 0 or less are left alone, and the task's zone is
   * replaced last.
   */
  public static void changeTimeZoneKeepAbsoluteNumbers(Task task, String newTimeZone)
  {

    Calendar oldCal = StringUtils.isNotEmpty(task.getTimeZone()) ? Calendar.getInstance(TimeZone.getTimeZone(task.getTimeZone())) : Calendar.getInstance();
    Calendar newCal = StringUtils.isNotEmpty(newTimeZone) ? Calendar.getInstance(TimeZone.getTimeZone(newTimeZone)) : Calendar.getInstance();

    if (task.getDueDate() > 0)
    {
      oldCal.setTimeInMillis(task.getDueDate());
      newCal.set(Calendar.YEAR, oldCal.get(Calendar.YEAR));
      newCal.set(Calendar.MONTH, oldCal.get(Calendar.MONTH));
      newCal.set(Calendar.DAY_OF_MONTH, oldCal.get(Calendar.DAY_OF_MONTH));

      // Hour and minute are copied only when the task has a due time; seconds are then cleared.
      if (task.isDueTimeSet())
      {
        newCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
      }

      task.setDueDate(newCal.getTimeInMillis());
    }

    if (task.getStartDate() > 0)
    {
      oldCal.setTimeInMillis(task.getStartDate());
      newCal.set(Calendar.YEAR, oldCal.get(Calendar.YEAR));
      newCal.set(Calendar.MONTH, oldCal.get(Calendar.MONTH));
      newCal.set(Calendar.DAY_OF_MONTH, oldCal.get(Calendar.DAY_OF_MONTH));
      if (task.isStartTimeSet())
      {
        newCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
      }
      task.setStartDate(newCal.getTimeInMillis());
    }

    List<Reminder> reminderList = task.getReminderList();
    // A null reminder list throws NullPointerException here.
    for (Reminder r : reminderList)
    {
      // Alarms always carry a clock time, so hour and minute are copied without checking a flag.
      if (r.getAlarm() > 0)
      {
        oldCal.setTimeInMillis(r.getAlarm());
        newCal.set(Calendar.YEAR, oldCal.get(Calendar.YEAR));
        newCal.set(Calendar.MONTH, oldCal.get(Calendar.MONTH));
        newCal.set(Calendar.DAY_OF_MONTH, oldCal.get(Calendar.DAY_OF_MONTH));
        newCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
        newCal.set(Calendar.SECOND, 0);
        newCal.set(Calendar.MILLISECOND, 0);
        r.setAlarm(newCal.getTimeInMillis());

        // Only CustomTime and CustomDateTime reminders also get their reminder value moved; other
        // types keep theirs.
        ReminderTypeEnum type = ReminderTypeEnum.valueOf(r.getType());
        switch (type)
        {
          case CustomTime:
          case CustomDateTime:
            r.setReminder(newCal.getTimeInMillis());
            break;
        }

        // A reminder with no state is marked Changed; one that already has a state keeps it.
        if (r.getState() == null)
          r.setState(WeakEntityEnum.EntityState.Changed);

      }
    }

    task.setTimeZone(newTimeZone);
  }

  /**
   * Uses android.text.format.Time in the device zone and compares year and day-of-year, so the
   * clock part of ts is ignored.
   */
  public static boolean isToday(long ts)
  {
    Time today = new Time();
    today.setToNow();

    Time when = new Time();
    when.set(ts);

    return (when.year == today.year) && (when.yearDay == today.yearDay);
  }

  /**
   * True for a later year, or the same year with a later day-of-year; today itself gives false.
   */
  public static boolean isFutureDay(long ts)
  {
    Time today = new Time();
    today.setToNow();

    Time when = new Time();
    when.set(ts);

    return (when.year > today.year) || (when.year == today.year && when.yearDay > today.yearDay);
  }

  public static boolean isTodayOrFutureDay(long ts)
  {
    return isToday(ts) || isFutureDay(ts);
  }

  /**
   * Clones both inputs, so the callers' calendars are not changed. In the same year the result is
   * the absolute difference of day-of-year. Otherwise the later-year calendar becomes calStart,
   * each step back one year adds that year's length, and the day-of-year terms adjust both ends.
   * For example, day 5 of one year against day 366 of the leap year before it gives 366 - 366 + 5
   * = 5.
   */
  public static int daysBetween(Calendar c1, Calendar c2)
  {
    Calendar calStart = (Calendar) c1.clone();
    Calendar calEnd = (Calendar) c2.clone();

    if (calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR))
      return Math.abs(calStart.get(Calendar.DAY_OF_YEAR) - calEnd.get(Calendar.DAY_OF_YEAR));

    if (calEnd.get(Calendar.YEAR) > calStart.get(Calendar.YEAR))
    {
      Calendar swap = calStart;
      calStart = calEnd;
      calEnd = swap;
    }

    int startDayOfYear = calStart.get(Calendar.DAY_OF_YEAR);
    int noOfDays = 0;
    while (calStart.get(Calendar.YEAR) > calEnd.get(Calendar.YEAR))
    {
      calStart.add(Calendar.YEAR, -1);
      noOfDays += calStart.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    return noOfDays - calEnd.get(Calendar.DAY_OF_YEAR) + startDayOfYear;
  }

  /**
   * Changes both arguments, setting each to 12:00:00.000 in its own zone, then compares them; the
   * result is negative, zero or positive as c1's day is before, equal to or after c2's. Callers
   * who need the original times must pass copies.
   */
  public static int compareWithoutTime(GregorianCalendar c1, GregorianCalendar c2)
  {
    // ignore time part
    c1.set(Calendar.HOUR_OF_DAY, 12);
    c1.set(Calendar.MINUTE, 0);
    c1.set(Calendar.SECOND, 0);
    c1.set(Calendar.MILLISECOND, 0);

    c2.set(Calendar.HOUR_OF_DAY, 12);
    c2.set(Calendar.MINUTE, 0);
    c2.set(Calendar.SECOND, 0);
    c2.set(Calendar.MILLISECOND, 0);

    return c1.compareTo(c2);
  }

}
