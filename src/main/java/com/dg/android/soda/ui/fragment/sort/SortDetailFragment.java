/*
 * Edits one sort criteria record: a title plus an ordered list of sort predicates for one entity
 * type. onCreate either restores both criteria objects from JSON in the saved state or loads them
 * by id (or creates fresh ones). mSort is the working copy the UI edits and mSortOld is the
 * baseline. The predicate string is parsed into SortPredicateAdapter. Every list change (adding or
 * editing through the dialog, the delete button, drag and drop) changes the adapter first, then
 * bindSortPredicate writes the adapter order back into mSort. saveChanges stores mSort only when
 * its JSON differs from the baseline's.
 */
package com.dg.android.soda.ui.fragment.sort;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.fragment.dialog.AddSortCriteriaDialogFragment;
import com.dg.android.soda.ui.widget.DoneOnEditorActionListener;
import com.dg.android.soda.util.QueryBuilderUIHelper;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.data.accessor.dao.SortDao;
import com.dg.soda.data.accessor.manager.SortManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.Query;
import com.dg.soda.datastore.Query.SortPredicate;
import com.dg.soda.datastore.SortHelper;
import com.dg.soda.entity.sort.SortCriteria;
import com.dg.soda.model.enums.SortEntityTypeEnum;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the dialog's result listener and also receives the click events of each row's
 * delete button (onClick), so every list edit ends up here.
 */
public class SortDetailFragment extends Fragment implements AddSortCriteriaDialogFragment.OnAddSortCriteriaListener {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_ENTITY = "entity";
    static final String TAG = SortDetailFragment.class.getSimpleName();

    /**
     * Bundle keys for the JSON forms of the working and baseline criteria; onCreate restores them
     * only when the first key is present.
     */
    private static final String KEY_SERIALIZED_SORT = "KEY_SERIALIZED_SORT";
    private static final String KEY_SERIALIZED_SORT_OLD = "KEY_SERIALIZED_SORT_OLD";

    private SortPredicateAdapter mAdapter;

    /**
     * mSort is changed by title edits and by bindSortPredicate. mSortOld is never edited and
     * serves only as the comparison baseline in saveChanges.
     */
    private SortCriteria mSort;
    private SortCriteria mSortOld;

    private SortEntityTypeEnum mEntity;

    private ImageView mBtnAdd;
    private EditText mTitle;
    private DragSortListView mList;

    /**
     * The id is stored only when positive, so an id of 0 or less creates new criteria. A missing
     * id argument also hides the delete menu action.
     */
    public static SortDetailFragment newInstance(SortEntityTypeEnum entity, long id) {
        SortDetailFragment fragment = new SortDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_ENTITY, entity.name());
        if (id > 0) {
            arguments.putLong(ARG_ITEM_ID, id);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager.
     */
    public SortDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restoring reads the entity from the saved state instead of the arguments.
        // onSaveInstanceState writes all three keys together.
        if (savedInstanceState != null && savedInstanceState
                .containsKey(KEY_SERIALIZED_SORT)) {
            mSort = new Gson().fromJson(savedInstanceState.getString(KEY_SERIALIZED_SORT), SortCriteria.class);
            mSortOld = new Gson()
                    .fromJson(savedInstanceState.getString(KEY_SERIALIZED_SORT_OLD), SortCriteria.class);
            mEntity = SortEntityTypeEnum.valueOf(savedInstanceState.getString(ARG_ENTITY));
        } else {
            // mEntity must be set before loadData, because the new-criteria branch passes it to
            // the SortCriteria constructor.
            mEntity = SortEntityTypeEnum.valueOf(getArguments().getString(ARG_ENTITY));
            if (getArguments().containsKey(ARG_ITEM_ID)) {
                loadData(getArguments().getLong(ARG_ITEM_ID));
            } else {
                loadData(0);
            }
        }
    }

