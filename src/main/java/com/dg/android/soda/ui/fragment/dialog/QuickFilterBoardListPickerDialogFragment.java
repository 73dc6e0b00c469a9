/*
 * Shows the filtering lists of one board as a multi-choice list, together with an OR/AND operator
 * spinner. Both are stored in SharedPreferences. The preference file holds quick filters for tasks
 * and notebook filters otherwise. The board name is the key for the comma-joined list ids, and the
 * board name plus "_op" is the key for the operator. onCreate reads these values first.
 * onCreateView then builds the cursor-backed list before checking rows, because setCheckListItems
 * walks that cursor. Done writes the choices back, posts a bus event, notifies the matching
 * content URI and dismisses. onDestroyView closes the cursor.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.adapter.EnumAdapter;
import com.dg.android.soda.ui.widget.QuickFilterOverflowMenu;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.OnNotebookFilterChanged;
import com.dg.soda.event.OnQuickFilterChanged;
import com.dg.soda.model.enums.BoardEnum;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.util.ArrayList;
import java.util.List;

public class QuickFilterBoardListPickerDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "TAG_ADD_ENTITY_ITEM_DIALOG";
    static final String TAG = QuickFilterBoardListPickerDialogFragment.class.getSimpleName();
    /**
     * Suffix added to the board name to form the key that stores the logical operator's name.
     */
    private static final String OP = "_op";

    private Query.LogicalOperator mLogicalOperator;
    private long mBoardId;
    private BoardEnum.BoardName mBoardName;
    private SortEntityTypeEnum mEntityType;
    private SharedPreferences mFilterPrefs;
    private Spinner mLogicalOperatorSpinner;
    private long[] mBoardListIds;
    private Button mBtnDone;
    private Cursor mCursor;
    private ListView mList;

    private static String BOARD_NAME = "BOARD_NAME";
    private static String ARG_ENTITY = "ARG_ENTITY";

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     * 
     * @return A new instance of fragment QuickFilterBoardListPickerDialogFragment.
     */
    public static QuickFilterBoardListPickerDialogFragment newInstance(BoardEnum.BoardName boardName, SortEntityTypeEnum entityType) {
        Bundle args = new Bundle();

        args.putString(BOARD_NAME, boardName.name());
        args.putInt(ARG_ENTITY, entityType.value());
        QuickFilterBoardListPickerDialogFragment fragment = new QuickFilterBoardListPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public QuickFilterBoardListPickerDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBoardName = BoardEnum.BoardName.valueOf(getArguments().getString(BOARD_NAME));
        mEntityType = SortEntityTypeEnum.valueOf(getArguments().getInt(ARG_ENTITY));
        if (mEntityType == SortEntityTypeEnum.Task) {
            mFilterPrefs = PrefsHelper.getQuickFilters(getActivity());
        } else {
            mFilterPrefs = PrefsHelper.getNotebookFilters(getActivity());
        }

        // Defaults to OR when this board has no stored operator.
        mLogicalOperator = Query.LogicalOperator.valueOf(mFilterPrefs.getString(mBoardName.name() + OP, Query.LogicalOperator.OR.name()));
        mBoardListIds = QuickFilterOverflowMenu.splitIds(mFilterPrefs.getString(mBoardName.name(), null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_quick_filter_board_list_picker, container);
        getDialog().setTitle(ResourceHelper.getStringFromKey(getActivity(), mBoardName.name()));
        setList(view);
        setCheckListItems();
        setLogicalOperator(view);
        setDoneButton(view);
        return view;
    }

    private void setLogicalOperator(View view) {
        if (mLogicalOperator != null) {
            // The order of this list, OR then AND, fixes the spinner positions. The listener and
            // setSelection both translate between positions and values through it.
            final List<Query.LogicalOperator> enumValues = new ArrayList<Query.LogicalOperator>();
            enumValues.add(Query.LogicalOperator.OR);
            enumValues.add(Query.LogicalOperator.AND);

            mLogicalOperatorSpinner = (Spinner) view.findViewById(R.id.logic_operator);
            mLogicalOperatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mLogicalOperator = Query.LogicalOperator.valueOf(enumValues.get(position).name());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            EnumAdapter<Query.LogicalOperator> arrayAdapter = new EnumAdapter<Query.LogicalOperator>(getActivity(),
                    android.R.layout.simple_spinner_item, enumValues.toArray(new Query.LogicalOperator[0]));
            arrayAdapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
            mLogicalOperatorSpinner.setAdapter(arrayAdapter);
            int index = enumValues.indexOf(mLogicalOperator);
            mLogicalOperatorSpinner.setSelection(index);
            // For notebooks the spinner is shown but disabled, so the stored or default operator
            // is written back unchanged.
            if (mEntityType == SortEntityTypeEnum.Notebook) {
                mLogicalOperatorSpinner.setEnabled(false);
            }
        }
    }

    private void setDoneButton(View view) {
        mBtnDone = (Button) view.findViewById(R.id.done);
        mBtnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String key = mBoardName.name();
                SharedPreferences.Editor prefsEditor = mFilterPrefs.edit();
                // getCheckedItemIds returns the adapter's stable ids, which are the cursor's _id
                // values, that is, board list ids.
                if (mList.getCheckedItemIds().length > 0) {
                    prefsEditor.putString(key + OP, mLogicalOperator.name());
                    prefsEditor.putString(key, QuickFilterOverflowMenu.appendIds(mList.getCheckedItemIds()));
                } else {
                    prefsEditor.remove(key + OP);
                    prefsEditor.remove(key);
                }
                prefsEditor.commit(); // apply is async and may not be completed
                                      // immediately before query
                if (mEntityType == SortEntityTypeEnum.Task) {
                    // The event carries the number of entries in the whole preference file. That
                    // includes the "_op" entries, so two filtered boards give 4.
                    BusProvider.getInstance().post(new OnQuickFilterChanged(mFilterPrefs.getAll().size()));
                    // Notifying the content URI lets observers of tasks or notebooks re-query with
                    // the new filter.
                    getActivity().getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
                } else {
                    BusProvider.getInstance().post(new OnNotebookFilterChanged(mFilterPrefs.getAll().size()));
                    getActivity().getContentResolver().notifyChange(SodaProvider.getNotebookUri(), null);
                }

                dismiss();
            }
        });
    }

    private void setList(View view) {

        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Looks up the board's row id by the fixed authority string and the board name, for use as
        // the board_id selection argument.
        mBoardId = BoardDao.getBoardId(getActivity(), "com.dg.soda", mBoardName.name());
        // Keeps only this board's lists whose stored query JSON contains a FilterPredicate.
        StringBuilder where = new StringBuilder().append(TableColumn.BoardListColumns.board_id.name()).append("=? AND ")
                .append(TableColumn.BoardListColumns.sql_query_json.name()).append(" LIKE '%FilterPredicate%'");

        String orderByFallback = TableColumn.BoardListColumns.title.name() + " COLLATE NOCASE ASC";
        // Priority and Status lists keep their stored position order. All others are sorted by
        // title, ignoring case.
        String orderBy = (mBoardName == BoardEnum.BoardName.Priority || mBoardName == BoardEnum.BoardName.Status) ? TableColumn.BoardListColumns.position.name()
                : orderByFallback;
        mCursor = getActivity().getContentResolver().query(SodaProvider.getBoardListUri(), null, where.toString(),
                Converter.selectionArgs(Long.valueOf(mBoardId)), orderBy);
        // Lets the cursor be told about later changes to board lists.
        mCursor.setNotificationUri(getActivity().getContentResolver(), SodaProvider.getBoardListUri());
        // SimpleCursorAdapter needs an _id column in the cursor, and that column also supplies the
        // ids that Done reads.
        SimpleCursorAdapter dict = new SimpleCursorAdapter(getActivity(), R.layout.simple_list_item_multiple_choice, mCursor,
                new String[] { TableColumn.BoardBaseColumns.title.name() }, new int[] { android.R.id.text1 }, 0);
        dict.setViewBinder(new DialogCursorViewBinder(view.getContext()));
        mList.setAdapter(dict);
    }

    private void setCheckListItems() {
        int itemCount = mCursor.getCount();
        // Copies the saved ids into a List<Long> so contains can compare boxed values.
        List<Long> checkedIds = new ArrayList<Long>(mBoardListIds.length);
        for (long id : mBoardListIds) {
            checkedIds.add(id);
        }
        // Cursor position i is also list position i, so matching rows are checked by index.
        for (int i = 0; i < itemCount; i++) {
            mCursor.moveToPosition(i);
            if (checkedIds.contains(mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID)))) {
                mList.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The cursor belongs to this fragment, because the adapter was created with flags 0 and
        // never closes it.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        super.onDestroyView();
    }
}
