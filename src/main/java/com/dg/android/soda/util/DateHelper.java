/*
 * Picks and shows date, time and time zone picker dialogs for a fragment, choosing the dialog type
 * from the app's settings, and formats times for display using the user's 12/24-hour and date
 * format settings. Each date or time dialog is registered under the caller's tag plus "-" plus a
 * per-dialog suffix, while the time zone dialog uses one fixed tag. updateDialogsCallback and
 * dismissDialogs rebuild those same tags from DIALOGS_TAG to find dialogs left open and re-target
 * or close them, so they depend on the show methods keeping that naming. Day-of-week values are
 * converted between the Time numbering (Sunday 0) and the Calendar numbering (Sunday 1).
 */
package com.dg.android.soda.util;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.DatePickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TimePickerDialogFragment;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.datepicker.DatePickerBuilder;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Date time helper.
 */
public class DateHelper
{
    static final String TAG = DateHelper.class.getSimpleName();

    /**
     * Year bounds handed to the calendar-style date picker through setYearRange, limiting which
     * years it lets the user scroll to.
     */
    public static final int YEAR_MIN = 1970;
    public static final int YEAR_MAX = 2036;

    /**
     * Suffixes appended to the caller's tag when showing and looking up picker dialogs; the time
     * zone tag alone is used as-is.
     */
    public static final String BETTERPICKERS_DATE_PICKER_DIALOG_TAG = "date_dialog";
    public static final String BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG = "BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG";
    public static final String BETTERPICKERS_TIME_PICKER_DIALOG_TAG = "time_dialog";
    public static final String BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG = "BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG";
    public static final String BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG = "BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG";

    /**
     * Every dialog suffix that updateDialogsCallback and dismissDialogs look up. Some entries
     * appear twice, so those tags are looked up twice per call.
     */
    private static final String[] DIALOGS_TAG = {
            "DIALOG_TAG_DATE_PICKER_DIALOG",
            BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG,
            BETTERPICKERS_DATE_PICKER_DIALOG_TAG,
            "DIALOG_TAG_TIME_PICKER_DIALOG",
            BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG,
            BETTERPICKERS_TIME_PICKER_DIALOG_TAG,
            BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG,
            BETTERPICKERS_DATE_PICKER_DIALOG_TAG,
            BETTERPICKERS_TIME_PICKER_DIALOG_TAG,
    };

    /**
     * Returns the user's 24-hour setting, or the system's 24-hour setting when the user has never
     * stored one.
     */
    public static boolean is24HourFormat(Context context)
    {
        return PrefsHelper.getSettings(context)
                .getBoolean(
                        context.getString(R.string.key_pref_time_24h),
                        DateFormat.is24HourFormat(context));
    }

    public static CharSequence formatTimeOrEmpty(
            Context context,
            long millis,
            boolean stickFormatSwitch,
            String timeZone,
            String formatSticky)
    {
        // When the switch is off, the result is "" even for a non-zero millis, and the format and
        // time zone are ignored.
        if (stickFormatSwitch) {
            return formatTimeOrEmpty(context, millis, timeZone, formatSticky);
        }

        return "";
    }

    /**
     * A millis of 0 means "not set" and yields "", so the epoch instant itself can't be shown
     * through this method.
     */
    public static CharSequence formatTimeOrEmpty(
            Context context, long millis, String timeZone, String format)
    {
        if (millis == 0)
        {
            return "";
        }
        else
        {
            // A non-empty zone ID makes the digits show wall-clock time in that zone, because the
            // Calendar carries the zone. Otherwise DateFormat uses the device's default zone.
            if (StringUtils.isNotEmpty(timeZone))
            {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
                c.setTimeInMillis(millis);
                return DateFormat.format(format, c);
            }
            else
            {
                return DateFormat.format(format, millis);
            }
        }
    }

