/*
 * Fills the views of one reminder row from a Reminder: format fills the one or two text rows, the
 * override marker, the tinted status icon and the based-on label, in that order. The public string
 * formatReminder turns the reminder value into text by type: a clock time, a date plus time, the
 * on-time label or a duration. The layout code reuses it for the alarm line by wrapping the alarm
 * value in a temporary CustomDateTime reminder.
 */
package com.dg.android.soda.ui.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.ReminderEnum;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;

import java.util.Calendar;
import java.util.TimeZone;

public class ReminderFormatter {

    private ReminderFormatter() {}

    public static void format(Context context, Reminder reminder, ViewGroup reminderRoot, TextView preferenceView, ImageView statusView, TextView basedOnView,
                              String timeZone) {
        // reminderRoot must contain reminder_row_1 and reminder_row_2. preferenceView and
        // statusView may be null and are then skipped, but basedOnView is used without a null
        // check.
        formatReminder(context, reminder, reminderRoot, timeZone);
        formatReminderPreference(context, reminder, preferenceView);
        formatReminderStatus(context, reminder, statusView);
        formatReminderBasedOn(context, reminder, basedOnView);
    }

    private static void formatReminder(Context context, Reminder reminder, ViewGroup reminderRoot, String timeZone) {
        ReminderTypeEnum reminderType = ReminderTypeEnum.valueOf(reminder.getType());
        TextView reminderRow1 = (TextView) reminderRoot.findViewById(R.id.reminder_row_1);
        TextView reminderRow2 = (TextView) reminderRoot.findViewById(R.id.reminder_row_2);
        // Row 2 is cleared and hidden first so an earlier value does not stay on screen when no
        // branch below shows it.
        reminderRow2.setText(null);
        reminderRow2.setVisibility(View.GONE);

        if (reminderType == ReminderTypeEnum.Geofence) {
            // A geofence reminder with no place leaves row 1 as it was.
            if (reminder.getPlace() != null) {
                reminderRow1.setText(reminder.getPlace().getName());
                if (StringUtils.isNotEmpty(reminder.getPlace().getAddress())) {
                    reminderRow2.setText(reminder.getPlace().getAddress());
                    reminderRow2.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // formatReminder can return null, for example for a CustomTime value of 0, and row 1
            // is then set to no text.
            reminderRow1.setText(formatReminder(context, reminder, timeZone));

            // Alarm: row 2
            boolean isShow = reminder.getAlarm() != 0L && (reminder.getStatus() != ReminderStatusEnum.Dismissed.value() &&
              reminder.getStatus() != ReminderStatusEnum.Fired.value() && reminder.getStatus() != ReminderStatusEnum.FiredReload.value()) &&
              (!(reminderType == ReminderTypeEnum.CustomTime || reminderType == ReminderTypeEnum.CustomDateTime) &&
              !(reminderType == ReminderTypeEnum.Predefined && reminder.getReminder() == ReminderEnum.OnTime.value()) ||
              reminder.getStatus() == ReminderStatusEnum.Snoozed.value());

            // Because && binds tighter than ||, row 2 shows when an alarm is set and the status is
            // not Dismissed, Fired or FiredReload, and either the type is neither a custom time or
            // date-time nor a Predefined on-time reminder, or the status is Snoozed. For example,
            // a snoozed CustomTime reminder with an alarm shows row 2.
            if (isShow) {
                // The alarm millis go through the CustomDateTime path, so they render as a date
                // and a time inside parentheses.
                Reminder dateTimeReminder = new Reminder();
                dateTimeReminder.setType(ReminderTypeEnum.CustomDateTime.value());
                dateTimeReminder.setReminder(reminder.getAlarm());
                reminderRow2.setText("(" + formatReminder(context, dateTimeReminder, timeZone) + ")");
                reminderRow2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null for Geofence, for custom values that are not positive, and for durations whose
     * days, hours and minutes are all zero.
     */
    public static String formatReminder(final Context context, final Reminder reminder, String timeZone) {
        ReminderTypeEnum reminderType = ReminderTypeEnum.valueOf(reminder.getType());

        switch (reminderType) {
            case Geofence:
                break;
            case CustomTime:
                // set a time
                if (reminder.getReminder() > 0L) {
                    final String timeText =
                      DateHelper.formatTimeOrEmpty(context, reminder.getReminder(), timeZone, DateHelper.getTimeFormatPattern(context)).toString();
                    return timeText;
                }
                break;
            case CustomDateTime:
                // set a date-time
                if (reminder.getReminder() > 0L) {
                    CharSequence dateText;

                    if (StringUtils.isNotEmpty(timeZone)) {
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
                        calendar.setTimeInMillis(reminder.getReminder());
                        dateText = DateHelper.formatTimeOrEmpty(context, calendar.getTimeInMillis(), timeZone, DateHelper.getDateFormatTaskFilter(context));
                    } else {
                        dateText = DateHelper.formatTimeOrEmpty(context, reminder.getReminder(), timeZone, DateHelper.getDateFormatTaskFilter(context));
                    }

                    String timeText = DateHelper.formatTimeOrEmpty(context, reminder.getReminder(), timeZone, DateHelper.getTimeFormatPattern(context)).toString();

                    // The date and the time are formatted separately with their own patterns and
                    // joined by a single space.
                    return (dateText + " " + timeText);
                }
                break;

            default:
                // The on-time value is checked before any duration is built, so it shows its own
                // label rather than an empty duration.
                if (reminder.getReminder() == ReminderEnum.OnTime.value()) {
                    return ResourceHelper.getStringFromKey(context, ReminderEnum.OnTime.name());
                }

                DurationBean durationBean = new DurationBean((int) reminder.getReminder());

                // Counts how many of days, hours and minutes are non-zero. For example, 1 day and
                // 3 hours gives 2, which passes 2 to DurationFormatter, while 1 day, 3 hours and 5
                // minutes gives 3, which passes 1.
                int count = (durationBean.days > 0 ? 1 : 0) + (durationBean.hours > 0 ? 1 : 0) + (durationBean.minutes > 0 ? 1 : 0);

                if (count == 1 || count == 2) {
                    return DurationFormatter.format(context, durationBean, 2);
                }

                if (count == 3) {
                    return DurationFormatter.format(context, durationBean, 1);
                }
                break;
        }

        return null;
    }

    private static void formatReminderBasedOn(Context context, Reminder reminder, TextView basedOnView) {
        ReminderTypeEnum reminderType = ReminderTypeEnum.valueOf(reminder.getType());

        switch (reminderType) {
            case Geofence:
            case CustomDateTime:
                // These types are not relative to a task date. INVISIBLE, unlike GONE, keeps the
                // label's space so the rows stay aligned.
                basedOnView.setText("O");
                basedOnView.setVisibility(View.INVISIBLE);
                break;

            default:
                // A basedOn of 0 shows the due-date abbreviation, and any other value shows the
                // start-date abbreviation.
                if (reminder.getBasedOn() == 0) {
                    basedOnView.setText(context.getString(R.string.due_date_abbrev));
                } else {
                    basedOnView.setText(context.getString(R.string.start_date_abbrev));
                }
                basedOnView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private static void formatReminderPreference(Context context, Reminder reminder, TextView preferenceView) {
        if (preferenceView == null) {
            return;
        }

        // The marker text is always set, and only its visibility tells whether the reminder's
        // preference overrides; INVISIBLE keeps its space.
        preferenceView.setText("*");

        if (reminder.getPreference().isOverriding()) {
            preferenceView.setVisibility(View.VISIBLE);
        } else {
            preferenceView.setVisibility(View.INVISIBLE);
        }
    }

    private static void formatReminderStatus(Context context, Reminder reminder, ImageView statusView) {
        if (statusView == null) {
            return;
        }

        int iconId;
        int color;
        ReminderStatusEnum reminderStatus = ReminderStatusEnum.valueOf(reminder.getStatus());

        // Each status picks a theme attribute to tint the icon. Fired and Dismissed share the
        // secondary text color, and any other status throws.
        switch (reminderStatus) {
            case Active:
                color = UIUtils.getThemeResourceId(context, R.attr.reminder_active);
                break;

            case Snoozed:
                color = UIUtils.getThemeResourceId(context, R.attr.reminder_snoozed);
                break;

            case Fired:
                color = UIUtils.getThemeResourceId(context, android.R.attr.textColorSecondary);
                break;

            case FiredReload:
                color = UIUtils.getThemeResourceId(context, R.attr.reminder_fired_reload);
                break;

            case Dismissed:
                color = UIUtils.getThemeResourceId(context, android.R.attr.textColorSecondary);
                break;

            case MissingDate:
                color = UIUtils.getThemeResourceId(context, R.attr.reminder_missing_date);
                break;

            default:
                throw new IllegalStateException(String.format("Reminder status: %s", reminderStatus));
        }

        // The icon depends on the type's int value: the location icon for Geofence and the alarm
        // icon for every other type.
        iconId = UIUtils.getThemeResourceId(context,
          reminder.getType() == ReminderTypeEnum.Geofence.value() ? R.attr.ic_location : R.attr.ic_alarms);

        // getDimension returns pixels as a float, which is truncated to an int size for scaling.
        int size = (int) context.getResources().getDimension(R.dimen.reminder_status_icon_size);

        statusView.setImageDrawable(UIUtils.getScaledDrawable(context, iconId, size, color));
    }

}
