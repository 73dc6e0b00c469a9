package com.dg.android.soda.ui.worker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.adapter.TasklistAdapter.ViewHolder;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.entity.board.BoardListCriteria;
import com.dg.soda.entity.task.Task;

import java.lang.ref.WeakReference;

public class TaskListItemDecorationWorkerTask extends AsyncTask<Task, Void, Task> {
    private static String TAG = "TaskListItemDecorationWorkerTask";
    private WeakReference<View> mViewRef;
    private WeakReference<ViewHolder> mViewHolderRef;
    private BoardListCriteria mBoardList;
    private long mEntityIdRef;

    public TaskListItemDecorationWorkerTask(View view, ViewHolder viewHolder, BoardListCriteria criteria) {
        // Use a WeakReference to ensure the View can be garbage collected
        mViewRef = new WeakReference<>(view);
        mViewHolderRef = new WeakReference<>(viewHolder);
        mEntityIdRef = (Long) view.getTag(R.id.entity_id);
        mBoardList = criteria;
    }

    @Override
    protected Task doInBackground(Task... params) {
        Task task = params[0];
        try {
            Context context = mViewRef.get().getContext();

            // Populate task breadcrumb path
            TaskManager.buildBreadcrumb(context, "com.dg.soda", task);

            // Load attached entities shown on the list item
            TaskManager.fetchWeakEntity(context, task
                    , false
                    , TasklistDecorator.SHOW_FOLDER
                    , TasklistDecorator.SHOW_CONTEXT
                    , TasklistDecorator.SHOW_TAG
                    , TasklistDecorator.SHOW_GOAL
                    , true
                    , TasklistDecorator.SHOW_ADDITIONAL_NOTES_COUNT_BADGE);

            // Populate number of subtasks
            TaskManager.countDeepChildrenTasks(context, "com.dg.soda", task);
        } catch (Exception e) {
            Log.e(TAG, "Error loading data for id=" + task.getId(), e);
            task = null;
        }
        return task;
    }

    @Override
    protected void onPostExecute(Task value) {
        if (isCancelled()) {
            value = null;
        }

        if (mViewRef != null && value != null) {
            final View view = mViewRef.get();
            if (view != null && ((Long) view.getTag(R.id.entity_id)).longValue() == value.getId()) {
                ViewHolder holder = mViewHolderRef.get();
                TasklistDecorator.renderBreadcrumbPath(holder, value);
                TasklistDecorator.renderIcons(holder, value, mBoardList, true);
            }
        }
    }

    public long getEntityIdRef() {
        return mEntityIdRef;
    }

    /**
     * Loads the task list item decorations asynchronously
     *
     * @param view       - The target view to be decorated
     * @param viewHolder - The viewHolder object for this view
     * @param task       - The task to be decorated
     * @param criteria   - The board list information
     */
    public static void decorateTaskListItem(final View view,
                                            final ViewHolder viewHolder,
                                            Task task,
                                            BoardListCriteria criteria) {

        if (cancelPotentialWork(task.getId(), view)) {
            final TaskListItemDecorationWorkerTask workerCall = new TaskListItemDecorationWorkerTask(view, viewHolder, criteria);
            view.setTag(R.id.tasklist_item_decoration_task, workerCall);
            workerCall.execute(task);
        }
    }

    /**
     * Cancels the task bound to the view if it belongs to a different item.
     *
     * @param itemId the ID of the item to be updated
     * @param view   the view
     * @return always true, so a new task is started
     */
    public static boolean cancelPotentialWork(long itemId, View view) {
        TaskListItemDecorationWorkerTask task = getTaskListItemDecorationWorkerTask(view);

        if (task != null && task.getEntityIdRef() != itemId) {
            task.cancel(true);
        }
        return true;
    }

    /**
     * Retrieves the task bound to the view
     */
    private static TaskListItemDecorationWorkerTask getTaskListItemDecorationWorkerTask(View view) {
        if (view != null) {
            return (TaskListItemDecorationWorkerTask) view.getTag(R.id.tasklist_item_decoration_task);
        }
        return null;
    }
}
