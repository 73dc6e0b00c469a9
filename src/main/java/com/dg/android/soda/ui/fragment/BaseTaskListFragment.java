/*
 * Abstract list fragment that shows tasks from a loader-backed cursor, lets the user reorder them
 * by dragging rows, and applies bulk edits to checked rows through a contextual action mode. A
 * long click switches the list to modal multiple choice. Each action item then either writes at
 * once through a BulkUpdateFactory worker or opens a picker dialog whose target is this fragment,
 * with the menu item id as request code. The picker's callback uses that id to choose which field
 * to update on every row still checked. A content observer on the task URI restarts the loader
 * while the fragment is visible. Touch events feed both the drag controller and a gesture detector
 * that slides a navigation bar in and out. Subclasses supply the loader id, the position bounds
 * for drops, the drill-down parent and the overview refresh.
 */
package com.dg.android.soda.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.calendar.recurrencepicker.RecurrencePickerDialog;
import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.fragment.dialog.AddEntityItemPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DatePickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DurationDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ParentPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.PriorityDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.RetentionPolicyPickerDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.SeekBarDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.TimePickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.ToastTooltip;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.bulkupdate.BulkUpdateDataType;
import com.dg.soda.bulkupdate.BulkUpdateFactory;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.data.accessor.dao.SortDao;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.SortHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.entity.task.Task;
import com.dg.soda.event.BusProvider;
import com.dg.soda.model.DurationBean;
import com.dg.soda.model.enums.TaskType;
import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.doomonafireball.betterpickers.timezonepicker.TimeZoneInfo;
import com.doomonafireball.betterpickers.timezonepicker.TimeZonePickerDialog;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The host activity must implement Callbacks, which onAttach enforces. Several picker libraries
 * report the same date or time result through differently shaped listeners, so the class
 * implements each of them and routes them all into onDateSet(int, ...) and onTimeSet(int, ...).
 */