    /**
     * Gives a 24-hour pattern or a 12-hour pattern with an am/pm marker, based on the same setting
     * that is24HourFormat reads.
     */
    public static String getTimeFormatPattern(Context context)
    {
        return PrefsHelper.getSettings(context)
                .getBoolean(
                        context.getString(R.string.key_pref_time_24h),
                        is24HourFormat(context)) ? "kk:mm" : "hh:mm aa";
    }

    /**
     * Formats in the device's default zone with the user's 12/24-hour pattern; 0 gives "".
     */
    public static String formatTime(Context context, long millis)
    {
        return (millis == 0) ? "" :
                DateFormat.format(getTimeFormatPattern(context), millis).toString();
    }

    /**
     * Returns the user's stored date pattern for task filters, or the default pattern from
     * resources.
     */
    public static String getDateFormatTaskFilter(Context context) {
        return PrefsHelper.getSettings(context)
                .getString(
                        context.getString(R.string.key_pref_date_format_task_filter),
                        context.getString(R.string.pref_date_format_task_filter_default));
    }

    public static String getSnoozeDateFormat(Context context)
    {
        return PrefsHelper.getSettings(context)
                .getString(
                        context.getString(R.string.key_pref_snooze_date_format),
                        context.getString(R.string.pref_snooze_date_format_default));
    }

    /**
     * These four methods only delegate to CalendarHelper, which decides what "not set" means and
     * what value takes its place.
     */
    public static Calendar getNowNoSecIfNotSet(long millis, String timeZone)
    {
        return CalendarHelper.getNowNoSecIfNotSet(millis, timeZone);
    }

    public static Calendar getTodayNoonUTCIfNotSet(long millis, String timeZone)
    {
        return CalendarHelper.getTodayNoonUTCIfNotSet(millis, timeZone);
    }

    public static Calendar getTodayBodIfNotSet(long millis, String timeZone)
    {
        return CalendarHelper.getTodayBodIfNotSet(millis, timeZone);
    }

    public static long removeTime(long time)
    {
        return CalendarHelper.removeTime(time);
    }

    /**
     * Round trip through Time numbering. A stored "2" (Calendar.MONDAY) gives 1 from
     * getFirstDayOfWeek, and 1 converts back to Calendar.MONDAY.
     */
    public static int getFirstDayOfWeekAsCalendar(Context context) {
        return convertDayOfWeekFromTimeToCalendar(getFirstDayOfWeek(context));
    }

