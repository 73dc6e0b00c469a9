/*
 * Offers preset recurrence rules for a task and posts the chosen RRULE on the event bus. Each
 * preset pairs a string resource id, used as both label and menu item id, with an RRULE template.
 * Only the Weekly template has a %byday placeholder; it is filled with the weekday of the date
 * CalendarHelper gives for the task's due date. The with-parent preset is offered only for tasks
 * with a parent.
 */
package com.dg.android.soda.ui.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.android.calendar.recurrencepicker.EventRecurrence;
import com.dg.android.soda.R;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.entity.task.Task;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnQuickRepetition;

import java.util.Calendar;

public class QuickRepetitionOverflowMenu implements
        MenuItem.OnMenuItemClickListener {
    public enum QuickReminder {
        Daily(R.string.Daily, "FREQ=DAILY"),
        BusinessDay(R.string.BusinessDay, "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"),
        Weekend(R.string.Weekend, "FREQ=WEEKLY;BYDAY=SU,SA"),
        Weekly(R.string.Weekly, "FREQ=WEEKLY;BYDAY=%byday"),
        Monthly(R.string.Monthly, "FREQ=MONTHLY"),
        Yearly(R.string.Yearly, "FREQ=YEARLY"),
        WithParent(R.string.WithParent, "FREQ=PARENT");

        /**
         * The string resource id of the label doubles as the menu item id and the lookup key in
         * valueOf(int).
         */
        int value;
        String rrule;

        private QuickReminder(int value, String rrule) {
            this.value = value;
            this.rrule = rrule;
        }


        public String getRrule() {
            return rrule;
        }


        /**
         * Linear search by resource id, overloading the generated valueOf(String); an id matching
         * no constant throws IllegalStateException.
         */
        public static QuickReminder valueOf(int value) {
            for (QuickReminder item : QuickReminder.values()) {
                if (item.value == value) {
                    return item;
                }
            }

            throw new IllegalStateException();
        }
    }

    static final String TAG = "QuickRepetitionOverflowMenu";
    private Context mContext;
    private View mView;
    private Task mTask;

    public QuickRepetitionOverflowMenu(View anchor, Task task) {
        mView = anchor;
        mContext = anchor.getContext();
        mTask = task;
    }


    public void showMenu() {
        PopupMenu popup = new PopupMenu(mContext, mView);
        Menu menu = popup.getMenu();
        menu.clear();

        menu.add(0, QuickReminder.Daily.value, 0,
                mContext.getString(QuickReminder.Daily.value))
                .setOnMenuItemClickListener(this);
        menu.add(0, QuickReminder.BusinessDay.value, 0,
                mContext.getString(QuickReminder.BusinessDay.value))
                .setOnMenuItemClickListener(this);
        menu.add(0, QuickReminder.Weekend.value, 0,
                mContext.getString(QuickReminder.Weekend.value))
                .setOnMenuItemClickListener(this);
        menu.add(0, QuickReminder.Weekly.value, 0,
                mContext.getString(QuickReminder.Weekly.value))
                .setOnMenuItemClickListener(this);
        menu.add(0, QuickReminder.Monthly.value, 0,
                mContext.getString(QuickReminder.Monthly.value))
                .setOnMenuItemClickListener(this);
        menu.add(0, QuickReminder.Yearly.value, 0,
                mContext.getString(QuickReminder.Yearly.value))
                .setOnMenuItemClickListener(this);
        // A parent id above zero means the task has a parent, so only then is following the
        // parent's repetition offered.
        if (mTask.getParentId() > 0) {
            menu.add(0, QuickReminder.WithParent.value, 0,
                    mContext.getString(QuickReminder.WithParent.value))
                    .setOnMenuItemClickListener(this);
        }
        popup.show();
    }


    public boolean onMenuItemClick(MenuItem item) {
        QuickReminder reminder = QuickReminder.valueOf(item.getItemId());
        // DAY_OF_WEEK is a Calendar weekday from 1 (Sunday) to 7 (Saturday), held in a long and
        // cast back below.
        long due = CalendarHelper.getTodayNoonUTCIfNotSet(mTask.getDueDate(),
                mTask.getTimeZone()).get(Calendar.DAY_OF_WEEK);
        // The weekday becomes a two-letter RRULE day code, e.g. a Tuesday due date yields "TU". It
        // is computed for every option, though only Weekly uses it.
        String byday = EventRecurrence.day2String(EventRecurrence
                .calendarDay2Day((int) due));
        // Weekly becomes e.g. "FREQ=WEEKLY;BYDAY=TU"; templates without the placeholder pass
        // through unchanged.
        String rrule = reminder.getRrule().replaceFirst("%byday", byday);

        BusProvider.getInstance().post(new OnQuickRepetition(rrule));
        // Returning true consumes the click.
        return true;
    }
}
