/*
 * Shows a dialog for picking a project or checklist as the new parent of the tasks in the
 * arguments, and reports the choice to the target fragment or, when none is set, to the hosting
 * activity through Callbacks. The factory methods pack the title, task ids, parent ids and a
 * button flag into arguments, which onCreate reads back. onCreateView inflates the layout and
 * onViewCreated wires the list and buttons. onActivityCreated builds the ids to exclude before it
 * starts a CursorLoader, whose task type follows the spinner and whose rows ParentPickerAdapter
 * draws through TasklistDecorator.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.TasklistAdapter;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.binding.TaskBinding;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.TaskType;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParentPickerDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = ParentPickerDialogFragment.class.getName();

    private static String TASK_IDS = "TASK_IDS";
    private static String PARENT_IDS = "PARENT_IDS";
    private static String TITLE = "TITLE";
    private static String SHOW_BUTTONS = "SHOW_BUTTONS";

    private String mDialogTitle;
    private long[] mTaskIds;
    private long[] mParentIds;
    private boolean mShowButtons;
    /**
     * Filled in onActivityCreated before the loader is first started; onCreateLoader builds its
     * NOT IN clause from it, so it must be set before any loader callback runs.
     */
    private long[] mIdsToExclude;
    /**
     * Task type the query filters by; starts as Project, follows the spinner, and is handed to
     * onNewParentClick.
     */
    private TaskType mType;

    private Spinner mProjectChecklistSpinner;
    private Button mBtnDone;
    private Button mBtnMoveOut;
    private Button mNewParent;
    private ListView mList;
    private ParentPickerAdapter mAdapter;

    /**
     * The task id 0 fails every id > 0 check, so no children are excluded and only templateId,
     * when positive, is left out of the list; buttons are hidden, so only a list tap returns a
     * parent.
     */
    public static ParentPickerDialogFragment newInstanceForTemplate(String dialogTitle, long templateId) {
        ParentPickerDialogFragment frag = ParentPickerDialogFragment.newInstance(dialogTitle,
                new long[]{0L}, new long[]{templateId}, false);
        // don't care about originalTaskId, never excluded
        return frag;
    }

    /**
     * Excludes the ids TaskManager returns for this task plus its current parent; a parent id
     * above 0 also shows Move out.
     */
    public static ParentPickerDialogFragment newInstance(String dialogTitle, Task task) {
        // originalTaskId only used in retrieving tasks to exclude in picker
        return newInstance(dialogTitle, new long[]{task.getId()}, new long[]{task.getParentId()}, true);
    }

    public static ParentPickerDialogFragment newInstance(String dialogTitle, long[] taskIds, long[] parentIds) {
        return newInstance(dialogTitle, taskIds, parentIds, true);
    }

    /**
     * taskIds and parentIds are looped over separately, so their lengths need not match, but both
     * must be non-null because later loops iterate them directly.
     */
    public static ParentPickerDialogFragment newInstance(String dialogTitle, long[] taskIds, long[] parentIds, boolean showButtons) {
        ParentPickerDialogFragment frag = new ParentPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, dialogTitle);
        args.putLongArray(TASK_IDS, taskIds);
        args.putLongArray(PARENT_IDS, parentIds);
        args.putBoolean(SHOW_BUTTONS, showButtons);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // nullToEmpty lets onCreateView call isEmpty without a null check; a null or empty title
        // removes the title bar.
        mDialogTitle = StringUtils.nullToEmpty(getArguments().getString(TITLE));
        mTaskIds = getArguments().getLongArray(TASK_IDS);
        mParentIds = getArguments().getLongArray(PARENT_IDS);
        mShowButtons = getArguments().getBoolean(SHOW_BUTTONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mDialogTitle.isEmpty()) {
            // requestFeature has to come before the dialog's content is set, which DialogFragment
            // does after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            getDialog().setTitle(mDialogTitle);
        }

        View view = inflater.inflate(R.layout.dialog_parent_picker, container);
        // Hidden for the template picker, leaving a list tap as the only way to return a choice.
        view.findViewById(R.id.buttonPanel).setVisibility(mShowButtons ? View.VISIBLE : View.GONE);

        mProjectChecklistSpinner = (Spinner) view.findViewById(R.id.project_checklist_spinner);
        mList = (ListView) view.findViewById(android.R.id.list);
        mBtnDone = (Button) view.findViewById(R.id.done);
        mBtnMoveOut = (Button) view.findViewById(R.id.move_out);
        mNewParent = (Button) view.findViewById(R.id.new_parent);

        setParentTypeSpinner();

        return view;
    }

    private void setParentTypeSpinner() {
        // Order in this array matters: the spinner listener maps position 0 to Project and 1 to
        // Checklist.
        List<String> entries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.parent_entries)));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, entries);
        spinnerAdapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
        mProjectChecklistSpinner.setAdapter(spinnerAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Example: parentIds {0, 12} shows Move out because 12 > 0; {0, 0} leaves the button as
        // the layout sets it.
        for (Long id : mParentIds) {
            if (id > 0) {
                // if there is any id > 0 (i.e. has parent already), then mark move out
                mBtnMoveOut.setVisibility(View.VISIBLE);
                break;
            }
        }

        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row id CursorAdapter takes from the cursor's _id column, i.e. the
                // picked task's id; the request code lets the receiver tell pickers apart.
                getCallback().onParentClick(getTargetRequestCode(), id);
                dismiss();
            }
        });

        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParentPickerDialogFragment.this.dismiss();
            }
        });

        mBtnMoveOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 stands for no parent, matching the id > 0 tests used for existing parents.
                getCallback().onParentClick(getTargetRequestCode(), 0);
                ParentPickerDialogFragment.this.dismiss();
            }
        });

        mNewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the type currently chosen in the spinner, so the receiver knows which
                // kind of parent to create.
                getCallback().onNewParentClick(mType);
                ParentPickerDialogFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TasklistDecorator.init(getActivity());
        // Static flag shared with other task lists; it is turned off for the picker rows, which is
        // why onDestroyView calls init again.
        TasklistDecorator.EDIT_STARRED = false;

        // original parent ids & all of current task ids need to be excluded
        List<Long> excluded = new ArrayList<Long>();
        // Example: taskIds {0, 7} and parentIds {3}: 0 is skipped, the ids returned for 7 are
        // added, then 3, and the query keeps all of them out.
        for (long id : mTaskIds) {
            if (id > 0) { // valid original id
                List<Long> childIds = TaskManager
                        .findChildrenToExcludeFromParentCandidate(getActivity(), id);
                excluded.addAll(childIds);
            }
        }
        for (long id : mParentIds) {
            if (id > 0) {
                excluded.add(id);
            }
        }
        // Must be assigned before initLoader below, since onCreateLoader reads it.
        mIdsToExclude = Converter.toLongArray(excluded);

        // Starts without a cursor; onLoadFinished supplies one.
        mAdapter = new ParentPickerAdapter(getActivity(), null);
        mList.setAdapter(mAdapter);

        mType = TaskType.Project;
        // The layout id doubles as the loader id, so init, lookup and restart below all use the
        // same one.
        getLoaderManager().initLoader(R.layout.dialog_parent_picker, null, this);

        mProjectChecklistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mType = TaskType.Project;
                        break;
                    case 1:
                        mType = TaskType.Checklist;
                        break;
                    default:
                        // Only two spinner entries are handled; any other position throws.
                        throw new InvalidParameterException();
                }

                // Restart rebuilds the query with the new mType; init is only needed if no loader
                // exists yet under this id.
                if (getLoaderManager().getLoader(R.layout.dialog_parent_picker) == null) {
                    getLoaderManager().initLoader(R.layout.dialog_parent_picker, null,
                            ParentPickerDialogFragment.this);
                } else {
                    getLoaderManager().restartLoader(R.layout.dialog_parent_picker, null,
                            ParentPickerDialogFragment.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Position 0 matches the starting mType, so if the listener fires for it the loader is
        // rerun with the same query.
        mProjectChecklistSpinner.setSelection(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the lists beneath show their stars as the setting says again
        TasklistDecorator.init(getActivity());
    }

    /**
     * A set target fragment takes precedence even when it does not implement Callbacks; only
     * without a target is the activity checked, and null is returned when neither applies.
     */
    public Callbacks getCallback() {
        Activity act = getActivity();
        Fragment targetFragment = getTargetFragment();

        if (targetFragment != null) {
            if (targetFragment instanceof ParentPickerDialogFragment.Callbacks)
                return (ParentPickerDialogFragment.Callbacks) targetFragment;
        } else if (act instanceof ParentPickerDialogFragment.Callbacks) {
            return (ParentPickerDialogFragment.Callbacks) act;
        }

        return null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Candidates are uncompleted, undeleted tasks of mType, bound as the single ? argument,
        // minus the excluded ids, sorted by title ignoring case; e.g. excluded {3, 8} keeps rows 3
        // and 8 out.
        String where = String.format("type = ? AND completed = 0 AND deleted = 0 AND _id NOT IN (%s)",
                Converter.selectionInArgs(mIdsToExclude));
        return new CursorLoader(getActivity(), SodaProvider.getTaskUri(),
                null, where, Converter.selectionArgs(Integer.valueOf(mType.value())),
                TableColumn.TaskColumns.title.name() + " COLLATE NOCASE");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor also closes the previous cursor.
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds no reference once the loader releases it.
        mAdapter.changeCursor(null);
    }

    public interface Callbacks {
        void onParentClick(int requestCode, long id);
        void onNewParentClick(TaskType type);
    }

    /**
     * Reuses the task list's row views and drawing for the candidates, each row tagged with its
     * task id.
     */
    private class ParentPickerAdapter extends CursorAdapter {
        private final int mPadding;

        public ParentPickerAdapter(Context context, Cursor c) {
            super(context, c, false);
            // 4 dp converted to pixels once, used as left and right padding in newView.
            mPadding = UIUtils.dipToPx(context, 4);
        }

        public void setScrollState(int state) {
            TasklistDecorator.sSmartListPageScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = TasklistDecorator.newView(context);
            // set UI spacing ourselves for standalone dialog viewer
            view.setPadding(mPadding, 0, mPadding, 0);

            // The ViewHolder is the tag TasklistDecorator.newView sets; the completed box is made
            // INVISIBLE (keeping its space) and the drag grip GONE, since rows are only tapped.
            TasklistAdapter.ViewHolder holder = (TasklistAdapter.ViewHolder) view.getTag();
            holder.filterEnabled = true;
            holder.completed.setVisibility(View.INVISIBLE);
            holder.dragGrip.setVisibility(View.GONE);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Task task = TaskBinding.toModel(cursor);
            // The id goes under the entity_id key, apart from the default tag that still holds the
            // ViewHolder read on the next line.
            view.setTag(R.id.entity_id, task.getId());

            TasklistDecorator.drawItem(context, view, (TasklistAdapter.ViewHolder) view.getTag(), task, null, null, null);
        }
    }
}