    /**
     * Returns the preferred first day of week as a Time constant (SUNDAY = 0).
     */
    public static int getFirstDayOfWeek(Context context)
    {
        // The setting holds a Calendar day number as a string, falling back to the locale's first
        // day. Calendar.SUNDAY and any value outside 2..7 take the default branch and give 0. A
        // string that isn't a number throws NumberFormatException.
        switch (Integer.parseInt(
                PrefsHelper.getSettings(context)
                        .getString(
                                context.getString(R.string.key_pref_first_day_of_week),
                                Integer.toString(
                                        Calendar.getInstance().getFirstDayOfWeek()))))
        {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Maps 0..6 onto Calendar.SUNDAY..Calendar.SATURDAY (1..7).
     */
    public static int convertDayOfWeekFromTimeToCalendar(int firstDayOfWeek) {
        switch (firstDayOfWeek) {
            case 0: {
                // SUNDAY (Calendar)
                return Calendar.SUNDAY;
            }
            case 1: {
                //  MONDAY (Calendar)
                return Calendar.MONDAY;
            }
            case 2: {
                // TUESDAY (Calendar)
                return Calendar.TUESDAY;
            }
            case 3: {
                // WEDNESDAY (Calendar)
                return Calendar.WEDNESDAY;
            }
            case 4: {
                // THURSDAY (Calendar)
                return Calendar.THURSDAY;
            }
            case 5: {
                //  FRIDAY (Calendar)
                return Calendar.FRIDAY;
            }
            case 6: {
                // SATURDAY (Calendar)
                return Calendar.SATURDAY;
            }
            default: {
                // Any value outside 0..6 is rejected here.
                throw new IllegalArgumentException("Argument must be between Time.SUNDAY and Time.SATURDAY");
            }
        }
    }

    /**
     * The fragment must implement CalendarDatePickerDialog.OnDateSetListener when the calendar
     * picker is selected, or the cast below throws ClassCastException. The chosen date is
     * delivered to the fragment with requestCode.
     */
    public static void showDatePicker(Fragment fragment, long time, String timeZone, int requestCode, String tag)
    {
        Context context = fragment.getActivity();
        FragmentManager fm = fragment.getFragmentManager();

        // Supplies the date the picker opens on; the fallback for an unset time comes from
        // CalendarHelper.
        Calendar calendar = getTodayNoonUTCIfNotSet(time, timeZone);
        String value = PrefsHelper.getSettings(context).getString(
                context.getString(R.string.key_pref_date_picker),
                context.getString(R.string.pref_date_picker_default));
        List<String> values = Arrays.asList(context.getResources()
                .getStringArray(R.array.pref_date_picker_values));
        // The dialog type is the position of the stored setting in the values array. A value that
        // isn't in the array gives -1, which matches no case, so nothing is shown.
        int index = values.indexOf(value);
        switch (index)
        {
            case 0:
                // DatePickerDialog
                DialogFragment dpdf = (DialogFragment) fm
                        .findFragmentByTag(
                                tag + "-" +
                                        "DIALOG_TAG_DATE_PICKER_DIALOG");
                // Closes a dialog already open under this tag, so that only one date dialog of
                // this type stays open for the caller.
                if (dpdf != null)
                {
                    dpdf.dismiss();
                }

                // Calendar.MONTH is zero-based (January is 0), and it is passed on unchanged.
                dpdf = DatePickerDialogFragment.newInstance(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)
                );
                dpdf.setTargetFragment(fragment, requestCode);
                dpdf.show(fm, tag + "-" + "DIALOG_TAG_DATE_PICKER_DIALOG");
                break;
            case 1:
                // CalendarDatePickerDialog
                DialogFragment previousCdpd = (DialogFragment) fm
                        .findFragmentByTag(
                                tag + "-" +
                                        BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG);
                if (previousCdpd != null)
                {
                    previousCdpd.dismiss();
                }

                // The listener is the fragment itself, cast here, so the selected date goes
                // straight to it.
                CalendarDatePickerDialog cdpd = CalendarDatePickerDialog.newInstance(
                        (CalendarDatePickerDialog.OnDateSetListener) fragment,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE));

                // Sets the grid's first column to the user's first day of week, converted to
                // Calendar numbering.
                int day = getFirstDayOfWeekAsCalendar(context);
                cdpd.setFirstDayOfWeek(day);
                cdpd.setYearRange(YEAR_MIN, YEAR_MAX);

                // The dialog's dark theme follows whether the app's current theme is
                // SodaThemeDark.
                cdpd.setThemeDark(UIUtils.getTheme(context) == R.style.SodaThemeDark);
                cdpd.setTargetFragment(fragment, requestCode);
                cdpd.show(fm, tag + "-" + BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG);
                break;
            case 2:
                // DatePickerBuilder
                DialogFragment dpd = (DialogFragment) fm
                        .findFragmentByTag(
                                tag + "-" + BETTERPICKERS_DATE_PICKER_DIALOG_TAG);
                if (dpd != null)
                {
                    dpd.dismiss();
                }

                // The builder is given the fragment manager, target fragment and requestCode as
                // its reference, and shows the dialog itself.
                new DatePickerBuilder()
                        .setReference(requestCode)
                        .setFragmentManager(fm)
                        .setStyleResId(UIUtils.getThemeResourceId(
                                context, R.attr.SodaBetterPickersDialogFragment))
                        .setTargetFragment(fragment)
                        .setYear(calendar.get(Calendar.YEAR))
                        .setMonthOfYear(calendar.get(Calendar.MONTH))
                        .setDayOfMonth(calendar.get(Calendar.DATE))
                        .show(tag);
                break;
        }
    }

