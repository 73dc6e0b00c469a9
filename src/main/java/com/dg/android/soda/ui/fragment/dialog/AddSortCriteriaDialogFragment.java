/*
 * Dialog for editing one sort criterion at a given position. One spinner offers the sortable
 * fields of the chosen entity type and the other offers the sort directions. onCreate reads the
 * arguments and fills in a default field, onCreateView inflates the layout and finds the widgets,
 * and onViewCreated fills the spinners and registers listeners. Spinner selections update
 * mPropertyName and mSortDirection, and the done button sends them with the position to the target
 * fragment, then closes.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.adapter.EnumAdapter;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.util.ResourceHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.model.enums.SortEntityTypeEnum;

import java.util.Arrays;
import java.util.List;

public class AddSortCriteriaDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The target fragment must implement this, because onClick casts getTargetFragment() to it.
     * Extending View.OnClickListener means implementers also handle clicks.
     */
    public interface OnAddSortCriteriaListener extends View.OnClickListener {
        public void onSortCriteriaChanged(int position, String propertyName, String sortDirection);
    }

    final static String TAG = AddSortCriteriaDialogFragment.class.getSimpleName();

    public static final String DIALOG_TAG = "TAG_FIELD_ADD_SORT_DIALOG";

    /**
     * Keys under which newInstance stores its arguments and onCreate reads them back.
     */
    private static String ARG_CRITERIA_POSITION = "position";
    private static String ARG_ENTITY = "entity";
    private static String ARG_TITLE = "title";
    private static String ARG_PROPERTY_NAME = "propertyName";
    private static String ARG_SORT_DIRECTION = "sortDirection";

    private String mDialogTitle;
    private int mPosition;
    private SortEntityTypeEnum mEntity;

    private Button mBtnDone;
    private Spinner mPropertyNameSpinner;
    private Spinner mSortDirectionSpinner;

    /**
     * These fields hold the current choice as enum constant names. They start from the arguments,
     * change on each spinner selection and are sent when done is pressed.
     */
    private String mPropertyName;
    private String mSortDirection;

    private LayoutInflater mInflater;

    /**
     * The entity is stored by its enum name and rebuilt with valueOf in onCreate.
     */
    public static AddSortCriteriaDialogFragment newInstance(SortEntityTypeEnum entity, int position, String title,
            String propertyName, String sortDirection) {
        AddSortCriteriaDialogFragment f = new AddSortCriteriaDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_CRITERIA_POSITION, position);
        args.putString(ARG_ENTITY, entity.name());
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PROPERTY_NAME, propertyName);
        args.putString(ARG_SORT_DIRECTION, sortDirection);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.mEntity = SortEntityTypeEnum.valueOf(getArguments().getString(ARG_ENTITY));
        this.mPosition = getArguments().getInt(ARG_CRITERIA_POSITION);
        this.mDialogTitle = StringUtils.emptyToNull(getArguments().getString(ARG_TITLE));
        // A missing or empty property name falls back to the entity's default field. An empty
        // direction becomes null, so no direction is preselected.
        this.mPropertyName = StringUtils.emptyToDefault(getArguments().getString(ARG_PROPERTY_NAME),
                getDefaultPropertyName());
        this.mSortDirection = StringUtils.emptyToNull(getArguments().getString(ARG_SORT_DIRECTION));
    }

    /**
     * Task and Notebook default to their title field, and Note defaults to its note field. Any
     * other entity type throws IllegalStateException.
     */
    private String getDefaultPropertyName() {
        switch (mEntity) {
        case Task:
            return Query.SortableTaskField.title.name();
        case Notebook:
            return Query.SortableNotebookField.title.name();
        case Note:
            return Query.SortableNoteField.note.name();
        default:
            throw new IllegalStateException();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a title the dialog's title bar is removed instead of left blank.
        if (StringUtils.isEmpty(mDialogTitle)) {
            // No title given, so the dialog gets none
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } else {
            getDialog().setTitle(mDialogTitle);
        }

        mInflater = inflater;
        View view = mInflater.inflate(R.layout.dialog_sort_criteria, container);

        mBtnDone = (Button) view.findViewById(R.id.done);
        mPropertyNameSpinner = (Spinner) view.findViewById(R.id.propertyName);
        mSortDirectionSpinner = (Spinner) view.findViewById(R.id.sortDirection);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindPropertyName();
        bindSortDirection();
        registerListeners();
    }

    private void bindPropertyName() {

        // The list from ResourceHelper is copied into an array of the entity's own enum type. A
        // fresh values() array of the same length is passed, so toArray fills that array and the
        // spinner items are that enum's constants.
        setSpinnerAdapter(ResourceHelper.getSortedValues(getActivity(), getSortableFieldValues()).toArray(
                getSortableFieldValues()), mPropertyNameSpinner, mPropertyName);

    }

    /**
     * Task, Notebook and Note each map to their own sortable field enum. Any other type throws
     * IllegalStateException.
     */
    private Enum<?>[] getSortableFieldValues() {
        switch (mEntity) {
        case Task:
            return Query.SortableTaskField.values();
        case Notebook:
            return Query.SortableNotebookField.values();
        case Note:
            return Query.SortableNoteField.values();
        default:
            throw new IllegalStateException();
        }
    }

    private void bindSortDirection() {
        setSpinnerAdapter(Query.SortDirection.values(), mSortDirectionSpinner, mSortDirection);
    }

    private void registerListeners() {
        mBtnDone.setOnClickListener(this);

        mPropertyNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter items are enum constants, so the stored value is the constant's
                // name.
                Enum<?> e = (Enum<?>) parent.getItemAtPosition(position);
                mPropertyName = e.name();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        mSortDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Enum<?> e = (Enum<?>) parent.getItemAtPosition(position);
                mSortDirection = e.name();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * With an empty selection no position is set. Otherwise the name is parsed with the class of
     * items[0] and its index is selected. For example, "title" among the task fields selects the
     * index of SortableTaskField.title. A name that is not one of the constants makes valueOf
     * throw IllegalArgumentException, and the first item is selected instead.
     */
    private void setSpinnerAdapter(Enum<?>[] items, Spinner spinner, String selection) {

        EnumAdapter<?> adapter = new EnumAdapter<Enum<?>>(getActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
        spinner.setAdapter(adapter);

        // Lookup spinner item position
        if (StringUtils.isNotEmpty(selection)) {
            try {
                Enum<?> temp = items[0];
                @SuppressWarnings("unchecked")
                Enum<?> selectedItem = Enum.valueOf((Class<Enum>) temp.getClass(), selection);
                int position = Arrays.asList(items).indexOf(selectedItem);
                spinner.setSelection(position);
            } catch (IllegalArgumentException e) {
                spinner.setSelection(0);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Only the done button is handled here, and clicks from any other id are ignored.
        switch (v.getId()) {
        case R.id.done:
            OnAddSortCriteriaListener listener = (OnAddSortCriteriaListener) getTargetFragment();
            listener.onSortCriteriaChanged(mPosition, mPropertyName, mSortDirection);
            dismiss();
            break;
        }

    }
}