public abstract class BaseTaskListFragment extends ListFragment implements
        View.OnLongClickListener, ITaskListFragment,
        LoaderManager.LoaderCallbacks<Cursor>,
        ParentPickerDialogFragment.Callbacks,
        AddEntityItemPickerDialogFragment.OnEntityItemSetListener,
        TimeZonePickerDialog.OnTimeZoneSetListener,
        
        //due, start date
        DatePickerDialogFragment.Callbacks,
        CalendarDatePickerDialog.OnDateSetListener,
        com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment.DatePickerDialogHandler,
        
        //due, start time
        TimePickerDialogFragment.Callbacks,
        RadialTimePickerDialog.OnTimeSetListener,
        com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler,
        
        PriorityDialogFragment.Callbacks,
        SeekBarDialogFragment.Callbacks,
        DurationDialogFragment.OnDurationSetListener,
        RecurrencePickerDialog.OnRecurrenceSetListener,
        RetentionPolicyPickerDialogFragment.Callbacks {

    private static final String TAG = "BaseTaskListFragment";
    /**
     * Bundle key written in onSaveInstanceState and read in onActivityCreated to decide whether
     * the list comes back in modal multiple-choice mode.
     */
    private static final String STATE_CAB_ENABLED = "cab_enabled";
    
    /**
     * Smallest vertical change, in MotionEvent.getY units, between two consecutive scroll events
     * that makes the navigation bar slide out or back in.
     */
    public static final float THRESHOLD = 5.0f;
    
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode. Other methods treat it as
     * the flag for "selection mode is active" when saving state and before finishing the mode.
     */
    protected ActionMode mActionMode;
    protected TasklistAdapter mAdapter;
    protected Callbacks mCallbacks;
    protected String mCurFilter;
    protected ContentObserver mTaskContentObserver;
    protected DragSortController mDslvController;
    protected DragSortListView mList;
    /**
     * Set when the action mode ends, because the list is then still in modal multiple choice. The
     * next list click consumes the flag to restore single or no choice mode.
     */
    protected boolean mIsCABDestroyed;
    /**
     * Key for initLoader, restartLoader and destroyLoader. It must hold its final value before
     * onActivityCreated runs, otherwise loader 0 is used.
     */
    protected int mLoaderId;
    /**
     * Y of the last scroll event seen by the gesture detector. -1 means no reference yet, so the
     * next scroll only records a position. It is reset when a touch ends or is cancelled and when
     * either bar animation finishes.
     */
    private float mScrollY = -1.0f;
    private View mNavigationBar;
    private Animation mSlideInAnimation;
    private Animation mSlideOutAnimation;
    /**
     * True while either slide animation runs, so scroll events cannot start a second animation on
     * top of a running one.
     */
    private boolean mAnimatingNavigationBar;
    /**
     * True from startDragging until drop, so the gesture detector ignores scrolls made while a row
     * is being dragged.
     */
    private boolean mDragging;
    
    /**
     * Long click starts selection. The host is told first, then the list switches to modal
     * multiple choice and the pressed row is checked, which opens the action mode. The listener is
     * removed while selecting and put back by onDestroyActionMode. Returning true consumes the
     * long click.
     */
    protected final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            mCallbacks.onTasklistLongClick(position, id);
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mList.setOnItemLongClickListener(null);
            mList.setItemChecked(position, true);
            return true;
        }
    };
    
    /**
     * Runs the contextual action bar for the checked rows. Its callbacks keep mActionMode and
     * mIsCABDestroyed in step with the mode's lifetime.
     */
    protected AbsListView.MultiChoiceModeListener mMultichoiceModeListener = new AbsListView.MultiChoiceModeListener() {
                
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode here tells saveInstanceState, deleteTasks and the drag listener
            // that selection has ended. mIsCABDestroyed lets the next click reset the choice mode.
            mActionMode = null;
            mIsCABDestroyed = true;
            mList.setOnItemLongClickListener(mOnItemLongClickListener);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // mActionMode is stored before hideUnwantedActionItems, because that method reads the
            // menu through this field and does nothing while it is null.
            mActionMode = mode;
            mode.getMenuInflater().inflate(R.menu.tasklist_multiselection_context, menu);
            hideUnwantedActionItems();
            setTitle(mode, mList.getCheckedItemCount());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu item id is passed on as a dialog request code or target request code, so
            // each dialog callback can tell which field (due or start, add or remove) the result
            // is for.
            boolean isMultiChoiceTasks;
            int maxCardinality;
            boolean allowMultiple;
            
            int id = item.getItemId();
            DurationDialogFragment durationDialogFragment;
            SeekBarDialogFragment sbdf;
            PriorityDialogFragment priorityDialogFragment;
            RecurrencePickerDialog rpd;
            RetentionPolicyPickerDialogFragment rppdf;
            
            switch (id) {
            case R.id.action_clone_edit:
                //do not break
            case R.id.action_clone:
                // The message is pluralised by the number of checked rows. It switches to the
                // "with children" wording as soon as one checked task has active children, and the
                // loop stops at the first such task. Example: three rows, one with children, gives
                // msg_clone_task_with_children with quantity 3. The confirm dialog gets the menu
                // id, so clone and clone-and-edit stay distinct.
                int cloneCount = getListView().getCheckedItemIds().length;
                int msgResId = R.plurals.msg_clone_task;
                
                for (long taskId : getListView().getCheckedItemIds()) {
                    if (TaskManager.hasActiveChildren(getActivity(),
                            "com.dg.soda", taskId)) {
                        msgResId = R.plurals.msg_clone_task_with_children;
                        break;
                    }
                }
                String msgCloneTask = getResources().getQuantityString(msgResId,
                        cloneCount, cloneCount);
                
                ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment
                        .newInstance(id, getListView().getCheckedItemIds(),
                        null, msgCloneTask, getString(R.string.action_clone),
                        getString(R.string.action_cancel_operation));
                confirmDialogFragment.show(getFragmentManager(), TAG);
                break;
            case R.id.action_energy_required:
                // The maximum comes from preferences and falls back to the resource default. The
                // seek bar spans 0 to that maximum, and the chosen value returns through
                // onProgressChanged with this menu id.
                maxCardinality = PrefsHelper.getSettings(getActivity())
                    .getInt(getString(R.string.key_pref_task_max_energy),
                    getResources().getInteger(R.integer.pref_task_max_energy_default));
                
                sbdf = SeekBarDialogFragment.newInstance(
                    getString(R.string.energy), 0, maxCardinality);
                sbdf.setTargetFragment(BaseTaskListFragment.this, id);
                sbdf.show(getFragmentManager(), TAG);

                break;
            case R.id.action_delete: {
                //request code 3 identifies the deletion at the confirm dialog callbacks
                if (PrefsHelper.getSettings(getActivity()).getBoolean(
                        getString(R.string.key_pref_confirm_deletion_from_list),
                        Boolean.valueOf(getString(R.string.pref_confirm_deletion_from_list_default)))) {
                    // The default is parsed with Boolean.valueOf, so any default text other than
                    // "true" (any case) counts as false. With confirmation off, the host activity
                    // is called directly as if the user had confirmed, so it must implement
                    // ConfirmDialogFragment.Callbacks or the cast throws.
                    int count = mList.getCheckedItemIds().length;
                    
                    isMultiChoiceTasks = false;
                    //if one of the tasks have children, set true
                    for (long taskId : mList.getCheckedItemIds()) {
                        if (TaskManager.hasActiveChildren(getActivity(),
                                "com.dg.soda", taskId)) {
                            isMultiChoiceTasks = true;
                            break;
                        }
                    }

                    msgResId = R.plurals.msg_confirm_delete_selected_items;
                    if (isMultiChoiceTasks) {
                        msgResId =
                            R.plurals.msg_confirm_delete_selected_items_with_children;
                    }
                    
                    String msgDeleteTasks = getResources().getQuantityString(
                        msgResId, count, count);
                    ConfirmDialogFragment.newInstance(3,
                        mList.getCheckedItemIds(), null, msgDeleteTasks,
                        getString(R.string.action_delete),
                        getString(R.string.action_cancel_operation))
                        .show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
                } else {
                    ((ConfirmDialogFragment.Callbacks)(getActivity()))
                        .dialogPositiveClick(3, mList.getCheckedItemIds());
                }

                break;
            }
            case R.id.action_retention_policy:
                // The picker starts at policy 0. Its result reaches onRetentionPolicySet with this
                // menu id.
                rppdf = RetentionPolicyPickerDialogFragment.newInstance(
                    getString(R.string.pref_retention_policy),
                    0);
                rppdf.setTargetFragment(BaseTaskListFragment.this, id);
                rppdf.show(getFragmentManager(), TAG + "-" + RetentionPolicyPickerDialogFragment.TAG);
                
                break;
            case R.id.action_select_all:
                selectAllItems();
                break;
            case R.id.action_time_zone:
                // The chosen zone returns through onTimeZoneSet, which carries no id, so only this
                // action may open the time zone picker.
                DateHelper.showTimeZonePicker(BaseTaskListFragment.this, "");
                break;
            case R.id.action_unindent:
                unindentTasks();
                break;
            case R.id.action_indent:
                indentTasks();
                break;
            case R.id.action_set_parent:
                // Each checked task's current parent id is collected in the same order as
                // checkedIds, so the two arrays passed to the picker line up index by index. The
                // request code is 23 rather than the menu id. The answer arrives through
                // onParentClick or onNewParentClick.
                long[] checkedIds = mList.getCheckedItemIds();
                List<Long> checkedParentIds = new ArrayList<Long>();
                for (long checkedId : checkedIds) {
                    Task task = TaskManager.findById(getActivity(), "com.dg.soda", checkedId, false, false);
                    checkedParentIds.add(task.getParentId());
                }

                ParentPickerDialogFragment parentDialogFragment =
                    ParentPickerDialogFragment.newInstance(getString(R.string.parent_picker),
                    checkedIds, Converter.toLongArray(checkedParentIds));
                parentDialogFragment.setTargetFragment(BaseTaskListFragment.this,
                    23);
                parentDialogFragment.show(getFragmentManager(), TAG + "-"
                    + ParentPickerDialogFragment.TAG);
                
                break;
            case R.id.action_repetition:
                // The recurrence dialog gets a start time from
                // CalendarHelper.getTodayNoonUTCIfNotSet, repeat-from 0, and a child flag from
                // TaskManager.areThereAnyChildren over the checked ids. The result reaches
                // onRecurrenceSet.
                Calendar startTime = CalendarHelper.getTodayNoonUTCIfNotSet(0L, null);
                Bundle bundle = new Bundle();
                bundle.putLong("bundle_event_start_time",
                    startTime.getTimeInMillis());
                bundle.putInt("bundle_repeat_from", 0);
                bundle.putBoolean("bundle_is_child",
                    TaskManager.areThereAnyChildren(getActivity(),
                        "com.dg.soda", mList.getCheckedItemIds()));

                rpd = new RecurrencePickerDialog();
                rpd.setArguments(bundle);
                rpd.setTargetFragment(BaseTaskListFragment.this, id);

                rpd.show(getFragmentManager(), TAG + "-RecurrencePickerDialog");
                
                break;
            case R.id.action_importance:
                maxCardinality = PrefsHelper
                    .getSettings(getActivity())
                    .getInt(getString(R.string.key_pref_task_max_importance),
                    getResources().getInteger(R.integer.pref_task_max_importance_default));

                sbdf = SeekBarDialogFragment.newInstance(
                    getString(R.string.importance), 0, maxCardinality);
                sbdf.setTargetFragment(BaseTaskListFragment.this, id);
                sbdf.show(getFragmentManager(), TAG);

                break;
            case R.id.action_urgency:
                maxCardinality = PrefsHelper
                    .getSettings(getActivity())
                    .getInt(getString(R.string.key_pref_task_max_urgency),
                    getResources().getInteger(R.integer.pref_task_max_urgency_default));
                
                sbdf = SeekBarDialogFragment.newInstance(
                    getString(R.string.urgency), 0, maxCardinality);
                sbdf.setTargetFragment(BaseTaskListFragment.this, id);
                sbdf.show(getFragmentManager(), TAG);
                
                break;
            case R.id.action_estimated_duration:
                // The dialog opens with a DurationBean built from 0. onDurationSet converts the
                // result with toMinutes before the bulk update.
                durationDialogFragment =
                    DurationDialogFragment.newInstance(null,
                    new DurationBean(0), true);
                durationDialogFragment.setTargetFragment(BaseTaskListFragment.this,
                    id);
                durationDialogFragment.show(getFragmentManager(), TAG + "-"
                    + DurationDialogFragment.TAG);
                
                break;
            case R.id.action_priority:
                priorityDialogFragment =
                    PriorityDialogFragment.newInstance(null);
                priorityDialogFragment.setTargetFragment(BaseTaskListFragment.this,
                    id);
                priorityDialogFragment.show(getFragmentManager(), TAG);
                
                break;
            case R.id.action_remove_due_time:
                // Remove actions write straight away through their bulk worker, with no dialog and
                // no confirmation.
                BulkUpdateFactory.getWorker(BulkUpdateDataType.DueTime).remove(
                    getActivity(), mList.getCheckedItemIds());
                
                break;
            case R.id.action_due_time:
                // The picker starts at the current time passed through
                // CalendarHelper.setRoundOffHour. The menu id travels with it, so onTimeSet can
                // tell due time from start time.
                DateHelper.showTimePicker(BaseTaskListFragment.this, CalendarHelper.setRoundOffHour(
                    System.currentTimeMillis(), null).getTimeInMillis(), null, id, TAG);
                
                break;
            case R.id.action_remove_due_date:
                BulkUpdateFactory.getWorker(
                    BulkUpdateDataType.DueDate).remove(getActivity(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_due_date:
                // The date picker starts at the current time. The menu id tells onDateSet whether
                // to update the due date or the start date.
                DateHelper.showDatePicker(BaseTaskListFragment.this,
                    System.currentTimeMillis(), null, id, TAG);
                
                break;
            case R.id.action_remove_start_time:
                BulkUpdateFactory.getWorker(BulkUpdateDataType.StartTime).remove(
                    getActivity(), mList.getCheckedItemIds());
    
                break;
            case R.id.action_start_time:
                DateHelper.showTimePicker(BaseTaskListFragment.this, CalendarHelper.setRoundOffHour(
                    System.currentTimeMillis(), null).getTimeInMillis(), null, id, TAG);
                
                break;
            case R.id.action_remove_start_date:
                BulkUpdateFactory.getWorker(
                    BulkUpdateDataType.StartDate).remove(getActivity(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_start_date:
                DateHelper.showDatePicker(BaseTaskListFragment.this,
                    System.currentTimeMillis(), null, id, TAG);
                    
                break;
            case R.id.action_invert_selection:
                invertSelection();
                
                break;
            case R.id.action_toggle_floating_due_date:
                // Floating has no value to pick, so the worker gets null and handles the checked
                // ids alone.
                BulkUpdateFactory.getWorker(BulkUpdateDataType.Floating).update(
                    getActivity(), mList.getCheckedItemIds(), null);
    
                break;
            case R.id.action_remove_time_zone:
                BulkUpdateFactory.getWorker(BulkUpdateDataType.TimeZone).remove(
                    getActivity(), mList.getCheckedItemIds());
                break;
            case R.id.action_remove_reminders:
                BulkUpdateFactory.getWorker(BulkUpdateDataType.Reminder).remove(
                    getActivity(), mList.getCheckedItemIds());
                break;
            case R.id.action_remove_assignee:
                //do not break
            case R.id.action_assignee:
                // Remove-assignee falls through to here, so both open the same picker with
                // cardinality 2. They differ only by id, which onEntityItemSet uses to choose add
                // or remove. Every remove picker in this switch uses cardinality 2.
                showWeakEntityPicker(2,
                    id, SodaProvider.getAssigneeUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_remove_context:
                showWeakEntityPicker(2,
                    id, SodaProvider.getContextUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_context:
                // The cardinality preference picks the picker limit: 1 when the preference is
                // false, 2 when it is true. Context, folder, goal and tag follow the same pattern
                // with their own keys.
                allowMultiple = PrefsHelper.getSettings(getActivity()).getBoolean(
                    getString(R.string.key_pref_task_cardinality_context),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_context_default)));

                if (!allowMultiple) {
                    maxCardinality = 1;
                } else {
                    maxCardinality = 2;
                }
                
                showWeakEntityPicker(maxCardinality,
                    id, SodaProvider.getContextUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_remove_folder:
                showWeakEntityPicker(2,
                    id, SodaProvider.getFolderUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_folder:
                allowMultiple = PrefsHelper.getSettings(getActivity()).getBoolean(
                    getString(R.string.key_pref_task_cardinality_folder),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_folder_default)));

                if (!allowMultiple) {
                    maxCardinality = 1;
                } else {
                    maxCardinality = 2;
                }
                
                showWeakEntityPicker(maxCardinality,
                    id, SodaProvider.getFolderUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_remove_goal:
                showWeakEntityPicker(2,
                    id, SodaProvider.getGoalUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_goal:
                allowMultiple = PrefsHelper.getSettings(getActivity()).getBoolean(
                    getString(R.string.key_pref_task_cardinality_goal),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_goal_default)));

                if (!allowMultiple) {
                    maxCardinality = 1;
                } else {
                    maxCardinality = 2;
                }
                
                showWeakEntityPicker(maxCardinality,
                    id, SodaProvider.getGoalUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_remove_status:
                showWeakEntityPicker(2,
                    id, SodaProvider.getStatusUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_status:
                // Status always uses cardinality 1, and onEntityItemSet applies only entityIds[0].
                showWeakEntityPicker(1,
                    id, SodaProvider.getStatusUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_remove_tag:
                showWeakEntityPicker(2,
                    id, SodaProvider.getTagUri(),
                    mList.getCheckedItemIds());
                
                break;
            case R.id.action_tag:
                allowMultiple = PrefsHelper.getSettings(getActivity()).getBoolean(
                    getString(R.string.key_pref_task_cardinality_tag),
                    Boolean.valueOf(getString(R.string.pref_task_cardinality_tag_default)));

                if (!allowMultiple) {
                    maxCardinality = 1;
                } else {
                    maxCardinality = 2;
                }
                
                showWeakEntityPicker(maxCardinality,
                    id, SodaProvider.getTagUri(),
                    mList.getCheckedItemIds());
                
                break;
            default:
                return false;
            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                int position, long id, boolean checked) {
            // The title and the menu are refreshed on every check change, including those made by
            // selectAllItems and invertSelection. Select-all and invert are hidden once every row
            // is checked, for example 5 of 5, and shown again when any row is unchecked.
            int count = mList.getCheckedItemCount();
            setTitle(mode, count); //selected item count at the action mode

            if (count == mList.getCount()) {
                mode.getMenu().findItem(R.id.action_select_all).setVisible(false);
                mode.getMenu().findItem(R.id.action_invert_selection).setVisible(false);
            } else {
                mode.getMenu().findItem(R.id.action_select_all).setVisible(true);
                mode.getMenu().findItem(R.id.action_invert_selection).setVisible(true);
            }

            //clone and edit is not supported for multi selection
            mode.getMenu().findItem(R.id.action_clone_edit).setVisible(
                    count == 1 ? true : false);
        }

        // The plural resource gets count both as quantity and as format argument, for example 2
        // gives the "2 selected" form. A count of 0 clears the title instead.
        private void setTitle(ActionMode mode, int count) {
            if (count != 0) {
                mode.setTitle(getResources()
                        .getQuantityString(R.plurals.itemSelected, count, count));
            } else {
                mode.setTitle(null);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports the menu as unchanged. Item visibility is managed only in
            // onCreateActionMode and onItemCheckedStateChanged.
            return false;
        }
    };

    /**
     * Reacts to drags. Each time the dragged row moves, any open action mode is finished and the
     * host is asked to remove the task detail fragment, so no selection or detail pane refers to
     * rows being reordered.
     */
    protected final DragSortListView.DragListener onDrag = new DragSortListView.DragListener() {
        @Override
        public void drag (int oldPosition, int newPosition) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            mCallbacks.removeTaskDetailFragment(true);
        }
        
        @Override
        public void startDragging(){
            // Marks the drag before sliding the bar out, so the gesture detector ignores the
            // scroll events produced by dragging.
            mDragging = true;
            navigationBar().startAnimation(mSlideOutAnimation);
        }
    };

    /**
     * Persists the reorder through dropListItem, using the subclass's position bounds. It then
     * slides the navigation bar back in and clears the dragging flag.
     */
    protected final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            BaseTaskListFragment.dropListItem(getActivity(),
                    mAdapter, from, to, getMinPosition(), getMaxPosition());
            
            navigationBar().startAnimation(mSlideInAnimation);
            mDragging = false;
        }
    };
    
    @Override
    public void onAttach(Activity activity) {
        // The cast is checked here so a host without Callbacks fails at attach time, not at the
        // first callback.
        super.onAttach(activity);
        
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The layout must provide a DragSortListView as the list, or this cast throws. mList must
        // be set before buildController, which wires the controller to it.
        mList = (DragSortListView)getListView();
        
        // Divider height is read from preferences as an integer, falling back to the resource
        // default.
        int paddingPx = PrefsHelper.getSettings(getActivity()).getInt(
            getString(R.string.key_pref_tasklist_divider_height),
            getResources().getInteger(R.integer.pref_tasklist_divider_height_default));
        mList.setDividerHeight(paddingPx);

        mList.setCacheColorHint(0);
        mList.hideSubItems = true;
        mDslvController = buildController();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The observer from an earlier onActivityCreated on the same instance is unregistered
        // first, so two observers never both restart the loader. The new Handler binds onChange to
        // the calling thread. notifyForDescendants true makes changes to any URI under the task
        // URI trigger a reload.
        getLoaderManager().initLoader(mLoaderId, null, this);
        
        if (mTaskContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mTaskContentObserver);
        }
        
        mTaskContentObserver = new ContentObserver(new Handler()) {        
            @Override
            public void onChange(boolean selfChange) {
                //changes are only reloaded while the fragment is visible
                if (isVisible()) {
                    Logger.d(TAG, "ContentObserver.onChange loader id " + mLoaderId);
                    
                    // restart to rescan cursor, it will fire CursorLoader.onLoadFinish
                    getLoaderManager().restartLoader(mLoaderId, null,
                            BaseTaskListFragment.this);
                    
                    refreshTaskOverview();
                }
            }
        };
        
        getActivity().getContentResolver().registerContentObserver(SodaProvider
            .getTaskUri(), true, mTaskContentObserver);
        
        // If the action mode was open when state was saved, the list returns in modal multiple
        // choice without the long-click listener, as it was during selection. Otherwise tablets
        // get single choice and phones no choice.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean(STATE_CAB_ENABLED)) {
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mList.setOnItemLongClickListener(null);
        } else {
            setActivateOnItemClick(mCallbacks.isTablet());
        }
        
        setupNavigationBar();
    }
    
    /**
     * Lazily looks up the bar in the activity layout and caches it. It returns null if the layout
     * has no such view, which onResume checks for.
     */
    private View navigationBar() {
        if (mNavigationBar == null) {
            mNavigationBar = getActivity().findViewById(R.id.navigation_bar);
        }
        
        return mNavigationBar;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Makes the bar visible again on resume, in case it was left hidden by a slide-out before
        // the fragment paused.
        if (navigationBar() != null) {
            navigationBar().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        Logger.d(TAG, "onSaveInstanceState");
        // True only while an action mode is open, which is what onActivityCreated checks on
        // recreation.
        outState.putBoolean(STATE_CAB_ENABLED, mActionMode != null);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Teardown order: unregister from the bus, drop the content observer so no reload is
        // triggered, close the adapter's cursor if still open, and destroy the loader before
        // super.onDestroy.
        BusProvider.getInstance().unregister(this);

        if (mTaskContentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mTaskContentObserver);
            mTaskContentObserver = null;
        }
        
        if (mAdapter != null) {
            if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().close();
            }
        }
        
        getLoaderManager().destroyLoader(mLoaderId);
            
        super.onDestroy();
    }

    /**
     * The controller starts a drag only from the view with id drag_handle, and only once the
     * finger moves. Removal is off and sorting is on. The floating row is drawn with the theme's
     * dslv_bg_color. The controller also becomes the float view manager, and touch events reach it
     * through the list's touch listener in setupNavigationBar.
     */
    public final DragSortController buildController() {
        DragSortController controller = new DragSortController(mList);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setBackgroundColor(getResources().getColor(
            UIUtils.getThemeResourceId(getActivity(), R.attr.dslv_bg_color)));
        
        mList.setFloatViewManager(controller);
        mList.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
            @Override
            public float getSpeed(float w, long t) {
                // Above 0.8 of the scroll region the speed is the row count divided by 0.001, for
                // example 20 rows gives 20000. Below that it grows linearly, for example w 0.5
                // gives 1.5.
                if (w > 0.8f) {
                    return ((float) (mList.getCount()))/0.001f;
                } else {
                    return 3.0f * w;
                }
            }
        });
        
        return controller;
    }
    
    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // After an action mode has ended, the first click restores the normal choice mode and
        // re-checks the clicked row, so it shows as activated on tablets.
        if(mIsCABDestroyed) {
            mIsCABDestroyed = false;
            
            setActivateOnItemClick(mCallbacks.isTablet());    
            mList.setItemChecked(position, true);
        }
        
        // The task type is read from the adapter's cursor at the clicked position and passed to
        // the host with the row id, asking for a back-stack entry.
        Task task = TaskBinding.toModel((Cursor)mAdapter.getItem(position));
        
        mCallbacks.onTaskSelected(id, task.getType(), true);
    }

    /**
     * Sets the list's choice mode to single choice or none.
     *
     * @param activateOnItemClick whether a clicked item stays activated
     */
    protected final void setActivateOnItemClick(boolean activateOnItemClick) {
        mList.setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }
        
    protected void hideUnwantedActionItems() {
        // Indent and unindent are hidden while the adapter's filter is on, because both work on
        // adjacent cursor rows. Nothing happens when no action mode is open.
        if (mActionMode != null) {
            synchronized(mActionMode) {
                mActionMode.getMenu().findItem(R.id.action_unindent)
                    .setVisible(!mAdapter.isFilterEnabled() ? true : false);
                mActionMode.getMenu().findItem(R.id.action_indent)
                    .setVisible(!mAdapter.isFilterEnabled() ? true : false);
            }
        }
    }

    private void showWeakEntityPicker(int maxCardinality,
            int id, Uri entityContentUri, long[] checkedIds) {
        // The picker opens with no preselected items. The menu id is its request code, so
        // onEntityItemSet can tell which field and whether to add or remove.
        AddEntityItemPickerDialogFragment addEntityItemDialogFragment = 
            AddEntityItemPickerDialogFragment.newInstance(
                maxCardinality, null, entityContentUri, null);
        
        addEntityItemDialogFragment.setTargetFragment(BaseTaskListFragment.this,
            id);
        addEntityItemDialogFragment.show(getFragmentManager(), TAG + "-"
            + AddEntityItemPickerDialogFragment.TAG);
    }
    
    private void unindentTasks() {
        // Checked positions, not ids, are handed to TaskManager together with the adapter cursor,
        // so positions must match cursor rows. Unindent also needs the drill-down parent id from
        // the subclass.
        Cursor cursor = mAdapter.getCursor();
        SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
        TaskManager.unindent(getActivity(), "com.dg.soda", cursor,
                checkedPositions, getDrillDownListParentId());
    }

    private void indentTasks() {
        Cursor cursor = mAdapter.getCursor();
        SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
        TaskManager.indent(getActivity(), "com.dg.soda", cursor, checkedPositions);
    }

    private void selectAllItems() {
        // Each setItemChecked fires onItemCheckedStateChanged, so the title and the select-all and
        // invert items update as rows are checked.
        final int itemCount = mList.getCount();
        final ListView localListView = mList;
        
        for(int i = 0; i < itemCount; ++i) 
            localListView.setItemChecked(i, true);
    }

    private void invertSelection() {
        // Flips every row's checked state. Example: with rows 0 and 2 of 4 checked, rows 1 and 3
        // end up checked.
        final int itemCount = mList.getCount();
        final ListView localListView = mList;
        
        for(int i = 0; i < itemCount; ++i) 
            localListView.setItemChecked(i,
                    !(localListView.isItemChecked(i))? true : false);
    }

    @Override
    public void deleteTasks(long[] ids) {
        // The action mode is finished first, even when ids is null, in which case nothing is
        // deleted.
        if(mActionMode != null) {
            mActionMode.finish();
        }

        if (ids != null) {
            TaskManager.delete(getActivity(), SodaProvider.getTaskUri(), ids);
        }
    }

    @Override
    public void removeCheck(long id) {
        // The id is not used; the adapter is only asked to redraw.
        mAdapter.notifyDataSetChanged();
    }

    public static void dropListItem(Context context, TasklistAdapter adapter,
            int from, int to, int minPosition, int maxPosition) {
        // When a row is dropped where it started, nothing moves, but a change is announced on the
        // task URI so observers reload and the list is redrawn. Otherwise the method works out the
        // task's new parent, the change in indentation and the two neighbouring positions for its
        // new slot.
        if (from != to) {
            Logger.d(TAG, String.format("drop from:%s, to:%s", from, to));
            
            Cursor cursor = (Cursor)adapter.getItem(from);
            cursor.getInt(cursor.getColumnIndexOrThrow(
                    TableColumn.TaskColumns.indentation.name()));

            Task task = new Task();
            task.setId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns._id.name())));
            task.setIndentation(cursor.getInt(cursor
                    .getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())));

            int moveToIndentation;
            Integer prevPosition, nextPosition;
            
            // Moving down: the task lands at row "to". moveToNext moves the cursor returned by
            // getItem, so the target row is fetched again before its position is read. Example:
            // target indentation 1, next row 2, moved task 0 gives moveToIndentation 2. Without a
            // deeper next row, the target's own indentation gives 1.
            if (from < to) {
        
                cursor = (Cursor)adapter.getItem(to);
                int targetIndentation = cursor.getInt(
                        cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()));

                //if the target has children, the task takes the parent and indentation of its first child
                if (cursor.moveToNext() &&
                        targetIndentation < cursor.getInt(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name()))) {
                    task.setParentId(cursor.getLong(cursor
                            .getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
                    moveToIndentation = cursor.getInt(cursor
                            .getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) - task.getIndentation();
                    cursor = (Cursor)adapter.getItem(to);
                } else { //otherwise it takes the target's parent id and indentation
                    cursor = (Cursor)adapter.getItem(to);
                    task.setParentId(cursor.getLong(cursor
                            .getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
                    moveToIndentation = cursor.getInt(cursor
                            .getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) - task.getIndentation();
                }
                
                // nextPosition is the target row's stored position and prevPosition comes from
                // TaskManager.getNextTaskPosition, limited by the subclass's maxPosition.
                nextPosition = cursor.getInt(cursor
                        .getColumnIndexOrThrow(TableColumn.TaskColumns.position.name()));
                prevPosition = TaskManager.getNextTaskPosition(context, "com.dg.soda",
                        nextPosition, maxPosition);
            } else {
                // Moving up: the task takes the target row's parent and indentation. Example:
                // moved task at indentation 2 onto a target at 0 gives -2. prevPosition is the
                // target's stored position and nextPosition comes from
                // TaskManager.getPrevTaskPosition, limited by minPosition.
                cursor = (Cursor)adapter.getItem(to);
                task.setParentId(cursor.getLong(cursor.getColumnIndexOrThrow(TableColumn.TaskColumns.parent_id.name())));
                moveToIndentation = cursor.getInt(cursor
                        .getColumnIndexOrThrow(TableColumn.TaskColumns.indentation.name())) - task.getIndentation();
                prevPosition = cursor.getInt(cursor
                        .getColumnIndexOrThrow(TableColumn.TaskColumns.position.name()));
                nextPosition = TaskManager.getPrevTaskPosition(context, "com.dg.soda",
                        prevPosition, minPosition);
            }

            // The adapter reorders its rows first so the list shows the drop at once, then
            // TaskManager.move writes the new parent, position and indentation.
            adapter.drop(from, to);
            TaskManager.move(context, "com.dg.soda", task, nextPosition, prevPosition,
                    moveToIndentation);
        } else {
            context.getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
        }
    }

    private final void setupNavigationBar() {
        // The host is asked to force the bottom bar on before the slide animations and scroll
        // tracking are set up.
        mCallbacks.forceShowBottomBar(true);
        
        mSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        // Slide-in makes the bar visible at its start so it is seen while animating. Slide-out
        // hides it with GONE only at its end. Both end handlers clear the busy flag and the scroll
        // reference.
        mSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimatingNavigationBar = true;
                navigationBar().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScrollY = -1.0f;
                mAnimatingNavigationBar = false;
            }
        });
        
        mSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        mSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mAnimatingNavigationBar = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScrollY = -1.0f;
                mAnimatingNavigationBar = false;
                navigationBar().setVisibility(View.GONE);
            }
        });
        
        GestureDetector detector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mDragging) {
                    return false;
                }
                
                // The first scroll of a gesture only records a reference Y. Later events compare
                // against it and always replace it, so the threshold applies between consecutive
                // events and does not add up.
                if (mScrollY == -1.0f) {
                    mScrollY = e2.getY();
                    return false;
                }
                
                // Example with reference 300: a new Y of 290 is below 295, so a visible bar slides
                // out; 312 is above 305, so a gone bar slides in; 298 changes nothing except the
                // reference.
                if (mScrollY > e2.getY() + THRESHOLD) {
                    if (navigationBar().getVisibility() == View.VISIBLE
                            && !mAnimatingNavigationBar) {
                        navigationBar().startAnimation(mSlideOutAnimation);
                    }
                } else if (mScrollY < e2.getY() - THRESHOLD) {
                    if (navigationBar().getVisibility() == View.GONE
                            && !mAnimatingNavigationBar) {
                        navigationBar().startAnimation(mSlideInAnimation);
                    }
                }
                
                mScrollY = e2.getY();
                return false;
            }
        });

        mList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                // The drag controller sees each event first, then the gesture detector. Returning
                // false lets the list keep its own scrolling and click handling. Lifting or
                // cancelling the touch clears the reference, so the next gesture starts fresh.
                mDslvController.onTouch(v, m);
                detector.onTouchEvent(m);
                int action = m.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mScrollY = -1.0f;
                }
                return false;
            }
        });
    }
    
    @Override
    public boolean onLongClick(View v) {
        // For views that use this fragment as their long-click listener, the view's content
        // description is shown as a tooltip, and ToastTooltip decides whether the click is
        // consumed.
        return ToastTooltip.ToastImageContentDescriptor(v);
    }

    @Override
    public void onParentClick(int position, long id) {
        // The position is not used. The picked task id becomes the parent of every checked task.
        long[] checkedItemIds = mList.getCheckedItemIds();
        TaskManager.setParentFromTaskList(getActivity(), "com.dg.soda",
            checkedItemIds, id);
    }

    @Override
    public void onNewParentClick(TaskType parentType) {
        long[] checkedItemIds = mList.getCheckedItemIds();

        // Opens TaskDetailActivity with the checked ids as children and the chosen parent type, so
        // a new parent can be created for them. The action mode is finished only after the
        // activity has been started.
        Intent childEditIntent = new Intent(getActivity(), TaskDetailActivity.class);
        childEditIntent.putExtra("children_ids", checkedItemIds);
        childEditIntent.putExtra("parent_type", parentType.value());
        childEditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        startActivity(childEditIntent);
        
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }
    
    public static List<Query.SortPredicate> getSortPredicates(Context context) {
        // The enabled sort criteria id comes from the sort preferences, with -1 as default. The
        // result is null unless the id is above 0; for an id with no stored criteria,
        // extractSortPredicate gets null.
        long sortCriteriaId = PrefsHelper.getTaskSortCriteria(context).getLong(
                PrefKeys.sort_criteria_id_enabled.name(), -1L);
        List<Query.SortPredicate> sortPredicates = null;
        
        if (sortCriteriaId > 0) {
            SortCriteria sortCriteria = SortDao.findById(context,
                    "com.dg.soda", sortCriteriaId);
            
            sortPredicates = SortHelper.extractSortPredicate(
                    sortCriteria != null ? sortCriteria.getSortPredicate() : null);
        }
        
        return sortPredicates;
    }

    @Override
    public void onEntityItemSet(int id, long[] entityIds) {
        // The request id picks the field and whether to add or remove the picked entity ids on
        // every checked task. Status applies only the first id and does nothing on an empty array.
        // An id not listed here throws IllegalArgumentException.
        switch(id) {
        case R.id.action_assignee:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Assignee).update(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_context:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Context).update(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_folder:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Folder).update(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_goal:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Goal).update(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_status:
            if (entityIds.length > 0)
                BulkUpdateFactory.getWorker(BulkUpdateDataType.Status).update(
                    getActivity(), mList.getCheckedItemIds(), entityIds[0]);
            break;
        case R.id.action_tag:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Tag).update(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_remove_assignee:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Assignee).remove(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_remove_context:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Context).remove(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_remove_folder:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Folder).remove(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_remove_goal:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Goal).remove(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_remove_status:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Status).remove(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        case R.id.action_remove_tag:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Tag).remove(
                getActivity(), mList.getCheckedItemIds(), entityIds);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onDateSet(int id, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar;
        
        switch(id) {
        case R.id.action_due_date: //do not break
        case R.id.action_start_date:
            // The date starts from DateHelper.getTodayNoonUTCIfNotSet and only its year, month and
            // day are replaced, so its time of day is kept. Calendar.MONTH is zero-based, so
            // monthOfYear 0 is January. Any id other than due or start date throws.
            calendar = DateHelper.getTodayNoonUTCIfNotSet(0L, null);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            
            switch (id) {
            case R.id.action_due_date:
                BulkUpdateFactory.getWorker(BulkUpdateDataType.DueDate).update(getActivity(),
                    mList.getCheckedItemIds(), calendar.getTimeInMillis());
                break;
            case R.id.action_start_date:
                BulkUpdateFactory.getWorker(BulkUpdateDataType.StartDate).update(getActivity(),
                        mList.getCheckedItemIds(), calendar.getTimeInMillis());
                break;
            default:
                throw new IllegalStateException();
            }
            break;
        default:
            throw new IllegalStateException();
        }
    }

    @Override
    public void onDialogDateSet(int id, int year, int monthOfYear, int dayOfMonth) {        
        // This picker's callback already carries the request id, so it is passed straight through.
        onDateSet(id, year, monthOfYear, dayOfMonth);
    }
    
    @Override
    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // This picker reports no id, so the dialog's target request code serves as the id.
        onDateSet(dialog.getTargetRequestCode(), year, monthOfYear, dayOfMonth);
    }

    @Override
    public void dialogCancelled(int id) {}

    @Override
    public void onTimeSet(int id, int hourOfDay, int minute) {
        // The result is today's date in the default time zone with the chosen hour and minute.
        // Seconds and milliseconds keep their current values; for example 9 and 30 become today
        // 09:30 plus the current seconds. Any id other than due or start time throws.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        
        switch(id) {
        case R.id.action_due_time:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.DueTime).update(getActivity(),
                mList.getCheckedItemIds(), calendar.getTimeInMillis());
            break;
        case R.id.action_start_time:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.StartTime).update(getActivity(),
                mList.getCheckedItemIds(), calendar.getTimeInMillis());
            break;
        default:
            throw new IllegalStateException();
        }
    }

    @Override
    public void onTimeSet(RadialTimePickerDialog dialog,
            int hourOfDay, int minute) {
        // The radial picker reports no id, so its target request code selects due or start time.
        onTimeSet(dialog.getTargetRequestCode(), hourOfDay, minute);
    }

    @Override
    public void onDialogTimeSet(int id, int hourOfDay, int minute) {
        onTimeSet(id, hourOfDay, minute);
    }
    
    @Override
    public void onPriorityClicked(int priority) {
        // The priority dialog reports no id, so the priority worker is always used.
        BulkUpdateFactory.getWorker(BulkUpdateDataType.Priority).update(getActivity(),
            mList.getCheckedItemIds(), priority);
    }

    @Override
    public void onProgressChanged(int id, int progress) {        
        // Unlike the date and time callbacks, an unknown id is ignored here instead of throwing.
        switch(id) {
        case R.id.action_importance:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Importance).update(getActivity(),
                mList.getCheckedItemIds(), progress);
            break;
        case R.id.action_urgency:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Urgency).update(getActivity(),
                mList.getCheckedItemIds(), progress);
            break;
        case R.id.action_energy_required:
            BulkUpdateFactory.getWorker(BulkUpdateDataType.Energy).update(getActivity(),
                mList.getCheckedItemIds(), progress);
            break;
        }
    }

    /**
     * Declared abstract again so each subclass must build its own template task.
     */
    @Override
    public abstract Task createTaskInstanceFromTemplate();

    @Override
    public void onRecurrenceSet(int id, String rrule, int repeatFrom) {
        // A new Task only carries the rule, passed through StringUtils.nullToEmpty, and the
        // repeat-from value to the repetition worker for all checked ids. The id argument is not
        // used.
        Task task = new Task();
        task.setRepeatPattern(StringUtils.nullToEmpty(rrule));
        task.setRepeatFrom(repeatFrom);
        
        BulkUpdateFactory.getWorker(BulkUpdateDataType.Repetition).update(getActivity(),
            mList.getCheckedItemIds(), task);
    }

    @Override
    public void onDurationSet(int id, DurationBean duration) {
        // The duration is sent as its toMinutes value.
        BulkUpdateFactory.getWorker(BulkUpdateDataType.Duration).update(getActivity(),
            mList.getCheckedItemIds(), duration.toMinutes());
    }
    
    @Override
    public void onDurationDialogCancelled() {        
        
    }

    @Override
    public void onRetentionPolicySet(int id, int policy) {
        // The id is not used; the chosen policy is applied to every checked task.
        BulkUpdateFactory.getWorker(BulkUpdateDataType.RetentionPolicy).update(getActivity(),
            mList.getCheckedItemIds(), policy);
    }

    @Override
    public void onTimeZoneSet(TimeZoneInfo timeZoneInfo) {
        // Only the zone's mTzId is sent to the time zone worker.
        BulkUpdateFactory.getWorker(BulkUpdateDataType.TimeZone).update(getActivity(),
            mList.getCheckedItemIds(), timeZoneInfo.mTzId);
    }

    /**
     * Called by the content observer right after the loader restarts, and only while the fragment
     * is visible.
     */
    protected abstract void refreshTaskOverview();
    
    protected abstract void setLoaderId();

    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface Callbacks {

        /**
         * Callback for when an item has been selected.
         */
        public void onTaskSelected(long id, int taskType, boolean addToBackstack);
        
        /**
         * Switches to the parent of the task
         * @param id
         */
        public void switchToParent(long id);
        /**
         * Called with true on every step of a drag.
         */
        public boolean removeTaskDetailFragment(boolean finishActionMode);

        /**
         * Called before the list enters modal multiple choice.
         */
        public void onTasklistLongClick(int position, long id);
        /**
         * Chooses single choice on tablets and no choice otherwise, when not restoring a
         * selection.
         */
        public boolean isTablet();
        public boolean isLandscape();
        public boolean isPortrait();
        /**
         * Called with true in setupNavigationBar before the slide animations are set up.
         */
        public void forceShowBottomBar(boolean force);
        public void onBackPressed();
    }

    /**
     * Bounds passed to dropListItem: the maximum limits the neighbour lookup when moving down, the
     * minimum when moving up.
     */
    protected abstract int getMaxPosition();
    protected abstract int getMinPosition();

    /**
     * Passed to TaskManager.unindent along with the checked positions.
     */
    public abstract Long getDrillDownListParentId();
}