    /**
     * Points dialogs that are still open back at the given fragment instance. A dialog is matched
     * only if its target fragment has the same class name as the given fragment. A found dialog
     * must have a target fragment, since its class is read for that comparison.
     */
    public static void updateDialogsCallback(Fragment fragment, String tag)
    {
        FragmentManager fm = fragment.getFragmentManager();
        for (String dialogTag : DIALOGS_TAG)
        {
            // Rebuilds each tag the way the show methods register it: caller tag plus "-" plus
            // suffix, except the time zone tag, which is used alone.
            dialogTag = BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG.equals(dialogTag)
                    ? dialogTag : tag + "-" + dialogTag;
            Fragment dpd = fm.findFragmentByTag(dialogTag);
            if (dpd != null && fragment.getClass().getName().equals(
                    dpd.getTargetFragment().getClass().getName()))
            {
                // Update the fragment callback
                dpd.setTargetFragment(fragment, dpd.getTargetRequestCode());
                // The calendar date, radial time and time zone dialogs report through their own
                // listener objects, not only through the target fragment, so each needs its
                // listener set again. The fragment must implement the matching listener interface.
                if (dialogTag.equals(
                        tag + "-" + BETTERPICKERS_CALENDAR_DATE_PICKER_DIALOG_TAG)) {
                    ((CalendarDatePickerDialog) dpd)
                            .setOnDateSetListener(
                                    (CalendarDatePickerDialog.OnDateSetListener) fragment);
                } else if (dialogTag.equals(
                        tag + "-" + BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG)) {
                    ((RadialTimePickerDialog) dpd)
                            .setOnTimeSetListener(
                                    (RadialTimePickerDialog.OnTimeSetListener) fragment);
                } else if (dialogTag.equals(
                        BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG)) {
                    ((TimeZonePickerDialog) dpd)
                            .setOnTimeZoneSetListener(
                                    (TimeZonePickerDialog.OnTimeZoneSetListener) fragment);
                }
            }
        }
    }

    /**
     * Closes each open picker dialog whose target fragment has the same class name as the given
     * fragment, using the same tag rebuilding as updateDialogsCallback.
     */
    public static void dismissDialogs(Fragment fragment, String tag)
    {
        FragmentManager fm = fragment.getFragmentManager();
        for (String dialogTag : DIALOGS_TAG)
        {
            dialogTag = BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG.equals(dialogTag)
                    ? dialogTag : tag + "-" + dialogTag;
            DialogFragment dpd = (DialogFragment) fm.findFragmentByTag(dialogTag);
            if (dpd != null && fragment.getClass().getName().equals(
                    dpd.getTargetFragment().getClass().getName()))
            {
                dpd.dismiss();
            }
        }
    }

