package com.dg.android.soda.ui.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.view.CircleIndicator;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class CalendarTaskCounterWorkerTask extends AsyncTask<Long, Void, SparseIntArray> {
    private static String TAG = "CalendarTaskCounterWorkerTask";
    private WeakReference<View> viewRef;
    private long entityIdRef;
    private Calendar cal = Calendar.getInstance();
    private int numWeeks;

    public CalendarTaskCounterWorkerTask(View view, int numWeeks, Calendar calendar) {
        // Use a WeakReference to ensure the View can be garbage collected
        viewRef = new WeakReference<View>(view);
        entityIdRef = (Long) view.getTag(R.id.entity_id);

        this.numWeeks = numWeeks;
        this.cal = calendar;

    }

    @Override
    protected SparseIntArray doInBackground(Long... params) {
        entityIdRef = (Long) params[0];

        SparseIntArray counter = new SparseIntArray();
        try {
            Context context = viewRef.get().getContext();

            // Retrieve calendar nav setting
            SharedPreferences calendarPrefs = PrefsHelper.getNavCalendar(context);
            int dateType = calendarPrefs.getInt(PrefKeys.nav_cal_date_type.name(), 1);
            String dateColumn = (dateType == 0 ? TableColumn.TaskColumns.start_date.name() : TableColumn.TaskColumns.due_date.name());

            counter = BoardManager.retrieveMonthTaskCount(context, "com.dg.soda", numWeeks, cal.getTimeInMillis(), dateColumn);
        } catch (Exception e) {
            Log.e(TAG, "Error loading dashboard counters for id=" + entityIdRef, e);
        }
        return counter;
    }

    @Override
    protected void onPostExecute(SparseIntArray value) {
        if (isCancelled()) {
            value = null;
        }

        if (viewRef != null && value != null) {
            final View view = viewRef.get();
            if (view != null) {
                int count = value.size();
                for (int ii = 0; ii < count; ii++) {
                    ViewGroup hsvItem = (ViewGroup) view.findViewWithTag(Integer.valueOf(value.keyAt(ii)));
                    if (hsvItem == null) {
                        return;
                    }
                    CircleIndicator indicator = (CircleIndicator) hsvItem.findViewById(R.id.indicator);
                    if (indicator == null) {
                        return;
                    }

                    indicator.setCount(value.get((int) value.keyAt(ii)));
                    indicator.invalidate();
                }
            }
        }
    }

    public long getEntityIdRef() {
        return entityIdRef;
    }

    /**
     * Loads the calendar task counters asynchronously
     *
     * @param view        - The target view to be decorated
     * @param currId      - The ID of the item to be updated
     * @param numWeeks    - The number of weeks to count
     * @param calendar    - The start of the counted range
     */
    public static void loadBadgeCounter(final View view, long currId, int numWeeks, Calendar calendar) {

        // Set itemId to prevent task mismatch due to scrolling
        view.setTag(R.id.entity_id, currId);
        if (cancelPotentialWork(currId, view)) {
            final CalendarTaskCounterWorkerTask task = new CalendarTaskCounterWorkerTask(view, numWeeks, calendar);
            view.setTag(R.id.calendar_counter_task, task);
            task.execute(currId);
        }
    }

    /**
     * Cancels the task bound to the view if it belongs to a different item.
     *
     * @param itemId
     *            the ID of the item to be updated
     * @param view
     *            the view associated with this task
     * @return always true, so a new task is started
     */
    public static boolean cancelPotentialWork(long itemId, View view) {
        CalendarTaskCounterWorkerTask task = getCalendarTaskCounterWorkerTask(view);

        if (task != null && task.getEntityIdRef() != itemId) {
            task.cancel(true);
        }
        return true;
    }

    /**
     * Retrieves the task bound to the view
     */
    private static CalendarTaskCounterWorkerTask getCalendarTaskCounterWorkerTask(View view) {
        if (view != null) {
            return (CalendarTaskCounterWorkerTask) view.getTag(R.id.calendar_counter_task);
        }
        return null;
    }
}