    /**
     * An id of 0 or less builds two blank criteria for mEntity. Otherwise each field is filled by
     * its own findById call, so the baseline comes from the stored record.
     */
    private void loadData(long id) {
        if (id > 0) {
            mSort = SortDao.findById(getActivity(), "com.dg.soda", id);
            mSortOld = SortDao.findById(getActivity(), "com.dg.soda", id);
        } else {
            mSort = new SortCriteria(mEntity);
            mSortOld = new SortCriteria(mEntity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sort_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.d(TAG, "onViewCreated");

        mTitle = (EditText)view.findViewById(R.id.title);
        mList = (DragSortListView)view.findViewById(android.R.id.list);
        mBtnAdd = (ImageView)view.findViewById(R.id.btn_add);
        bindViews(view);
        registerListeners();
        // An id of 0 marks criteria not yet stored. The title gets focus and the soft keyboard is
        // shown so the user can name it at once.
        if (mSort.getId() == 0) {
            View v = view.findViewById(R.id.title);
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void bindViews(View rootView) {
        mTitle.setText(mSort.getTitle());
        // Turns the stored predicate string into the list of predicates that backs the adapter.
        // bindSortPredicate does the reverse.
        List<SortPredicate> sortPredicates = SortHelper.extractSortPredicate(mSort == null ? null : mSort
                .getSortPredicate());
        mAdapter = new SortPredicateAdapter(getActivity(), this, R.layout.sort_predicate_item, sortPredicates);
        mList.setAdapter(mAdapter);
        mList.setDropListener(onDrop);
        mList.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    private void registerListeners() {

        mTitle.setOnEditorActionListener(new DoneOnEditorActionListener());
        DoneOnEditorActionListener.setFilterCR(mTitle);
        // Each title change is written straight into mSort, so saved state and saveChanges see it
        // without a separate bind step.
        mTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSort.setTitle(s.toString());
            }
        });
        mBtnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position -1 is ListView.INVALID_POSITION, which onSortCriteriaChanged treats as
                // "append a new predicate". No property or direction is preselected.
                DialogFragment fragment = AddSortCriteriaDialogFragment.newInstance(mEntity,-1,
                        getString(R.string.sort_criteria), null, null);
                fragment.setTargetFragment(SortDetailFragment.this, 0);
                fragment.show(getFragmentManager(), null);

            }
        });
        mList.setDropListener(onDrop);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the row position and its current property name and direction, so the
                // dialog result replaces that same row.
                DialogFragment fragment = AddSortCriteriaDialogFragment.newInstance(
                        mEntity,position,
                        getString(R.string.sort_criteria), mAdapter.getItem(position).getPropertyName(), mAdapter
                        .getItem(position).getDirection().name());
                fragment.setTargetFragment(SortDetailFragment.this, 0);
                fragment.show(getFragmentManager(), null);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard that onViewCreated may have shown for new criteria.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.d(TAG, "onCreateOptionsMenu");

        menu.clear();
        inflater.inflate(R.menu.task_template_edit, menu);
        // With no id argument the criteria are new, so there is nothing to delete.
        if (!getArguments().containsKey(ARG_ITEM_ID)) {
            menu.removeItem(R.id.action_delete);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d(TAG, "onSaveInstanceState");
        // Stored because the restore branch in onCreate reads the entity from the saved state, not
        // from the arguments.
        outState.putString(ARG_ENTITY, mEntity.name());
        outState.putString(KEY_SERIALIZED_SORT, new Gson().toJson(mSort));
        outState.putString(KEY_SERIALIZED_SORT_OLD, new Gson().toJson(mSortOld));
        super.onSaveInstanceState(outState);
    }

    /**
     * Steps: validate, rebuild the predicate string from the adapter, then compare the JSON forms.
     * If a title is typed and then reverted with the predicates unchanged, both JSON strings match
     * and nothing is saved. After a save, observers of the task URI are notified.
     */
    public void saveChanges() {
        if (isValidationPassed()) {
            bindSortPredicate();
            if (!new Gson().toJson(mSort).equals(new Gson().toJson(mSortOld))) {
                SortManager.save(getActivity(), "com.dg.soda", mSort);
                getActivity().getContentResolver().notifyChange(SodaProvider.getTaskUri(), null);
            }
        }
    }

