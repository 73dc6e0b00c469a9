/*
 * Shows the tasks beneath one parent task as a drag-and-drop list, with the parent drawn as a
 * header row and a clickable breadcrumb of its ancestors above that header. onCreate restores the
 * parent id and loads the task, onActivityCreated builds the header, adapter and list listeners,
 * and onResume redraws the header through refreshTaskOverview or goes back when the task no longer
 * exists. onCreateLoader picks one of three queries from the filter, sort, search and platform
 * state, and a DataSetObserver switches drag and filter mode using the same filter and sort test.
 * Search text arrives over the event bus and restarts the loader. Answers from confirm dialogs
 * return through request codes 22 (breadcrumb links) and 24 (completion toggles).
 */
package com.dg.android.soda.ui.fragment;

import android.app.DialogFragment;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Task;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.SearchViewOnQueryTextChanged;
import com.dg.soda.model.enums.TaskType;
import com.squareup.otto.Subscribe;

/**
 * Drill-down list for a single parent task; it also receives the answers of the confirm dialogs it
 * targets through ConfirmDialogFragment.Callbacks.
 */
public class DrillDownTaskListFragment extends BaseTaskListFragment
        implements View.OnClickListener,
        ConfirmDialogFragment.Callbacks {
    
    private static final String TAG = "DrillDownTaskListFragment";

    /**
     * One key serves both the creation arguments and the saved instance state, so onCreate reads
     * the id the same way in either case.
     */
    private static final String ARG_ITEM_ID = "item_id";
    
    /**
     * Null when the task cannot be found; onResume then leaves the list, and setLoaderId keeps the
     * inherited loader id.
     */
    private Task mTask;
    private long mTaskId;
    
    // Parent Layout
    private ViewGroup mRootView;
    /**
     * Taken from the activity's layout rather than this fragment's root; refreshTaskOverview looks
     * up the drill-down container inside it.
     */
    private ViewGroup mTasklistParentContainer;
    
    // Tasklist Parent
    private View mParentTaskOverview;
    private ViewGroup mDrillDownContainer;
    private ViewGroup mTaskOverviewContainer;
    
    private DataSetObserver mDataSetObserver;

    /**
     * Built once per fragment and handed to drawItem every time the header is redrawn.
     */
    private CompoundButton.OnCheckedChangeListener onCompleteClickListener = TasklistDecorator
            .getOnCompleteClickListenerInstance(this);
    private CompoundButton.OnCheckedChangeListener onStarredClickListener = TasklistDecorator
            .getOnStarredClickListenerInstance();

    /**
     * Use this factory method to create a new instance of this task list
     * fragment using the provided argument.
     * 
     * @param taskId
     * @return A new instance of fragment DrillDownTaskListFragment.
     */
    public static DrillDownTaskListFragment newInstance(long taskId) {
        // Stores the id in the arguments so it survives the system recreating the fragment.
        DrillDownTaskListFragment fragment = new DrillDownTaskListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ITEM_ID, taskId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the id comes from newInstance's arguments; after recreation it comes
        // from the value written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            mTaskId = args.getLong(ARG_ITEM_ID);
        } else {
            mTaskId = savedInstanceState.getLong(ARG_ITEM_ID);
        }

        // Loaded before setLoaderId, because the loader id is derived from this task's uuid.
        mTask = TaskManager
                .findById(getActivity(), "com.dg.soda", mTaskId, true, false);
        setLoaderId();

        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                Logger.d(TAG, "DataSetObserver.onChanged");
                // Same four-part test as in onCreateLoader: any quick filter, a quick-action
                // filter that affects the hierarchy, search text, or an enabled sort criterion id
                // above zero (the default -1 means none). When it holds, the list shows a flat
                // filtered result, so drag reordering is turned off.
                if (PrefsHelper.getQuickFilters(getActivity()).getAll().size() > 0
                        || PrefsHelper.isQuickActionFilterAffectingHierarchy(getActivity())
                        || StringUtils.isNotEmpty(mCurFilter)
                        || PrefsHelper.getTaskSortCriteria(getActivity())
                                .getLong(PrefKeys.sort_criteria_id_enabled.name(), -1l) > 0) {
                    mList.setDragEnabled(false);
                    mAdapter.setFilterEnabled(true);
                } else {
                    mList.setDragEnabled(true);
                    mAdapter.setFilterEnabled(false);
                }
                // Separators are rebuilt on every data change so they follow the current sort
                // predicates.
                mAdapter.instanciateTaskListSeparator(
                        getActivity(), getSortPredicates(getActivity()));
                hideUnwantedActionItems();
            }

            @Override
            public void onInvalidated() {
                Logger.d(TAG, "DataSetObserver.onInvalidated");
            }
        };
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(
                R.layout.dslv_drilldown_content, container, false);
        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTasklistParentContainer = (ViewGroup) getActivity().findViewById(R.id.tasklist_container);
        
        // Parent Task Overview
        mParentTaskOverview = TasklistDecorator.newView(getActivity());
        // The keyed tag holds the task id, while the plain tag holds the ViewHolder read a few
        // lines below; the two tag slots do not overwrite each other.
        mParentTaskOverview.setTag(R.id.entity_id, mTaskId);
        mParentTaskOverview.setClickable(true);
        mParentTaskOverview.setFocusable(true);
        mParentTaskOverview.setBackgroundResource(UIUtils.getThemeResourceId(
                getActivity(), android.R.attr.selectableItemBackground));
        mParentTaskOverview.setOnClickListener(this);
        TasklistAdapter.ViewHolder holder = (TasklistAdapter.ViewHolder) mParentTaskOverview.getTag();
        // The header uses the list row layout, but it is not a list row and cannot be dragged, so
        // its grip is hidden.
        holder.dragGrip.setVisibility(View.GONE);

        mTaskOverviewContainer = (ViewGroup) mRootView
                .findViewById(R.id.container_task_overview);
        // Placed at index 0; bindBreadcrumb later inserts the breadcrumb at index 0, which pushes
        // the header below it.
        mTaskOverviewContainer.addView(
                mParentTaskOverview, 0);

        BusProvider.getInstance().register(this);
        
        // The title falls back to Project when the task is missing or is any type other than
        // Checklist.
        String taskType = getString(R.string.Project);
        if (mTask != null) {
            switch (TaskType.getTaskType(mTask.getType())) {
            case Checklist:
                taskType = getString(R.string.Checklist);
                break;
            default:
                taskType = getString(R.string.Project);
            }
        }
        getActivity().getActionBar().setTitle(taskType);

        // Starts without a cursor; onLoadFinished supplies the cursor once the loader has run.
        mAdapter = new TasklistAdapter(getActivity(), null, null, 0);
        if (mTask != null) {
            mAdapter.setParentTaskLevel(mTask.getIndentation());
        }
        // The observer is registered before the adapter is attached, so the first cursor delivered
        // already sets drag and filter mode.
        mAdapter.registerDataSetObserver(mDataSetObserver);
        setListAdapter(mAdapter);
        mList.setDragListener(onDrag);
        mList.setDropListener(onDrop);
        mList.setOnItemLongClickListener(mOnItemLongClickListener);
        mList.setMultiChoiceModeListener(mMultichoiceModeListener);

        /*
         * Call Back method to get the state of the scroll.
         */
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter receives every scroll-state change so it can adjust how rows are
                // drawn while the list is moving.
                mAdapter.setScrollState(scrollState);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the task first; if it was deleted while the fragment was paused, mTask becomes
        // null and the fragment exits.
        refreshTaskOverview();
        if (mTask == null) {
            // the back stack can't be popped while the fragment manager is resuming this list
            getView().post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onBackPressed();
                }
            });
            return;
        }
        // mDrillDownContainer is assigned only inside refreshTaskOverview after the task was
        // found, which the null check above guarantees.
        mDrillDownContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ARG_ITEM_ID, mTaskId);
    }

    @Override
    protected void setLoaderId() {
        if (mTask == null) {
            return;
        }
        // Each parent task gets its own loader id from its uuid's hash code, so switching parents
        // does not reuse another list's loader.
        mLoaderId = mTask.getUuid().hashCode();
    }

    @Override
    protected void refreshTaskOverview() {
        // Re-queried on every refresh so the header reflects edits made elsewhere, such as in the
        // detail screen.
        mTask = TaskManager.findById(getActivity(), "com.dg.soda", mTaskId, true, false);
        if (mTask == null) {
            return;
        }
        // Runs on the freshly loaded task before it is handed to drawItem.
        TaskManager.countDeepChildrenTasks(getActivity(), "com.dg.soda", mTask);
        mDrillDownContainer = (ViewGroup) mTasklistParentContainer
                .findViewById(R.id.drilldown_container);
        TasklistAdapter.ViewHolder holder = new TasklistAdapter.ViewHolder(mParentTaskOverview);
        // drawItem reads this shared static scroll state, so it is reset to idle before the header
        // is drawn.
        TasklistDecorator.sSmartListPageScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        TasklistDecorator.drawItem(getActivity(), mParentTaskOverview, holder,
                mTask, null, onCompleteClickListener, onStarredClickListener);
        // The star stays visible for unstarred tasks while the shared EDIT_STARRED flag is set.
        holder.starred.setVisibility(
                mTask.isStarred() || TasklistDecorator.EDIT_STARRED ? View.VISIBLE : View.GONE);
        
        bindBreadcrumb();
    }
    
    /**
     * Add a {@link TextView} on the top of the list view to display all the
     * list of parents this drill down list belongs to.
     */
    private void bindBreadcrumb() {
        // Any existing breadcrumb is removed and a new one created, so the null check below is
        // true on every call and each refresh starts from a fresh view.
        TextView txBreadcrumb = (TextView) mTaskOverviewContainer
                .findViewById(R.id.breadcrumb);
        if (txBreadcrumb != null) {
            mTaskOverviewContainer.removeView(txBreadcrumb);
            txBreadcrumb = null;
        }
        if (txBreadcrumb == null) {
            txBreadcrumb = new TextView(mTaskOverviewContainer.getContext());
            txBreadcrumb.setId(R.id.breadcrumb);
            txBreadcrumb.setTextSize(16f);
            mTaskOverviewContainer.addView(txBreadcrumb, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A parent id of zero or less means the task is top-level, so there are no ancestors and
        // the breadcrumb is hidden.
        if (mTask.getParentId() > 0l) {
            StringBuilder breadcrumbBuilder = new StringBuilder();
            // Builds HTML links for the ancestor chain, starting from the direct parent.
            TaskManager.buildBreadcrumb(getActivity(), "com.dg.soda",
                    breadcrumbBuilder, mTask.getParentId(), true);
            CharSequence s = Html.fromHtml(breadcrumbBuilder.toString());
            SpannableStringBuilder spannable = new SpannableStringBuilder(s);
            // Each URLSpan is replaced by a ClickableSpan over the same range and with the same
            // flags. Clicking a link then opens a confirm dialog instead of following the URL.
            URLSpan[] spans = spannable.getSpans(0, s.length(), URLSpan.class);
            for (final URLSpan span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                int spanFlags = spannable.getSpanFlags(span);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Uri uri = Uri.parse(span.getURL());
                        // The link's _id query parameter must hold a decimal number; otherwise
                        // Long.valueOf throws when the link is clicked.
                        String uuid = uri.getQueryParameter("_id");
                        long id = Long.valueOf(uuid);
                        // Request code 22 routes the user's choice to dialogPositiveClick (open
                        // the task's detail) or dialogNegativeClick (switch the list to that
                        // task).
                        DialogFragment dialog = ConfirmDialogFragment.newInstance(
                                22,
                                new long[] {
                                    id
                                },
                                null,
                                getActivity().getString(R.string.msg_parent_task_view_mode),
                                getActivity().getString(R.string.action_edit_mode),
                                getActivity().getString(R.string.action_switch_to));
                        // The target fragment is how the dialog finds this fragment's Callbacks
                        // implementation, and the request code is repeated here.
                        dialog.setTargetFragment(DrillDownTaskListFragment.this,
                                22);
                        dialog.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
                    }
                }, start, end, spanFlags);
                spannable.removeSpan(span);
            }
            txBreadcrumb.setText(spannable);
            Drawable breadcrumbIcon = UIUtils.getBreadcrumbIcon(getActivity());
            txBreadcrumb.setCompoundDrawables(breadcrumbIcon, null, null, null);
            txBreadcrumb.setLinksClickable(true);
            // A transparent highlight hides the pressed tint on links. LinkMovementMethod is what
            // delivers touches to the ClickableSpans at all.
            txBreadcrumb.setHighlightColor(Color.TRANSPARENT);
            txBreadcrumb.setMovementMethod(LinkMovementMethod.getInstance());
            txBreadcrumb.setVisibility(View.VISIBLE);
        } else {
            txBreadcrumb.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void deselectListItem(boolean isTaskDeleted) {
        // Does nothing when no host callbacks are set. Otherwise it ends any action mode, clears
        // checked rows and asks the host to remove the detail pane.
        if (null != mCallbacks) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            mList.clearChoices();
            mList.requestLayout();
            mCallbacks.removeTaskDetailFragment(isTaskDeleted);
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Re-read so a change of indentation, for example after the parent was moved, updates the
        // adapter's base level before querying. A missing task yields no loader.
        Task task = TaskManager.findById(getActivity(), "com.dg.soda", mTaskId, true, false);
        if (task == null) {
            return null;
        }
        if (task.getIndentation() != mTask.getIndentation()) {
            mTask = task;
            mAdapter.setParentTaskLevel(mTask.getIndentation());
        }
        Uri uri;
        String selection = null;
        String[] selectionArgs = null;
        if (mAdapter != null) {
            // Reset on every load; only the recursive-children branch below turns it back on.
            mAdapter.setRecursive(false);
        }
        // First branch: filters, search or a custom sort give a flat list of children. Second:
        // quick-action filters, or platforms below API 21, use a position range. Otherwise the
        // recursive children query is used.
        if (PrefsHelper.getQuickFilters(getActivity()).getAll().size() > 0
                || PrefsHelper.isQuickActionFilterAffectingHierarchy(getActivity())
                || StringUtils.isNotEmpty(mCurFilter)
                || PrefsHelper.getTaskSortCriteria(getActivity())
                        .getLong(PrefKeys.sort_criteria_id_enabled.name(), -1l) > 0) {
            uri = SodaProvider.getTaskUriForChildrenList(mTaskId);
        } else if (PrefsHelper.getQuickActionFilters(getActivity()).getAll().size() != 0
                || Build.VERSION.SDK_INT < 21) {
            uri = SodaProvider.getTaskUriForPositionRangeList();
            // Range example: with the parent at position 10 and its last descendant at 15, the
            // selection "position > 10 AND position <= 15" returns rows 11 through 15.
            int pos2 = TaskManager.findLastChildPositionLegacy(getActivity(),
                    "com.dg.soda", mTask.getPosition(),
                    mTask.getIndentation());
            selection = new StringBuilder()
                    .append(TableColumn.TaskColumns.position.name())
                    .append(" > ?")
                    .append(" AND ")
                    .append(TableColumn.TaskColumns.position.name())
                    .append(" <= ?")
                    .toString();
            selectionArgs = new String[] {
                    Integer.toString(mTask.getPosition()),
                    Integer.toString(pos2)
            };
        } else {
            uri = SodaProvider.getTaskUriForRecursiveChildrenList(mTaskId);
            if (mAdapter != null) {
                mAdapter.setRecursive(true);
            }
        }
        // Search replaces the selection and its arguments completely. With search text the first
        // branch is always the one taken, so no range selection is lost. For example, "milk"
        // becomes "%milk%" and is matched against both title and note.
        if (StringUtils.isNotEmpty(mCurFilter)) {
            StringBuilder curFilter = new StringBuilder()
                    .append("%").append(mCurFilter).append("%");
            selectionArgs = new String[] {
                    curFilter.toString(), curFilter.toString()
            };
            selection = new StringBuilder()
                    .append("(task.")
                    .append(TableColumn.TaskColumns.title.name())
                    .append(" LIKE ? OR task.")
                    .append(TableColumn.TaskColumns.note.name())
                    .append(" LIKE ?) COLLATE LOCALIZED")
                    .toString();
        }
        // Rows are ordered by position, which keeps children under their parents when the
        // position-range or recursive query is used.
        return new CursorLoader(getActivity(),
                uri,
                null,
                selection,
                selectionArgs,
                TableColumn.TaskColumns.position.name()
                );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // CursorAdapter closes the previous cursor and notifies observers, so mDataSetObserver
        // re-evaluates drag and separators.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }
    
    @Override
    public void onClick(View v) {
        // Only the header row reacts here; it opens the parent task's own detail after clearing
        // any list selection.
        if (v.getId() == R.id.layout_item_view) {
            deselectListItem(true);
            mCallbacks.onTaskSelected(mTaskId, 0, false);
        }
    }

    /*
     ************************************************************************** 
     * Event bus
     **************************************************************************
     */
    @Subscribe
    public final void busEvent(SearchViewOnQueryTextChanged event) {
        Logger.d(TAG, "busEvent SearchViewOnQueryTextChanged");
        // Restarting with the same loader id makes onCreateLoader rebuild the query with the new
        // search text.
        mCurFilter = event.filter;
        getLoaderManager().restartLoader(mLoaderId, null, this);
    }
    
    @Override
    protected int getMinPosition() {
        // Lower bound for position calculations: the parent's own position, because its children
        // follow it.
        return mTask.getPosition();
    }
    
    @Override
    protected int getMaxPosition() {
        // Reads the position of the last adapter row, so at least one row must be loaded. The call
        // then looks up the position after that row's last child.
        Cursor c = (Cursor) mAdapter.getItem(mAdapter.getCount() - 1);
        int posMax = c.getInt(c.getColumnIndex(TableColumn.TaskColumns.position.name()));
        return TaskManager.findPositionAfterLastChild(getActivity(), "com.dg.soda",
                posMax);
    }
    
    /*
     ************************************************************************** 
     * BaseTaskListFragment methods implementation
     **************************************************************************
     */
    
    @Override
    public Task createTaskInstanceFromTemplate() {
        // Template id stored for quick add; it defaults to 0 when none is saved.
        long templateId = PrefsHelper.getNavigation(getActivity()).getLong(
                PrefKeys.quick_add_template_id.name(), 0l);
        // The new task is created from the template directly under this drill-down's parent.
        return TaskTemplateManager
                .createTaskFromTemplateOnDrilldown(getActivity(), "com.dg.soda",
                        templateId, mTaskId);
    }
    
    @Override
    public Long getDrillDownListParentId() {
        // The boxed id tells the shared base-class code which parent new tasks belong to.
        return Long.valueOf(mTaskId);
    }
    
    @Override
    public TaskDetailFragment newTaskDetailFragmentInstanceWithTemplate(
            long templateId, CharSequence title, CharSequence note) {
        return TaskDetailFragment.newInstanceWithTemplate(templateId, -1,
                mTaskId, title, note);
    }

    @Override
    public void startTaskDetailActivityWithTemplate(long templateId,
            CharSequence title, CharSequence note) {
        Intent i = new Intent(getActivity(), TaskDetailActivity.class);
        i.putExtra("template_id", templateId);
        // parent_id places the new task under this list's parent. Empty title or note strings are
        // sent as null.
        i.putExtra("parent_id", mTaskId);
        i.putExtra("task_title",
                StringUtils.emptyToDefault(title, null));
        i.putExtra("task_note",
                StringUtils.emptyToDefault(note, null));
        startActivity(i);
    }

    /*
     **************************************************************************
     * ConfirmDialogFragment listener method implementations
     **************************************************************************
     */
    @Override
    public void dialogPositiveClick(int requestCode, long[] taskIds) {
        // Code 22 opens the breadcrumb task's detail. Code 24 completes the task, reading two
        // settings whose defaults come from string resources. Any other code throws.
        switch (requestCode) {
        case 22:
            Intent i = new Intent(getActivity(), TaskDetailActivity.class);
            i.putExtra("item_id", taskIds[0]);
            startActivity(i);
            break;
        case 24:
            SharedPreferences p = PrefsHelper.getSettings(getActivity());
            boolean disableRecurrence = p.getBoolean(
                    getString(R.string.key_pref_task_disable_recurrence),
                    Boolean.valueOf(getString(R.string.pref_task_disable_recurrence_default)));
            boolean eventRemoveStatus = p.getBoolean(
                    getString(R.string.key_pref_events_remove_status),
                    Boolean.valueOf(getString(R.string.pref_events_remove_status_default)));
            TaskManager.toggleCompleted(getActivity(), "com.dg.soda",
                    taskIds[0], true, disableRecurrence, eventRemoveStatus);
            break;
        default:
            throw new IllegalStateException();
        }
    }

    @Override
    public void dialogNegativeClick(int requestCode, long[] taskIds) {
        // Code 22 switches the list to the chosen ancestor. Code 24 redraws the header and the
        // list from stored data. Unknown codes are ignored here, unlike in dialogPositiveClick.
        switch (requestCode) {
        case 22:
            mCallbacks.switchToParent(taskIds[0]);
            break;
        case 24:
            refreshTaskOverview();
            mAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void dialogCancelled(int requestCode, long[] taskIds) {
        // Cancelling a breadcrumb dialog needs no action. Cancelling code 24 redraws the header
        // and list the same way as the negative answer.
        switch (requestCode) {
        case 22:
            break;
        case 24:
            refreshTaskOverview();
            mAdapter.notifyDataSetChanged();
            break;
        }
    }

}
