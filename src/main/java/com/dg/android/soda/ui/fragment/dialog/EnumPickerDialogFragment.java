/*
 * Shows a list of strings from its arguments as a single- or multiple-choice dialog with some
 * positions preselected, and reports the chosen positions through OnDialogClickListener. In
 * single-choice mode the Done bar is hidden, and tapping a row reports that one index and closes
 * the dialog. In multiple-choice mode tapping only toggles checks, and Done reports all checked
 * indices. The listener is passed to newInstance and kept in a field, not in the arguments, so an
 * instance recreated by the system has none and closes itself in onStart.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.dg.android.soda.R;
import com.dg.soda.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Dialog for selecting all choices below:
 * - select single choice
 * - select multiple choices
 * </p>
 */
public class EnumPickerDialogFragment extends DialogFragment {

    /**
     * Argument keys. onCreate always reads from the arguments, so no separate saved state is kept.
     */
    private static String CHOICE_MODE = "CHOICE_MODE";
    private static String TITLE = "TITLE";  
    private static String ELEMENTS = "ELEMENTS";
    private static String IX_SELECTED_ELEMENTS = "IX_SELECTED_ELEMENTS";

    public static final String DIALOG_TAG = "TAG_ENUM_PICKER_ITEM_DIALOG";
    static final String TAG = "EnumPickerDialogFragment";

    private OnDialogClickListener  mOnClickListener;
    private String[] mElements;
    private int[] mIxSelectedElements;
    private int mLayoutId;
    private int mChoiceMode;
    private String mDialogTitle;
    private ListView mList;
    private Button mBtnDone;
    /**
     * 
     * Callback used to indicate the user is done filling in.
     * 
     */
    public interface OnDialogClickListener {
        /**
         * Receives the chosen list positions: one element in single mode, zero or more in multiple
         * mode.
         */
        public void onClick(Integer[] which);
    }  
    
    /**
     * Any choiceMode other than ListView.CHOICE_MODE_SINGLE gets the multiple-choice row layout
     * and the Done button. selectedElements are positions checked when the list is shown.
     */
    public static EnumPickerDialogFragment newInstance(OnDialogClickListener onClickListener, 
            int choiceMode, String title, String[] elements, int[] selectedElements) {
        EnumPickerDialogFragment l = new EnumPickerDialogFragment();
        l.setOnClickListener(onClickListener);
        Bundle args = new Bundle();
        args.putInt(CHOICE_MODE, choiceMode);
        args.putString(TITLE, title);
        args.putStringArray(ELEMENTS, elements);
        args.putIntArray(IX_SELECTED_ELEMENTS, selectedElements);
        l.setArguments(args);
        return l;
    }
    private void setOnClickListener(OnDialogClickListener l){  
        mOnClickListener = l;  
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChoiceMode = getArguments().getInt(CHOICE_MODE);
        mDialogTitle = StringUtils.nullToEmpty(getArguments().getString(TITLE));
        mElements = getArguments().getStringArray(ELEMENTS);
        mIxSelectedElements = getArguments().getIntArray(IX_SELECTED_ELEMENTS);
        // Picks the row layout that matches the list's choice mode.
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            mLayoutId = R.layout.simple_list_item_single_choice;
        } else {
            mLayoutId = R.layout.simple_list_item_multiple_choice;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (mDialogTitle.isEmpty()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            getDialog().setTitle(mDialogTitle);
        }

        final View view = inflater.inflate(R.layout.dialog_add_entity_item, container);
        // The title container of this layout is not used here.
        view.findViewById(R.id.container_title).setVisibility(View.GONE);
        mBtnDone = (Button) view.findViewById(R.id.done);

        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            view.findViewById(R.id.container_done).setVisibility(View.GONE);
        } else {
            mBtnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Integer> checked = new ArrayList<Integer>();
                    // 只要是选项即会被记录
                    SparseBooleanArray checkedIndexs = mList.getCheckedItemPositions();
                    // SparseBooleanArray keys are kept in ascending order, so results come in list
                    // order, e.g. checked rows 3 and 0 give [0, 3].
                    int length = checkedIndexs.size();
                    for (int i = 0; i < length; i++) {
                        // 一个valueAt对应一个key，只有被勾的才返回true
                        if (checkedIndexs.valueAt(i)) {
                            // 一个key对应一个CheckedId
                            checked.add(checkedIndexs.keyAt(i));
                        }
                    }
                    // An empty array is sent when nothing is checked.
                    mOnClickListener.onClick(checked.toArray(new Integer[] {}));
                    dismiss();
                }
            });
        }

        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), mLayoutId,
                mElements);
        mList = (ListView) view.findViewById(android.R.id.list);
        // The choice mode is set before preselection below, because setItemChecked does nothing
        // while the list has no choice mode.
        mList.setChoiceMode(mChoiceMode);  
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // In multiple mode the list toggles the check itself, so nothing else is done
                // here.
                if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
                    mOnClickListener.onClick(new Integer[] {which});
                    dismiss();
                }
            }
        });
        
        // Applies the initial selection; in single mode, passing several indices leaves only the
        // last one checked.
        for (int index : mIxSelectedElements) {
            mList.setItemChecked(index, true);
        }
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // dismiss itself if no click listener set
        if (mOnClickListener==null) {
            dismiss();
        }
    }
}
