/*
 * Dialog that lists entries from a content URI, filters them by the text typed into an
 * auto-complete field, and checks the ids it was given. Pressing Enter, the add button or done
 * either saves the typed text as a new board list under the board resolved from the URI or, when
 * the field is empty, hands the checked ids to the target fragment. Each hand-over goes through
 * OnEntityItemSetListener with the target request code. mCursor, mBoardIdList and mBoardId are
 * shared by the query, check and insert steps. setList must run before setCheckListItems and
 * setKeyboard, because it makes the first query they read.
 */
package com.dg.android.soda.ui.fragment.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.ui.DashboardSetupActivity;
import com.dg.android.soda.ui.helper.TasklistDecorator;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.BoardDao;
import com.dg.soda.data.accessor.manager.BoardManager;
import com.dg.soda.data.accessor.util.Converter;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.board.BoardListCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Use case: Add entity item at the dialog
 */
public class AddEntityItemPickerDialogFragment extends DialogFragment implements TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener {

    /**
     * Keys under which newInstance stores its arguments and onCreate reads them back.
     */
    private static String CHOICE_MODE = "CHOICE_MODE";

    private static String TITLE = "TITLE";

    private static String URI = "URI";

    private static String BOARD_LIST_ID = "BOARD_LIST_ID";

    public final static String TAG = AddEntityItemPickerDialogFragment.class.getSimpleName();

    public final static String DIALOG_TAG = "TAG_ADD_ENTITY_ITEM_DIALOG";

    /**
     * This field is both the live search filter and the title of any item created here.
     */
    private AutoCompleteTextView mEntityTitle;

    private ListView mList;

    private String mDialogTitle;

    /**
     * Holds the latest query result. Each swapCursor replaces it, the old one is closed after the
     * adapter swap, and the last one is closed in onDestroyView.
     */
    private Cursor mCursor;

    private SimpleCursorAdapter mAdapter;

    private DialogCursorViewBinder mViewBinder;

    private Uri mUri;

    /**
     * These ids are pre-checked and always matched by the query's OR clause. The list starts from
     * the argument array and gains the id of every item created in this dialog.
     */
    private List<Long> mBoardIdList;

    private ViewGroup mRoot;

    /**
     * Board id resolved from the first path segment of mUri. New items are created under it, and
     * it is passed to the setup screen.
     */
    private long mBoardId;

    private int mChoiceMode;

    private int mLayoutId;

    /**
     * Sets what the next select-all press does: true checks every row, false unchecks every row.
     */
    private boolean selectAll = true;

