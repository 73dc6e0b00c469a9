/*
 * Shows date or time shortcuts for the field named by the request code and posts the field and
 * chosen shortcut on the event bus. Menu item ids are the label string resource ids, which are the
 * same constants the static getDate switches on to turn a shortcut into a timestamp.
 */
package com.dg.android.soda.ui.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.dg.android.soda.R;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnQuickSchedule;

import java.util.Calendar;

public class QuickScheduleOverflowMenu implements
        MenuItem.OnMenuItemClickListener {
    static final String TAG = "QuickScheduleOverflowMenu";

    private Context mContext;
    private View mView;
    /**
     * View id of the field being edited; it selects date or time shortcuts and is sent back with
     * the event.
     */
    private int mRequestCode;

    public QuickScheduleOverflowMenu(View anchor, int requestCode) {
        mView = anchor;
        mContext = anchor.getContext();
        mRequestCode = requestCode;
    }


    public void showMenu(boolean useTimeArgs) {
        PopupMenu popup = new PopupMenu(mContext, mView);
        Menu menu = popup.getMenu();
        menu.clear();

        switch (mRequestCode) {
        case R.id.due_date:
            // FALL THROUGH
        case R.id.start_date:
            menu.add(0, R.string.today, 0, mContext.getString(R.string.today))
                    .setOnMenuItemClickListener(this);
            menu.add(0, R.string.tomorrow, 0,
                    mContext.getString(R.string.tomorrow)).setOnMenuItemClickListener(this);
            menu.add(0, R.string.after_tomorrow, 0, mContext.getString(R.string.after_tomorrow)).setOnMenuItemClickListener(this);
            menu.add(0, R.string.next_week, 0, mContext.getString(R.string.next_week)).setOnMenuItemClickListener(this);
            menu.add(0, R.string.next_month, 0, mContext.getString(R.string.next_month)).setOnMenuItemClickListener(this);
            menu.add(0, R.string.plus_one_day, 0, mContext.getString(R.string.plus_one_day)).setOnMenuItemClickListener(this);
            break;
        case R.id.due_time:
            // FALL THROUGH
        case R.id.start_time:
            menu.add(0, R.string.roundOffHour, 0,
                    mContext.getString(R.string.roundOffHour)).setOnMenuItemClickListener(this);
            break;
        default:
            // Any request code other than the four field ids throws.
            throw new IllegalStateException();
        }

        popup.show();
    }


    public boolean onMenuItemClick(MenuItem item) {
        // The receiver gets both the field id and the shortcut id and can pass the shortcut to
        // getDate.
        BusProvider.getInstance().post(new OnQuickSchedule(mRequestCode, item.getItemId()));
        return true;
    }


    public static long getDate(int itemId, long time, String timezone) {
        // Date shortcuts start from the helper's date for an unset time (0), then combine it with
        // time through replaceTime.
        Calendar c = CalendarHelper.getTodayNoonUTCIfNotSet(0, timezone);
        c.setTimeInMillis(CalendarHelper.replaceTime(c.getTimeInMillis(), time));

        switch (itemId) {
        case R.string.today:
            break;
        case R.string.tomorrow:
            c.add(Calendar.DATE, 1);
            break;
        case R.string.after_tomorrow:
            c.add(Calendar.DATE, 2);
            break;
        case R.string.next_week:
            // Next week adds seven days; next month keeps the day of month, and Calendar clamps
            // it, e.g. 31 January becomes the last day of February.
            c.add(Calendar.WEEK_OF_YEAR, 1);
            break;
        case R.string.next_month:
            c.add(Calendar.MONTH, 1);
            break;

        case R.string.plus_one_day:
            // Unlike the other date shortcuts, this counts from the given time's own date, e.g. a
            // value on the 10th yields the 11th.
            c = CalendarHelper.getTodayNoonUTCIfNotSet(time, timezone);
            c.add(Calendar.DATE, 1);
            break;
        case R.string.roundOffHour:
            // Rounding is left to CalendarHelper and uses only time and timezone.
            c = CalendarHelper.setRoundOffHour(time, timezone);
            break;
        default:
            // Ids other than the seven shortcut labels throw.
            throw new IllegalStateException();
        }

        return c.getTimeInMillis();
    }
}
