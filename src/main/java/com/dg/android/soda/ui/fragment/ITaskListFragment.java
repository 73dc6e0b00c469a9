/*
 * Operations a task list fragment offers its host: resuming, building tasks or detail fragments
 * from a template, unchecking or deleting tasks, and clearing the list selection.
 */
package com.dg.android.soda.ui.fragment;

import com.dg.soda.entity.task.Task;

public interface ITaskListFragment {

    public void onResume();

    public Task createTaskInstanceFromTemplate();

    public TaskDetailFragment newTaskDetailFragmentInstanceWithTemplate(long adapterId, CharSequence title, CharSequence content);

    public void startTaskDetailActivityWithTemplate(long adapterId, CharSequence title, CharSequence content);

    public void removeCheck(long taskId);

    public void deleteTasks(long[] taskIds);

    public void deselectListItem(boolean selection);
}