    /**
     * Turns a millis value into an hour and minute (0..23 and 0..59) for the overload below.
     * CalendarHelper decides the start-of-day fallback for an unset time.
     */
    public static void showTimePicker(Fragment fragment, long time, String timeZone, int requestCode, String tag)
    {
        Calendar calendar = getTodayBodIfNotSet(time, timeZone);
        showTimePicker(fragment, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), requestCode, tag);
    }

    /**
     * Chooses the time dialog type from the time-picker setting, the same way showDatePicker does:
     * a value not in the values array shows nothing. The fragment must implement
     * RadialTimePickerDialog.OnTimeSetListener when the radial picker is selected.
     */
    public static void showTimePicker(Fragment fragment, int hours24, int mins, int requestCode, String tag)
    {

        Context context = fragment.getActivity();
        FragmentManager fm = fragment.getFragmentManager();
        String value = PrefsHelper.getSettings(context).getString(
                context.getString(R.string.key_pref_time_picker),
                context.getString(R.string.pref_time_picker_default));
        List<String> values = Arrays.asList(context.getResources()
                .getStringArray(R.array.pref_time_picker_values));
        int index = values.indexOf(value);
        switch (index)
        {
            case 0:
                // TimePickerDialog
                DialogFragment tpdf = (DialogFragment) fm
                        .findFragmentByTag(
                                tag + "-" +
                                        "DIALOG_TAG_TIME_PICKER_DIALOG");
                // Closes any earlier dialog under the same tag before showing a new one, so only
                // one stays open.
                if (tpdf != null)
                {
                    tpdf.dismiss();
                }

                tpdf = TimePickerDialogFragment.newInstance(hours24, mins);
                tpdf.setTargetFragment(fragment, requestCode);
                tpdf.show(fm, tag + "-" + "DIALOG_TAG_TIME_PICKER_DIALOG");
                break;
            case 1:
                // RadialTimePickerDialog
                DialogFragment previousRtpd = (DialogFragment) fm
                        .findFragmentByTag(
                                tag + "-" +
                                        BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG);
                if (previousRtpd != null)
                {
                    previousRtpd.dismiss();
                }

                RadialTimePickerDialog rtpd = RadialTimePickerDialog.newInstance(
                        (RadialTimePickerDialog.OnTimeSetListener) fragment,
                        hours24,
                        mins,
                        is24HourFormat(context));

                rtpd.setTargetFragment(fragment, requestCode);
                rtpd.setThemeDark(UIUtils.getTheme(context) == R.style.SodaThemeDark);
                rtpd.show(fm, tag + "-" + BETTERPICKERS_RADIAL_TIME_PICKER_DIALOG_TAG);
                break;
            case 2:
                // TimePickerBuilder
                DialogFragment tpd = (DialogFragment) fm
                        .findFragmentByTag(
                                tag + "-" +
                                        BETTERPICKERS_TIME_PICKER_DIALOG_TAG);
                if (tpd != null)
                {
                    tpd.dismiss();
                }

                // Only requestCode, the fragment manager, the style and the target fragment go to
                // this builder; hours24 and mins aren't used on this path.
                new TimePickerBuilder()
                        .setReference(requestCode)
                        .setFragmentManager(fm)
                        .setStyleResId(UIUtils.getThemeResourceId(
                                context, R.attr.SodaBetterPickersDialogFragment))
                        .setTargetFragment(fragment)
                        .show(tag);
                break;
        }
    }

    /**
     * Shows the time zone picker under its single fixed tag. Any earlier one in this fragment
     * manager is closed first, whichever caller opened it. The fragment must implement
     * TimeZonePickerDialog.OnTimeZoneSetListener.
     */
    public static void showTimeZonePicker(Fragment fragment, String timeZone)
    {
        FragmentManager fm = fragment.getFragmentManager();
        DialogFragment previousTzpd = (DialogFragment) fm.findFragmentByTag(
                BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG);
        if (previousTzpd != null) {
            previousTzpd.dismiss();
        }

        // The current instant is passed as the reference time.
        Time time = new Time();
        time.setToNow();

        Bundle bundle = new Bundle();
        bundle.putLong("bundle_event_start_time", time.toMillis(false));
        // A null or empty timeZone falls back to the zone that setToNow just loaded into Time,
        // which is the device's default zone.
        bundle.putString("bundle_event_time_zone", !StringUtils.isNotEmpty(timeZone) ? time.timezone : timeZone);

        TimeZonePickerDialog tzpd = new TimeZonePickerDialog();
        tzpd.setArguments(bundle);
        tzpd.setOnTimeZoneSetListener((TimeZonePickerDialog.OnTimeZoneSetListener) fragment);
        // Request code 0 is fixed for this dialog; the result arrives through the listener set
        // above.
        tzpd.setTargetFragment(fragment, 0);
        tzpd.show(fm, BETTERPICKERS_TIME_ZONE_PICKER_DIALOG_TAG);
    }
}
