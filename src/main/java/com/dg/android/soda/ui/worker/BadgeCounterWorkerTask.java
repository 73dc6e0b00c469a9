package com.dg.android.soda.ui.worker;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.datastore.TableColumn;

import java.lang.ref.WeakReference;

public class BadgeCounterWorkerTask extends AsyncTask<Long, Void, SparseIntArray> {
    private static String TAG = "BadgeCounterWorkerTask";
    private WeakReference<View> viewRef;
    private long entityIdRef;

    public BadgeCounterWorkerTask(View view) {
        // Use a WeakReference to ensure the View can be garbage collected
        viewRef = new WeakReference<View>(view);
        entityIdRef = (Long) view.getTag(R.id.entity_id);

        TextView totalBadge = (TextView) view.findViewById(R.id.totalBadge);
        TextView overdueBadge = (TextView) view.findViewById(R.id.overdueBadge);
        totalBadge.setVisibility(View.GONE);
        overdueBadge.setVisibility(View.GONE);
    }

    @Override
    protected SparseIntArray doInBackground(Long... params) {
        entityIdRef = (Long) params[0];

        SparseIntArray counter = new SparseIntArray();
        try {
            Context context = viewRef.get().getContext();

            counter = BoardDao.getBadgeCounters(context, "com.dg.soda", entityIdRef, TableColumn.TaskColumns.due_date.name());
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
                TextView totalBadge = (TextView) view.findViewById(R.id.totalBadge);
                TextView overdueBadge = (TextView) view.findViewById(R.id.overdueBadge);
                TextView completedBadge = (TextView) view.findViewById(R.id.completedBadge);


                if (value.get(0) > 0) {
                    totalBadge.setText(Integer.valueOf(value.get(0)).toString());
                    totalBadge.setVisibility(View.VISIBLE);
                } else {
                    totalBadge.setVisibility(View.GONE);
                }
                if (value.get(1) > 0) {
                    overdueBadge.setText(Integer.valueOf(value.get(1)).toString());
                    overdueBadge.setVisibility(View.VISIBLE);
                } else {
                    overdueBadge.setVisibility(View.GONE);
                }
                if (value.get(2) > 0) {
                    completedBadge.setText(Integer.valueOf(value.get(2)).toString());
                    completedBadge.setVisibility(View.VISIBLE);
                } else {
                    completedBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    public long getEntityIdRef() {
        return entityIdRef;
    }

    /**
     * Loads the badge counter information asynchronously
     *
     * @param view        - The target view to be decorated
     * @param itemCursor  - The cursor positioned on the board item
     */
    public static void loadBadgeCounter(final View view, final Cursor itemCursor) {
        final long currId = itemCursor.getLong(itemCursor.getColumnIndexOrThrow(TableColumn.BoardBaseColumns._id.name()));

        // Set itemId to prevent task mismatch due to scrolling
        view.setTag(R.id.entity_id, currId);
        if (cancelPotentialWork(currId, view)) {
            final BadgeCounterWorkerTask task = new BadgeCounterWorkerTask(view);
            view.setTag(R.id.badge_counter_task, task);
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
        BadgeCounterWorkerTask task = getBadgeCounterWorkerTask(view);

        if (task != null && task.getEntityIdRef() != itemId) {
            task.cancel(true);
        }
        return true;
    }

    /**
     * Retrieves the task bound to the view
     */
    private static BadgeCounterWorkerTask getBadgeCounterWorkerTask(View view) {
        if (view != null) {
            return (BadgeCounterWorkerTask) view.getTag(R.id.badge_counter_task);
        }
        return null;
    }
}