    /**
     * boardIdArray holds the ids to show checked. choiceMode is one of the ListView choice modes
     * and picks between radio and checkbox rows.
     */
    public static AddEntityItemPickerDialogFragment newInstance(int choiceMode, String title, Uri uri,
            long[] boardIdArray) {
        Bundle args = new Bundle();
        args.putInt(CHOICE_MODE, choiceMode);
        args.putString(TITLE, title);
        args.putParcelable(URI, uri);
        args.putLongArray(BOARD_LIST_ID, boardIdArray);
        AddEntityItemPickerDialogFragment fragment = new AddEntityItemPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The target fragment must implement this, because every hand-over casts getTargetFragment()
     * to it and passes getTargetRequestCode() as what.
     */
    public interface OnEntityItemSetListener {
        public void onEntityItemSet(int what, long[] checkedItems);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.mChoiceMode = getArguments().getInt(CHOICE_MODE);
        this.mDialogTitle = getString(R.string.find_or_create);
        this.mUri = (Uri) getArguments().getParcelable(URI);
        this.mBoardIdList = Converter.toObjectList(getArguments().getLongArray(BOARD_LIST_ID));
        // Single choice gets radio-style rows; any other mode gets checkbox rows.
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            mLayoutId = R.layout.simple_list_item_single_choice;
        } else {
            mLayoutId = R.layout.simple_list_item_multiple_choice;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_entity_item, container);
        mRoot = (ViewGroup) view.findViewById(R.id.dialogView);
        // The window title is turned off, so the title text is shown only as the field's hint.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mEntityTitle = (AutoCompleteTextView) view.findViewById(R.id.title);
        mEntityTitle.requestFocus();
        mEntityTitle.setOnEditorActionListener(this);
        mEntityTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit runs the query again, so the list follows the typed text as it
                // changes.
                swapCursor();
            }
        });
        // Enter arrives as a '\n' in the incoming text. Returning "" drops that input and
        // returning null keeps it unchanged. dest is the field's existing text, so a non-empty
        // field is saved as a new item. An empty field instead hands the checked ids to the target
        // and closes.
        InputFilter newLine = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) == '\n') {
                        if (StringUtils.isNotEmpty(dest)) {
                            insertNewItem();
                        } else {
                            OnEntityItemSetListener listener = (OnEntityItemSetListener) getTargetFragment();
                            listener.onEntityItemSet(getTargetRequestCode(), mList.getCheckedItemIds());
                            dismiss();
                        }
                        return "";
                    }
                }
                return null;
            }

        };

        mEntityTitle.setFilters(new InputFilter[] {
            newLine
        });

        // mDialogTitle always comes from R.string.find_or_create, so this test only guards against
        // that resource being empty.
        if (StringUtils.isNotEmpty(mDialogTitle)) {
            mEntityTitle.setHint(mDialogTitle);
        }

        setAddButton(view);

        setBoardConfigButton(view);

        // setList runs the first query. setCheckListItems and setKeyboard below both read mCursor,
        // so they must follow it.
        setList(view);

        setCheckListItems();

        // Setup actions afterwards
        setSelectAllButton(view);

        setDoneButton(view);

        // Setup keyboard in the end
        setKeyboard();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This replaces the field's key listener with one that auto-corrects and capitalises the
        // start of each sentence.
        TextKeyListener listener = TextKeyListener.getInstance(true, TextKeyListener.Capitalize.SENTENCES);
        mEntityTitle.setKeyListener(listener);
    }

    private void setAddButton(View view) {
        // Watch for button clicks
        ImageButton button = (ImageButton) view.findViewById(R.id.btn_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                insertNewItem();
            }
        });
    }

    private void setBoardConfigButton(View view) {
        ImageButton button = (ImageButton) view.findViewById(R.id.btn_board_config);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the setup screen for the current board, passing mBoardId as both entity_id
                // and board_id.
                Intent intent = new Intent(getActivity(), DashboardSetupActivity.class);
                intent.putExtra("entity_id", mBoardId);
                intent.putExtra("board_id", mBoardId);
                intent.putExtra("enable_home_as_up", false);
                intent.putExtra("dont_restart", true);
                startActivity(intent);
            }
        });
    }

    private void setSelectAllButton(View view) {
        Button button = (Button) view.findViewById(R.id.action_select_all);
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            // No need for select-all when radio option
            button.setVisibility(View.GONE);
        } else {
            // Setup action listener if multiple options
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row gets the current selectAll value, then the flag flips and the
                    // label shows the next action. For example, the first press checks all rows,
                    // sets selectAll to false and relabels the button to deselect all.
                    int count = mAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        mList.setItemChecked(i, selectAll);
                    }
                    selectAll = !selectAll;
                    if (selectAll) {
                        button.setText(getText(R.string.action_select_all));
                    } else {
                        button.setText(getText(R.string.action_deselect_all));
                    }
                }
            });
        }
    }

    private void setDoneButton(View view) {
        Button button = (Button) view.findViewById(R.id.done);
        // In single choice the choice is reported when a row is tapped, so the done container is
        // hidden.
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            // No need for done button when radio option
            view.findViewById(R.id.container_done).setVisibility(View.GONE);
        } else {
            // Setup action listener if multiple options
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnEntityItemSetListener finder = (OnEntityItemSetListener) getTargetFragment();
                    finder.onEntityItemSet(getTargetRequestCode(), mList.getCheckedItemIds());
                    dismiss();
                }
            });
        }
    }

    private void setList(View view) {
        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setChoiceMode(mChoiceMode);

        // Bind to our new adapter.
        String boardParent = mUri.getPathSegments().get(0);
        mBoardId = BoardDao.getBoardId(getActivity(), SodaProvider.getBoardUri(), boardParent);
        // The adapter starts with no cursor, and swapCursor at the end of setList supplies the
        // first one. The title column fills text1, and the view binder receives the typed filter.
        mAdapter = new SimpleCursorAdapter(getActivity(), mLayoutId, null, new String[] {
            TableColumn.BoardBaseColumns.title.name()
        }, new int[] {
            android.R.id.text1
        }, SimpleCursorAdapter.FLAG_AUTO_REQUERY);
        mViewBinder = new DialogCursorViewBinder(view.getContext());
        mAdapter.setViewBinder(mViewBinder);
        mList.setAdapter(mAdapter);

        // Listen onItemClick in case we are setting just one entity...
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple mode a tap only toggles the row's check. In single mode the tapped
                // row's id is reported at once and the dialog closes.
                if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
                    OnEntityItemSetListener finder = (OnEntityItemSetListener) getTargetFragment();
                    finder.onEntityItemSet(getTargetRequestCode(), new long[] {
                        id
                    });
                    dismiss();
                }
            }
        });

        // ...and swap cursor with our filter
        swapCursor();
    }

    private void swapCursor() {

        // title is null when the field is empty, and then no LIKE clause is added.
        String title = StringUtils.emptyToNull(mEntityTitle.getText());

        // Pass the typed text on to the view binder
        mViewBinder.setFilter(StringUtils.emptyToDefault(mEntityTitle.getText(), ""));

        StringBuilder selection = new StringBuilder();

        // SQL AND binds tighter than OR. A row whose id is in mBoardIdList therefore matches even
        // if it is not visible or does not match the typed text, so checked items stay listed.
        selection.append(TableColumn.WeakEntityColumns.visible.name()).append(" = ?");
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add("1");

        if (StringUtils.isNotEmpty(title)) {

            // Ignore case and accents
            String column = TableColumn.SearchColumns.title_ascii.name();
            selection.append("AND ").append(column + " LIKE ?");
            // Upper-casing in the default locale and stripping accents lets the pattern match the
            // title_ascii column. For example, typing "Milk" gives the argument "%MILK%".
            String text = StringUtils.stripAccents(title.toUpperCase(Locale.getDefault()));
            selectionArgs.add("%" + text + "%");

        }

        if (!mBoardIdList.isEmpty()) {
            selection.append(" OR ");
            selection.append(TableColumn.WeakEntityColumns._id.name());
            selection.append(" IN (");
            selection.append(Converter.selectionInArgs(mBoardIdList.toArray(new Long[] {})));
            selection.append(")");
        }

        // Rows are sorted by title, ignoring case.
        String sortOrder = TableColumn.WeakEntityColumns.title.name() + " COLLATE NOCASE";

        mCursor = getActivity().getContentResolver().query(mUri, null, selection.toString(),
                (String[]) selectionArgs.toArray(new String[] {}), sortOrder);

        // The cursor is registered for change notifications on the board list URI, and with
        // FLAG_AUTO_REQUERY the adapter refreshes when that URI changes.
        mCursor.setNotificationUri(getActivity().getContentResolver(), SodaProvider.getBoardListUri());
        // swapCursor hands back the previous cursor without closing it, so it is closed here to
        // avoid leaking one cursor per keystroke.
        Cursor oldCursor = mAdapter.swapCursor(mCursor);
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * List positions match cursor positions because the adapter shows this same cursor. Rows are
     * only ever checked here, never unchecked. In single choice the loop stops at the first id it
     * finds in mBoardIdList.
     */
    private void setCheckListItems() {
        // Find the item positions that should be checked, and check them.
        int count = mCursor.getCount();
        for (int i = 0; i < count; i++) {
            mCursor.moveToPosition(i);
            if (mBoardIdList.contains(mCursor.getLong(mCursor.getColumnIndexOrThrow("_id")))) {
                mList.setItemChecked(i, true);
                if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
                    // Only one item can be checked with a single choice
                    break;
                }
            }
        }
    }

    /**
     * An empty result shows the soft keyboard so the user can type a new title at once. Otherwise
     * focus moves to the root so the keyboard stays hidden and the list can be used.
     */
    private void setKeyboard() {
        final int count = mCursor.getCount();
        if (count == 0) {
            // No result on list, we show the keyboard automatically
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            // Move the focus from the text field to the root view
            mEntityTitle.clearFocus();
            mRoot.requestFocus();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Logger.d(TAG, "onEditorAction");

        // A hardware Enter sends both a down and an up event, and only the down is handled.
        if (event != null) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // Only accept "ACTION_DOWN" for responding once instead of twice
                return false;
            }
        }

        // The action continues when actionId is IME_ACTION_DONE, when there is no key event, or
        // when the key is Enter. Any other key event is left to the default handling.
        if ((EditorInfo.IME_ACTION_DONE != actionId) && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            return false;
        }

        // This branches the same way as the newline filter: typed text becomes a new item, and an
        // empty field hands over the checked ids.
        if (StringUtils.isNotEmpty(mEntityTitle.getText())) {
            // Save the text when the title field is used
            insertNewItem();
        } else {
            // Or hand over the checked items when the title field is empty
            OnEntityItemSetListener finder = (OnEntityItemSetListener) getTargetFragment();
            finder.onEntityItemSet(getTargetRequestCode(), mList.getCheckedItemIds());
            dismiss();
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        insertNewItem();
    }

    @Override
    public void dismiss() {
        // Every hand-over path closes through this override, so the soft keyboard is hidden and
        // focus leaves the field before the dialog goes.
        InputMethodManager manager = (InputMethodManager) mEntityTitle.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mEntityTitle.getWindowToken(), 0);
        // Move the focus from the text field to the root view
        mEntityTitle.clearFocus();
        mRoot.requestFocus();
        super.dismiss();
    }

    /**
     * Does nothing when the field is empty. Otherwise it saves a new board list under mBoardId
     * with the trimmed title and the current time. It then adds the new id to mBoardIdList, which
     * makes the OR clause return the new row and setCheckListItems check it. Clearing the text at
     * the end triggers afterTextChanged, which runs swapCursor once more with no filter.
     */
    private void insertNewItem() {

        if (StringUtils.isNotEmpty(mEntityTitle.getText())) {

            BoardListCriteria listCritera = BoardManager.newBoardListInstance(getActivity(), "com.dg.soda",
                    mBoardId);
            listCritera.setTitle(mEntityTitle.getText().toString().trim());
            listCritera.setCreated(System.currentTimeMillis());

            BoardManager.save(getActivity(), "com.dg.soda", listCritera, null);

            // Update adapter
            this.mBoardIdList.add(listCritera.getId());
            swapCursor();
            setCheckListItems();

            TasklistDecorator.init(getActivity());
            mEntityTitle.setText("");

        }
    }

    @Override
    public void onDestroyView() {
        // The adapter's current cursor is closed here, once the view is torn down.
        if (this.mCursor != null && !this.mCursor.isClosed()) {
            this.mCursor.close();
        }
        super.onDestroyView();
    }

}