    /**
     * An empty predicate list blocks saving. The toast needs mList for a context and is skipped
     * while it is null.
     */
    private boolean isValidationPassed() {
        if (mAdapter.isEmpty()) {
            if (mList != null) {
                Toast.makeText(
                        mList.getContext(),
                        "Sort criteria must not be empty",
                        Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Copies the adapter's rows in display order and serializes them into mSort. Each edit path
     * calls this right after changing the adapter, so mSort's predicate string matches what the
     * list shows.
     */
    private void bindSortPredicate() {
        int count = mAdapter.getCount();
        List<SortPredicate> list = new ArrayList<SortPredicate>(count);
        for (int i=0; i<count; i++) {
            list.add(mAdapter.getItem(i));
        }
        mSort.setSortPredicate(SortHelper.buildSortPredicate(list));
    }


    public void deleteItem() {
        SortManager.delete(getActivity(), "com.dg.soda", mSort);
    }

    /**
     * Rows are inflated from the given layout plus a drag grip. Each delete button carries its
     * predicate as a tag and forwards clicks to the listener.
     */
    public static class SortPredicateAdapter extends ArrayAdapter<SortPredicate> {

        private LayoutInflater mInflater;
        private AddSortCriteriaDialogFragment.OnAddSortCriteriaListener mListener;
        private int mLayout;
        private int mDragGrip;
        private boolean mAppendDragGrip;

        public SortPredicateAdapter(
                Context context,
                AddSortCriteriaDialogFragment.OnAddSortCriteriaListener listener,
                int layout,
                List<SortPredicate> sortPredicates) {
            super(context, layout, sortPredicates);
            mListener = listener;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = layout;
            mDragGrip = R.layout.merge_drag_grip;

            // The grip goes on the right only when the preference value is exactly "right". Any
            // other value puts it first in the row.
            SharedPreferences prefs = PrefsHelper.getSettings(context);
            mAppendDragGrip = prefs.getString(context.getString(R.string.key_pref_drag_grip),
                    context.getString(R.string.pref_drag_grip_default)).equals("right");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(mLayout, parent, false);
                // Attaching to the root appends the grip after the existing children. The else
                // branch inflates it detached and inserts it at index 0.
                if (mAppendDragGrip) {
                    mInflater.inflate(mDragGrip, (ViewGroup)view, true);
                } else {
                    ((ViewGroup)view).addView(mInflater.inflate(mDragGrip, (ViewGroup)view, false), 0);
                }
                holder = new ViewHolder();
                holder.title = (TextView)view.findViewById(R.id.title);
                holder.btnDelete = (ImageView)view.findViewById(R.id.btnDelete);
                holder.btnDelete.setOnClickListener(mListener);
                // A focusable child in a list row stops the row's item click from firing, so this
                // keeps the edit dialog reachable from a tap on the row.
                holder.btnDelete.setFocusable(false);
                holder.dragHandle = view.findViewById(R.id.drag_handle);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Set on every bind, not only at inflation, because recycled views show different
            // items. The onClick handler removes whatever predicate is tagged here.
            holder.btnDelete.setTag(getItem(position));
            holder.title.setText(QueryBuilderUIHelper.toUiText(holder.title.getContext(), getItem(position)));
            return view;
        }

    }

    public static class ViewHolder {

        public TextView title;
        public View dragHandle;
        public ImageView btnDelete;
    }

    /**
     * Moves a row by removing it and inserting it at the target index. With [A,B,C], drop(0,2)
     * gives [B,C] and then [B,C,A]. The serialized order is then rebuilt.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            if (from != to) {
                SortPredicate item = mAdapter.getItem(from);
                mAdapter.remove(item);
                mAdapter.insert(item, to);
                bindSortPredicate();
                Logger.d("DSLV", "Selected item is " + mList.getCheckedItemPosition());
            }
        }
    };

    @Override
    public void onSortCriteriaChanged(int position, String propertyName, String direction) {
        // INVALID_POSITION comes from the add button and appends the predicate. Any other position
        // is a row edit.
        if (position == ListView.INVALID_POSITION) {
            mAdapter.add(new Query.SortPredicate(propertyName, Query.SortDirection.valueOf(direction)));
            bindSortPredicate();
        } else {
            // Replaces the row by removing it and inserting the new predicate at the same index,
            // keeping its place in the order.
            mAdapter.remove(mAdapter.getItem(position));
            mAdapter.insert(new Query.SortPredicate(propertyName, Query.SortDirection.valueOf(direction)), position);
            bindSortPredicate();
        }

    }

    /**
     * Receives clicks from the adapter's delete buttons. The view's tag is the predicate for that
     * row, and ArrayAdapter.remove drops it. A click from any other view id throws.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDelete:
                SortPredicate predicate = ((SortPredicate)v.getTag());
                mAdapter.remove(predicate);
                bindSortPredicate();
                break;
            default:
                throw new IllegalStateException();
        }
    }
}
