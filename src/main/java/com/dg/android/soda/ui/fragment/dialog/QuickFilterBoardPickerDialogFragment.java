/*
 * Lets the user choose which boards appear as quick filters, using a multi-choice list of all
 * boards in position order. Boards whose ids were passed in start checked. Done saves the checked
 * ids as a comma-joined string under the quick_filter_enabled key in the app settings, or removes
 * that key when nothing is checked, then dismisses. The list must be built before
 * setCheckListItems, which walks its cursor, and onDestroyView closes that cursor.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.widget.QuickFilterOverflowMenu;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;

import java.util.ArrayList;
import java.util.List;

public class QuickFilterBoardPickerDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "TAG_QUICK_FILTER_PICKER_DIALOG";
    static final String TAG = QuickFilterBoardPickerDialogFragment.class.getSimpleName();

    private long[] mBoardIds;
    private Button mBtnDone;
    private Cursor mCursor;
    private ListView mList;

    private static String ARG_BOARD_IDS = "BOARD_IDS";

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     * 
     * @return A new instance of fragment QuickFilterBoardPickerDialogFragment.
     */
    public static QuickFilterBoardPickerDialogFragment newInstance(long[] boardIds) {
        Bundle args = new Bundle();

        args.putLongArray(ARG_BOARD_IDS, boardIds);
        QuickFilterBoardPickerDialogFragment fragment = new QuickFilterBoardPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public QuickFilterBoardPickerDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These ids mark which boards start checked, matched against each row's _id.
        mBoardIds = getArguments().getLongArray(ARG_BOARD_IDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_entity_item_picker, container);
        getDialog().setTitle(R.string.pref_quick_filters);
        setDoneButton(view);
        setList(view);
        setCheckListItems();
        return view;
    }

    private void setList(View view) {
        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Queries every board without a selection, ordered by the position column, so list order
        // follows the stored board order.
        mCursor = getActivity().getContentResolver().query(SodaProvider.getBoardUri(), null, null, null, TableColumn.BoardColumns.position.name());
        SimpleCursorAdapter dict = new SimpleCursorAdapter(getActivity(), R.layout.simple_list_item_multiple_choice, mCursor,
                new String[] { TableColumn.BoardBaseColumns.title.name() }, new int[] { android.R.id.text1 }, 0);
        dict.setViewBinder(new DialogCursorViewBinder(view.getContext()));
        mList.setAdapter(dict);
    }
    
    private void setCheckListItems() {
        int itemCount = mCursor.getCount();
        // Copies into a List<Long> so contains compares boxed values from the cursor.
        List<Long> checkedIds = new ArrayList<Long>(mBoardIds.length);
        for (long id : mBoardIds) {
            checkedIds.add(id);
        }
        // Cursor position i is also list position i, so each row whose _id was passed in is
        // checked at that index.
        for(int i = 0; i < itemCount; i++) {
            mCursor.moveToPosition(i);
            if(checkedIds.contains(mCursor.getLong(mCursor.getColumnIndexOrThrow(BaseColumns._ID)))) {
                mList.setItemChecked(i, true);
            }
        }
    }
    
    private void setDoneButton(View view) {
        // The done container is hidden unless this dialog shows it.
        view.findViewById(R.id.container_done).setVisibility(View.VISIBLE);
        mBtnDone = (Button) view.findViewById(R.id.done);
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String key = PrefKeys.quick_filter_enabled.name();
                SharedPreferences.Editor prefsEditor = PrefsHelper.getSettings(v.getContext()).edit();
                // Checked ids come from the adapter's stable ids, which are board _id values.
                if(mList.getCheckedItemIds().length > 0) {
                    prefsEditor.putString(key, QuickFilterOverflowMenu.appendIds(mList.getCheckedItemIds()));
                } else {
                    prefsEditor.remove(key);
                }
                prefsEditor.commit(); // apply is async and may not be completed immediately before query
                dismiss();
            }
        });
    }
    @Override
    public void onDestroyView() {
        // The adapter was given flags 0 and does not close the cursor, so it is closed here when
        // the view is destroyed.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        super.onDestroyView();
    }
}
